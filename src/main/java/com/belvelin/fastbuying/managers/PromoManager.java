/*
 * Holds the promo codes read from the config's "promocodes" section, keyed by their upper-cased
 * name, and remembers which code each player has activated. A player's code goes through
 * activatePromo, can be read back with getActivePromo, and then ends with either consumePromo or
 * clearPromo. Only consumePromo counts a use, writing it to "promo_used.<CODE>" in the config and
 * saving it, so loadPromoCodes picks the count back up after reload.
 */
package com.belvelin.fastbuying.managers;

import com.belvelin.fastbuying.FastBuying;
import com.belvelin.fastbuying.models.PromoCode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public class PromoManager {

    private final FastBuying plugin;
    private final Map<String, PromoCode> promoCodes = new HashMap<>();
    private final Map<UUID, String> playerPromos = new HashMap<>();

    public PromoManager(FastBuying plugin) {
        this.plugin = plugin;
        loadPromoCodes();
    }

    public void reload() {
        promoCodes.clear();
        loadPromoCodes();
    }

    private void loadPromoCodes() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("promocodes");
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            ConfigurationSection promoSection = section.getConfigurationSection(key);
            if (promoSection == null) continue;
            // The name falls back to the section key and is upper-cased, so codes match
            // case-insensitively and a later entry with the same name replaces an earlier one.
            String code = promoSection.getString("name", key).toUpperCase();
            int discount = promoSection.getInt("discount", 0);
            int limit = promoSection.getInt("limit", 0);
            int used = getUsedCount(code);
            promoCodes.put(code, new PromoCode(code, discount, limit, used));
        }
    }

    public PromoCode activatePromo(UUID playerUUID, String inputCode) {
        // Input such as " sale10 " becomes "SALE10", matching the upper-cased map keys.
        String code = inputCode.toUpperCase().trim();
        PromoCode promo = promoCodes.get(code);
        if (promo == null) return null;
        // Activation does not count a use, and activating again replaces the player's earlier
        // code.
        if (!promo.isValid()) return null;
        playerPromos.put(playerUUID, code);
        return promo;
    }

    public PromoCode getActivePromo(UUID playerUUID) {
        String code = playerPromos.get(playerUUID);
        if (code == null) return null;
        return promoCodes.get(code);
    }

    public void consumePromo(UUID playerUUID) {
        // The entry is removed before the count is raised, so a second call for the same player
        // does nothing.
        String code = playerPromos.remove(playerUUID);
        if (code == null) return;
        PromoCode promo = promoCodes.get(code);
        if (promo == null) return;
        promo.incrementUsed();
        saveUsedCount(code, promo.getUsedCount());
    }

    public void clearPromo(UUID playerUUID) {
        playerPromos.remove(playerUUID);
    }

    private int getUsedCount(String code) {
        return plugin.getConfig().getInt("promo_used." + code, 0);
    }

    private void saveUsedCount(String code, int count) {
        plugin.getConfig().set("promo_used." + code, count);
        plugin.saveConfig();
    }
}
