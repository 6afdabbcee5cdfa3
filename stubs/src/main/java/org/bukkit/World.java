// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit;

/**
 * Stand-in for the Minecraft server's API: the world a player stands in. The stand-in server has
 * one, and nothing is drawn from it.
 */
public class World {
}
