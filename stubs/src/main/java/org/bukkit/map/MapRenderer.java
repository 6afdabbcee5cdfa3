// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.map;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Minecraft server's API: draws a map's picture for a player who looks at it.
 */
public abstract class MapRenderer {
    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
