package com.belvelin.fastbuying.managers;

import com.belvelin.fastbuying.FastBuying;

import java.util.List;

/**
 * Settings and items from config.yml. Each call reads getConfig() again, so that /fb reload takes
 * effect without recreating the managers.
 */
public class ConfigManager {

    private final FastBuying plugin;

    public ConfigManager(FastBuying plugin) {
        this.plugin = plugin;
    }

    /** "external" pays through the plugin's backend, "self" directly through the payments API. */
    public boolean isExternalType() {
        return "external".equalsIgnoreCase(plugin.getConfig().getString("type", "external"));
    }

    public String getExternalUserKey() { return plugin.getConfig().getString("external.user_key", ""); }
    public String getBackendUrl() { return plugin.getConfig().getString("external.backend_url", ""); }
    public String getSelfShopId() { return plugin.getConfig().getString("self.shop_id", ""); }
    public String getSelfSecretKey() { return plugin.getConfig().getString("self.secret_key", ""); }
    public String getSelfCallbackUrl() { return plugin.getConfig().getString("self.callback_url", ""); }

    /** The payments API's base address; a setting, so that it can point at a test service. */
    public String getSelfApiUrl() {
        return plugin.getConfig().getString("self.api_url", "https://api.yookassa.ru/v3");
    }

    public boolean isDebugMode() { return plugin.getConfig().getBoolean("debug", false); }
    public boolean isQRMapSystemEnabled() { return plugin.getConfig().getBoolean("qr_map.enabled", false); }

    /** "luckperms" reads ranks from LuckPerms groups; anything else uses the built-in store. */
    public boolean isLuckPermsWeightSystem() {
        return "luckperms".equalsIgnoreCase(plugin.getConfig().getString("weight_system", "builtin"));
    }

    public boolean hasItem(String itemId) {
        return plugin.getConfig().getConfigurationSection("items." + itemId) != null;
    }

    public String getItemTitle(String itemId) {
        return plugin.getConfig().getString("items." + itemId + ".title", itemId);
    }

    public double getItemPrice(String itemId) {
        return plugin.getConfig().getDouble("items." + itemId + ".price", 0);
    }

    /** Rank items: bought as upgrades, charging only the difference to the rank held. */
    public boolean isItemCheckWeight(String itemId) {
        return plugin.getConfig().getBoolean("items." + itemId + ".check_weight", false);
    }

    public int getItemWeight(String itemId) {
        return plugin.getConfig().getInt("items." + itemId + ".weight", 0);
    }

    /** Console commands run on completion, with %player% and %amount% filled in. */
    public List<String> getItemCommands(String itemId) {
        return plugin.getConfig().getStringList("items." + itemId + ".commands");
    }
}
