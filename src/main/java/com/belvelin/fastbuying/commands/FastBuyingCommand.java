/*
 * Routes each /fb subcommand to the payment, promo and config managers, which it reaches through
 * the plugin on every call. The first argument picks the subcommand in any letter case. give and
 * reload are checked against the admin permission before anything else, so the console can use
 * them. Every other subcommand needs a player sender. Each helper returns false only for wrong
 * arguments, which shows the usage. Once it has sent its own error, a helper returns true, so that
 * the usage is not shown on top of it.
 */
package com.belvelin.fastbuying.commands;

import com.belvelin.fastbuying.FastBuying;
import com.belvelin.fastbuying.managers.MessagesManager;
import com.belvelin.fastbuying.managers.PaymentManager;
import com.belvelin.fastbuying.models.PromoCode;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /fb, the way in for players and admins to the payment and promo managers. Returning false makes
 * the server show the usage from plugin.yml.
 */
public class FastBuyingCommand implements CommandExecutor {

    /**
     * Checked only for give and reload; the console sender passes this check.
     */
    private static final String ADMIN_PERMISSION = "fastbuying.admin";

    private final FastBuying plugin;

    public FastBuyingCommand(FastBuying plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) return false;
        String subcommand = args[0].toLowerCase();
        MessagesManager messages = plugin.getMessagesManager();

        // give and reload are for admins, and the console is one.
        if (subcommand.equals("give") || subcommand.equals("reload")) {
            // This check comes before the player-only check, so a player without the permission is
            // told so rather than being shown the usage.
            if (!sender.hasPermission(ADMIN_PERMISSION)) {
                sender.sendMessage(messages.getError("no_permission", null));
                return true;
            }
            // Both run for the console as well as for players, because give takes a CommandSender.
            return subcommand.equals("reload") ? reload(sender) : give(sender, args);
        }

        // Binds the sender as a player for the switch below; the console is refused here for every
        // subcommand except give and reload.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.getError("players_only", null));
            return true;
        }
        switch (subcommand) {
            case "buy": return buy(player, args);
            case "gift": return gift(player, args);
            case "promo": return promo(player, args);
            case "check":
                plugin.getPaymentManager().checkPayment(player);
                return true;
            // An unknown subcommand returns false, so the server shows the usage.
            default: return false;
        }
    }

    /** /fb buy <item> [amount]: with an amount, a money purchase of item price x amount. */
    private boolean buy(Player player, String[] args) {
        if (args.length != 2 && args.length != 3) return false;
        // When the item is unknown, the error has already been sent, so it returns true and no
        // usage follows.
        if (!knownItem(player, args[1])) return true;
        PaymentManager payments = plugin.getPaymentManager();
        // Without an amount, the purchase goes through createPayment and no count is passed.
        if (args.length == 2) {
            payments.createPayment(player, args[1]);
            return true;
        }
        int amount;
        try {
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            // An amount that is not a whole number is a usage error, like a missing argument.
            return false;
        }
        // Zero or a negative amount also shows the usage, so no payment is made for nothing or for
        // less.
        if (amount <= 0) return false;
        // The total is the item price times the amount, and the amount itself is passed as well.
        // For example, a price of 2.5 with an amount of 4 gives 10.0.
        payments.createMoneyPayment(player, args[1], plugin.getConfigManager().getItemPrice(args[1]) * amount, amount);
        return true;
    }

    /** /fb gift <player> <item>: the sender pays, the recipient must be online. */
    private boolean gift(Player gifter, String[] args) {
        if (args.length != 3) return false;
        Player target = onlinePlayer(gifter, args[1]);
        // The target is checked first and the && stops at a null, so an offline recipient gives
        // one error and the item is not looked up.
        if (target != null && knownItem(gifter, args[2])) {
            plugin.getPaymentManager().createGiftPayment(gifter, target, args[2]);
        }
        return true;
    }

    /** /fb give <player> <item>: grants the item free of charge. */
    private boolean give(CommandSender sender, String[] args) {
        if (args.length != 3) return false;
        Player target = onlinePlayer(sender, args[1]);
        if (target != null && knownItem(sender, args[2])) {
            plugin.getPaymentManager().giftItem(target, args[2]);
            // Confirms to the admin with the item's title from config.yml, which falls back to its
            // id.
            sender.sendMessage(plugin.getMessagesManager().getMessage("success.item_given", MessagesManager.params(
                "target", target.getName(), "item", plugin.getConfigManager().getItemTitle(args[2]))));
        }
        return true;
    }

    /** /fb promo <code>: the discount applies to the player's next purchase. */
    private boolean promo(Player player, String[] args) {
        if (args.length != 2) return false;
        // Returns null when the code cannot be activated. The invalid message therefore echoes
        // what was typed, while the success message uses the stored code, which may differ in
        // case.
        PromoCode promo = plugin.getPromoManager().activatePromo(player.getUniqueId(), args[1]);
        if (promo == null) {
            player.sendMessage(plugin.getMessagesManager().getMessage("promo.invalid", MessagesManager.params("code", args[1])));
        } else {
            player.sendMessage(plugin.getMessagesManager().getMessage("promo.activated", MessagesManager.params(
                "code", promo.getCode(), "discount", String.valueOf(promo.getDiscountPercent()))));
        }
        return true;
    }

    /** /fb reload: config.yml, messages.yml and the promo codes are read again. */
    private boolean reload(CommandSender sender) {
        // config.yml is reread first, then messages.yml, so the success text below comes from the
        // new messages file.
        plugin.reloadConfig();
        plugin.getMessagesManager().reload();
        plugin.getPromoManager().reload();
        sender.sendMessage(plugin.getMessagesManager().getSuccess("reloaded"));
        return true;
    }

    private boolean knownItem(CommandSender sender, String itemId) {
        // An item exists when config.yml has a section under items.<id>.
        if (plugin.getConfigManager().hasItem(itemId)) return true;
        sender.sendMessage(plugin.getMessagesManager().getError("unknown_item", MessagesManager.params("item", itemId)));
        return false;
    }

    private Player onlinePlayer(CommandSender sender, String name) {
        // Null when no online player matches the name. The error is sent here, so callers only
        // test for null.
        Player player = Bukkit.getPlayer(name);
        if (player == null) {
            sender.sendMessage(plugin.getMessagesManager().getError("player_not_found", MessagesManager.params("player", name)));
        }
        return player;
    }
}
