// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.command;

/**
 * Stand-in for the Minecraft server's API: a command with the usage from plugin.yml.
 */
public class Command {

    private final String usage;

    protected Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() { return usage; }
}
