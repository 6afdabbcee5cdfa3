// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.command;

/**
 * Stand-in for the Minecraft server's API: whoever runs a command, a player or the console.
 */
public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
