// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Minecraft server's API: a map, drawn by its renderers.
 */
public class MapView {

    private final List<MapRenderer> renderers = new ArrayList<>();

    public List<MapRenderer> getRenderers() { return renderers; }
    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }
}
