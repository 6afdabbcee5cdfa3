// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit;

/**
 * Stand-in for the Minecraft server's API: the item types the plugin names.
 */
public enum Material {
    AIR,
    FILLED_MAP
}
