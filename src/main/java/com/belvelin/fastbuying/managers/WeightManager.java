package com.belvelin.fastbuying.managers;

import com.belvelin.fastbuying.FastBuying;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The rank a player holds, as a weight and the price paid for it, so that an upgrade charges only
 * the difference. The built-in store keeps both in config.yml under weights.<uuid>; with
 * weight_system: luckperms the weight is that of the player's primary LuckPerms group.
 */
public class WeightManager {

    private final FastBuying plugin;

    public WeightManager(FastBuying plugin) {
        this.plugin = plugin;
    }

    public int getPlayerWeight(Player player) {
        return plugin.getConfig().getInt(path(player) + "weight", 0);
    }

    public double getPlayerPrice(Player player) {
        return plugin.getConfig().getDouble(path(player) + "price", 0);
    }

    /** Saved at once, as PromoManager saves promo use, so that the rank survives a restart. */
    public void setPlayerWeight(Player player, int weight, double price) {
        plugin.getConfig().set(path(player) + "weight", weight);
        plugin.getConfig().set(path(player) + "price", price);
        plugin.saveConfig();
    }

    private static String path(Player player) {
        return "weights." + player.getUniqueId() + ".";
    }

    public boolean isLuckPermsAvailable() {
        return Bukkit.getPluginManager().getPlugin("LuckPerms") != null;
    }

    /** 0 when LuckPerms has not loaded the player or the group has no weight. */
    public int getPlayerWeightFromLuckPerms(Player player) {
        LuckPerms luckPerms = Bukkit.getServicesManager().load(LuckPerms.class);
        if (luckPerms == null) return 0;
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return 0;
        Group group = luckPerms.getGroupManager().getGroup(user.getPrimaryGroup());
        return group == null ? 0 : group.getWeight().orElse(0);
    }

    /**
     * LuckPerms knows no prices, so the price of the rank held is that of the rank item with the
     * same weight; 0 when no item has it.
     */
    public double getPlayerPriceFromLuckPerms(Player player) {
        int weight = getPlayerWeightFromLuckPerms(player);
        ConfigManager config = plugin.getConfigManager();
        ConfigurationSection items = plugin.getConfig().getConfigurationSection("items");
        if (items == null) return 0;
        for (String itemId : items.getKeys(false)) {
            if (config.isItemCheckWeight(itemId) && config.getItemWeight(itemId) == weight) {
                return config.getItemPrice(itemId);
            }
        }
        return 0;
    }
}
