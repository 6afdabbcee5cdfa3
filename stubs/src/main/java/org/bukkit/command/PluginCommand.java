// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.command;

/**
 * Stand-in for the Minecraft server's API: a command that a plugin's plugin.yml declares.
 */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String usage) {
        super(usage);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
}
