package com.belvelin.fastbuying.managers;

import com.belvelin.fastbuying.FastBuying;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts from messages.yml in the data folder, so that the server owner can reword
 * and recolour them. Placeholders are written %name%, colours with &.
 */
public class MessagesManager {

    private final FastBuying plugin;
    private YamlConfiguration messages;

    public MessagesManager(FastBuying plugin) {
        this.plugin = plugin;
        plugin.saveResource("messages.yml", false);
        reload();
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public String getMessage(String path) {
        return getMessage(path, null);
    }

    /** A key missing from messages.yml shows its path, so that the gap is seen in chat. */
    public String getMessage(String path, Map<String, String> params) {
        String message = messages.getString(path, path);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                message = message.replace("%" + param.getKey() + "%", param.getValue());
            }
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public String getError(String key, Map<String, String> params) { return getMessage("errors." + key, params); }
    public String getSuccess(String key) { return getMessage("success." + key); }
    public String getPaymentMessage(String key, Map<String, String> params) { return getMessage("payment." + key, params); }

    /** Placeholder values as name, value, name, value... */
    public static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }
}
