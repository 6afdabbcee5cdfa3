// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Minecraft server: loads plugins by their plugin.yml, keeps the online players,
 * routes commands to the plugins that registered them and reads console lines. Everything a
 * player would see, and each command no plugin handles, is printed and kept in {@link #getOutput()}
 * so that tests can read it.
 */
public class Server {

    private final File pluginsFolder;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final World world = new World();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { print("[CONSOLE] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Loads a plugin jar (or a folder of classes) through its plugin.yml and enables it. */
    public JavaPlugin loadPlugin(File jarOrFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionUrl = loader.findResource("plugin.yml");
        if (descriptionUrl == null) throw new IllegalArgumentException("no plugin.yml in " + jarOrFolder);
        YamlConfiguration description = new YamlConfiguration();
        try (Reader reader = new InputStreamReader(descriptionUrl.openStream(), StandardCharsets.UTF_8)) {
            description.load(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        enablePlugin(plugin, description);
        return plugin;
    }

    /** Registers the plugin's name and commands, gives it its data folder and calls onEnable. */
    public void enablePlugin(JavaPlugin plugin, ConfigurationSection description) {
        String name = description.getString("name");
        ConfigurationSection section = description.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                commands.put(command, new PluginCommand(section.getString(command + ".usage", "")));
            }
        }
        plugin.init(this, name, new File(pluginsFolder, name));
        pluginManager.addPlugin(name, plugin);
        plugin.onEnable();
    }

    /**
     * One console line: {@code join <name>}, {@code quit <name>}, {@code op <name>},
     * {@code <name>: /<command>}, {@code stop} (returns false), else a console command.
     */
    public boolean console(String line) {
        String[] words = line.trim().split(" ", 2);
        int colon = line.indexOf(": /");
        if (colon > 0) {
            Player player = getPlayer(line.substring(0, colon));
            if (player == null) print(line.substring(0, colon) + " is not online");
            else dispatchCommand(player, line.substring(colon + 3));
        } else if (words[0].equals("stop")) {
            return false;
        } else if (words.length == 2 && words[0].equals("join")) {
            join(words[1]);
        } else if (words.length == 2 && words[0].equals("quit")) {
            Player player = getPlayer(words[1]);
            if (player != null) players.remove(player.getUniqueId()).setOnline(false);
        } else if (words.length == 2 && words[0].equals("op") && getPlayer(words[1]) != null) {
            getPlayer(words[1]).setOp(true);
        } else if (!words[0].isEmpty()) {
            dispatchCommand(console, line.trim());
        }
        return true;
    }

    /** A player joins; the UUID follows from the name, so data kept per player survives restarts. */
    public Player join(String name) {
        Player player = new Player(this, name, offlineUuid(name));
        players.put(player.getUniqueId(), player);
        print(name + " joined");
        return player;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            print(sender.getName() + " ran /" + commandLine);
            return false;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sender.sendMessage("An internal error occurred while performing this command");
        }
        return true;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player getPlayer(UUID uuid) { return players.get(uuid); }

    public Player getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    public CommandSender getConsoleSender() { return console; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public World getWorld() { return world; }

    /** Prints a line of what the server shows and keeps it for tests. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public List<String> getOutput() { return output; }
}
