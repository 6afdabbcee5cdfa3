// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.command;

/**
 * Stand-in for the Minecraft server's API: runs a plugin's command. Returning false makes the
 * server show the command's usage.
 */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
