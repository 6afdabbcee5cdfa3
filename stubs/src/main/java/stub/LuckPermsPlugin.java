// Stand-in for the LuckPerms server plugin (see README).
package stub;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the LuckPerms server plugin: registers the {@link LuckPerms} service with only the
 * members that FastBuying calls, keeps group weights and each player's primary group (at first
 * {@code default}), and handles the console commands {@code lp user <player> parent set <group>}
 * and {@code lp group <group> setweight <n>}.
 */
public class LuckPermsPlugin extends JavaPlugin implements CommandExecutor {

    private final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    private final Map<String, Integer> weights = new ConcurrentHashMap<>();

    /** What the plugin's plugin.yml would say. */
    public static YamlConfiguration description() {
        YamlConfiguration description = new YamlConfiguration();
        description.set("name", "LuckPerms");
        description.set("commands.lp.usage", "/lp user <player> parent set <group> | /lp group <group> setweight <n>");
        return description;
    }

    @Override
    public void onEnable() {
        getCommand("lp").setExecutor(this);
        UserManager users = proxy(UserManager.class, Map.of("getUser", args -> user((UUID) args[0])));
        GroupManager groups = proxy(GroupManager.class, Map.of("getGroup", args -> group((String) args[0])));
        getServer().getServicesManager().register(LuckPerms.class,
            proxy(LuckPerms.class, Map.of("getUserManager", args -> users, "getGroupManager", args -> groups)));
    }

    /** A user is loaded while the player is online, as in LuckPerms. */
    private User user(UUID uuid) {
        if (Bukkit.getPlayer(uuid) == null) return null;
        return proxy(User.class, Map.of("getPrimaryGroup", args -> primaryGroups.getOrDefault(uuid, "default")));
    }

    private Group group(String name) {
        return proxy(Group.class, Map.of("getWeight",
            args -> weights.containsKey(name) ? OptionalInt.of(weights.get(name)) : OptionalInt.empty()));
    }

    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> methods) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            Function<Object[], Object> answer = methods.get(method.getName());
            if (answer == null) throw new UnsupportedOperationException("LuckPerms stand-in has no " + method.getName());
            return answer.apply(args);
        }));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 5 && args[0].equals("user") && args[2].equals("parent") && args[3].equals("set")) {
            primaryGroups.put(Server.offlineUuid(args[1]), args[4].toLowerCase());
        } else if (args.length == 4 && args[0].equals("group") && args[2].equals("setweight") && args[3].matches("-?\\d+")) {
            weights.put(args[1].toLowerCase(), Integer.parseInt(args[3]));
        } else {
            return false;
        }
        sender.sendMessage("LuckPerms: " + String.join(" ", args));
        return true;
    }
}
