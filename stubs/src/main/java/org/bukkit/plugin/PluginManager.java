// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Minecraft server's API: the loaded plugins by name.
 */
public class PluginManager {

    private final Map<String, JavaPlugin> plugins = new HashMap<>();

    public void addPlugin(String name, JavaPlugin plugin) { plugins.put(name, plugin); }
    public JavaPlugin getPlugin(String name) { return plugins.get(name); }
}
