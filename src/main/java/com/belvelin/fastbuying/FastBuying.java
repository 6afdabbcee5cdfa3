package com.belvelin.fastbuying;

import com.belvelin.fastbuying.commands.FastBuyingCommand;
import com.belvelin.fastbuying.managers.ConfigManager;
import com.belvelin.fastbuying.managers.MessagesManager;
import com.belvelin.fastbuying.managers.PaymentManager;
import com.belvelin.fastbuying.managers.PromoManager;
import com.belvelin.fastbuying.managers.WeightManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's entry point. Every manager is created here and reached through this class, so that
 * each one can use the others without being handed them one by one.
 */
public class FastBuying extends JavaPlugin {

    private ConfigManager configManager;
    private MessagesManager messagesManager;
    private WeightManager weightManager;
    private PromoManager promoManager;
    private PaymentManager paymentManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        messagesManager = new MessagesManager(this);
        weightManager = new WeightManager(this);
        promoManager = new PromoManager(this);
        // Created last: its constructor starts the auto-check task, which uses the other managers.
        paymentManager = new PaymentManager(this);
        getCommand("fb").setExecutor(new FastBuyingCommand(this));
    }

    public ConfigManager getConfigManager() { return configManager; }
    public MessagesManager getMessagesManager() { return messagesManager; }
    public WeightManager getWeightManager() { return weightManager; }
    public PromoManager getPromoManager() { return promoManager; }
    public PaymentManager getPaymentManager() { return paymentManager; }
}
