/*
 * Creates, tracks and completes real-money purchases for players, through either a configured
 * backend or a direct payment API chosen by config. The purchase entry points price the item
 * (weight upgrade difference first, then promo), create a remote payment, store it in
 * activePayments and show the player a clickable link or a QR map. A repeating asynchronous task
 * and the manual checkPayment both poll each pending payment; on success the item's console
 * commands run for the payer or the gift recipient. activeAmounts and giftRecipients are side
 * tables keyed by transaction ID, cleared along with the payment on expiry or cancel. Both
 * completion methods start with removePayment, so a payment is granted at most once even if the
 * timer and a manual check both see it paid.
 */
package com.belvelin.fastbuying.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvelin.fastbuying.FastBuying;
import com.belvelin.fastbuying.models.Payment;
import com.belvelin.fastbuying.models.PromoCode;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/**
 * Creating an instance starts the repeating check right away, so the plugin's config and message
 * managers must be usable before construction.
 */
public class PaymentManager {

    private final FastBuying plugin;
    /**
     * Pending payments per player. removePayment deletes a player's key once the list is empty.
     * Concurrent, because the timed check reads and changes it off the main thread.
     */
    private final Map<UUID, List<Payment>> activePayments = new ConcurrentHashMap<>();
    /**
     * Transaction ID to the quantity bought through createMoneyPayment, read by completePayment to
     * fill %amount% in the item commands; with no entry the placeholder stays as written.
     */
    private final Map<String, Integer> activeAmounts = new ConcurrentHashMap<>();
    /**
     * Gift payment's transaction ID to recipient, so that the gifter's own purchases stay theirs.
     */
    private final Map<String, UUID> giftRecipients = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long PAYMENT_TIMEOUT_MS = 60 * 60 * 1000;

    public PaymentManager(FastBuying plugin) {
        this.plugin = plugin;
        // Polling begins as soon as the manager is built; there is no separate start call.
        startAutoCheckTask();
    }

    private void startAutoCheckTask() {
        // Runs off the main thread every 400 ticks after a first delay of 400 ticks, which is 20
        // seconds at the normal 20 ticks per second, so the blocking HTTP checks do not stall the
        // server.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Both the map and each list are copied because removePayment and the completion paths
            // change activePayments while this loop runs.
            for (Map.Entry<UUID, List<Payment>> entry : new HashMap<>(activePayments).entrySet()) {
                UUID playerUUID = entry.getKey();
                List<Payment> payments = new ArrayList<>(entry.getValue());

                for (Payment payment : payments) {
                    // Expired payments are dropped with their amount and gift entries even when
                    // the player is offline; in this loop that is the only way an offline player's
                    // payment leaves the map.
                    if (payment.isExpired()) {
                        removePayment(playerUUID, payment.getTransactionId());
                        activeAmounts.remove(payment.getTransactionId());
                        giftRecipients.remove(payment.getTransactionId());
                        continue;
                    }

                    Player player = Bukkit.getPlayer(playerUUID);
                    // Offline players are skipped but their payments are kept, so they are checked
                    // again once the player returns, until they expire.
                    if (player == null || !player.isOnline()) {
                        continue;
                    }

                    // A transaction ID found in giftRecipients marks a gift paid by this player,
                    // and completion then goes to the recipient.
                    UUID recipientUUID = giftRecipients.get(payment.getTransactionId());
                    boolean isGift = recipientUUID != null;

                    // Self payments made with QR maps on were created through the backend.
                    if (plugin.getConfigManager().isExternalType() || plugin.getConfigManager().isQRMapSystemEnabled()) {
                        autoCheckExternal(player, payment, isGift, recipientUUID);
                    } else {
                        autoCheckSelf(player, payment, isGift, recipientUUID);
                    }
                }
            }
        }, 400L, 400L);
    }

    /**
     * Asks the backend whether the transaction is paid; unless both success and paid are true the
     * payment stays pending. Network, parse and missing-field errors are all swallowed, so the
     * next timer run simply tries again.
     */
    private void autoCheckExternal(Player player, Payment payment, boolean isGift, UUID recipientUUID) {
        try {
            String userKey = plugin.getConfigManager().getExternalUserKey();
            String backendUrl = plugin.getConfigManager().getBackendUrl();

            JsonObject request = new JsonObject();
            request.addProperty("user_key", userKey);
            request.addProperty("transaction_id", payment.getTransactionId());

            String response = sendPostRequest(backendUrl + "/api/payment/check", request.toString());
            JsonObject responseJson = gson.fromJson(response, JsonObject.class);

            // Both fields must be present in the response; a missing one throws and is swallowed
            // by the catch below.
            if (responseJson.get("success").getAsBoolean() && responseJson.get("paid").getAsBoolean()) {
                handlePaymentSuccess(player, payment, isGift, recipientUUID);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the payment's status from the self API: succeeded completes it, canceled removes it
     * from activePayments, and any other status or an exception leaves it for the next run.
     */
    private void autoCheckSelf(Player player, Payment payment, boolean isGift, UUID recipientUUID) {
        try {
            String shopId = plugin.getConfigManager().getSelfShopId();
            String secretKey = plugin.getConfigManager().getSelfSecretKey();

            String response = sendYooMoneyGetRequest(
                plugin.getConfigManager().getSelfApiUrl() + "/payments/" + payment.getTransactionId(),
                shopId, secretKey
            );
            JsonObject responseJson = gson.fromJson(response, JsonObject.class);

            String status = responseJson.get("status").getAsString();
            if ("succeeded".equals(status)) {
                handlePaymentSuccess(player, payment, isGift, recipientUUID);
            } else if ("canceled".equals(status)) {
                removePayment(player.getUniqueId(), payment.getTransactionId());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Routes a paid payment to gift or self completion. When the gift recipient is offline only
     * the gifter is told; the payment stays in activePayments and giftRecipients, so a later check
     * completes it once the recipient is online, provided it has not expired by then.
     */
    private void handlePaymentSuccess(Player player, Payment payment, boolean isGift, UUID recipientUUID) {
        if (isGift && recipientUUID != null) {
            Player recipient = Bukkit.getPlayer(recipientUUID);
            if (recipient != null && recipient.isOnline()) {
                completeGiftPayment(player, recipient, payment);
            } else {
                player.sendMessage(plugin.getMessagesManager().getError("recipient_offline", null));
            }
        } else {
            completePayment(player, payment);
        }
    }

    /**
     * Synchronized with removePayment so that adding to a list cannot interleave with removing
     * that same list once it empties.
     */
    private synchronized void addPayment(UUID playerUUID, Payment payment) {
        activePayments.computeIfAbsent(playerUUID, k -> new CopyOnWriteArrayList<>()).add(payment);
    }

    /**
     * Removing the empty list keeps hasActivePayments and the containsKey check in checkPayment
     * accurate. Returns whether this call removed the payment, so that of two checks that both
     * find it paid only one completes it.
     */
    private synchronized boolean removePayment(UUID playerUUID, String transactionId) {
        List<Payment> payments = activePayments.get(playerUUID);
        if (payments == null) return false;
        // removeIf drops every entry with this ID, so removed is true if at least one was present.
        boolean removed = payments.removeIf(p -> p.getTransactionId().equals(transactionId));
        if (payments.isEmpty()) {
            activePayments.remove(playerUUID);
        }
        return removed;
    }

    public boolean hasActivePayments(UUID playerUUID) {
        List<Payment> payments = activePayments.get(playerUUID);
        return payments != null && !payments.isEmpty();
    }

    /**
     * Prices the item for the player, then either simulates the purchase in debug mode or creates
     * a remote payment through the external or self path. Nothing is stored when a weight check
     * refuses the purchase.
     */
    public void createPayment(Player player, String itemId) {
        String title = plugin.getConfigManager().getItemTitle(itemId);
        double price = plugin.getConfigManager().getItemPrice(itemId);

        // For weight-checked items the player pays only the difference to the price recorded for
        // their current rank, read from LuckPerms or from the weight manager depending on config.
        if (plugin.getConfigManager().isItemCheckWeight(itemId)) {
            int currentWeight;
            double currentPrice;
            
            
            if (plugin.getConfigManager().isLuckPermsWeightSystem()) {
                if (!plugin.getWeightManager().isLuckPermsAvailable()) {
                    player.sendMessage(plugin.getMessagesManager().getError("luckperms_not_found", null));
                    return;
                }
                currentWeight = plugin.getWeightManager().getPlayerWeightFromLuckPerms(player);
                currentPrice = plugin.getWeightManager().getPlayerPriceFromLuckPerms(player);
            } else {
                currentWeight = plugin.getWeightManager().getPlayerWeight(player);
                currentPrice = plugin.getWeightManager().getPlayerPrice(player);
            }
            
            int itemWeight = plugin.getConfigManager().getItemWeight(itemId);

            // Equal weight also counts as owned, so buying the same rank again is refused.
            if (currentWeight >= itemWeight) {
                player.sendMessage(plugin.getMessagesManager().getError("already_have_rank", null));
                return;
            }

            // Example: an item price of 500 with a recorded 300 gives 200; a recorded 600 gives
            // max(0, -100) = 0, which is refused as already owned.
            price = Math.max(0, price - currentPrice);
            if (price <= 0) {
                player.sendMessage(plugin.getMessagesManager().getError("already_have_item", null));
                return;
            }
        }

        // The promo is applied after the upgrade difference, so a percentage comes off the
        // remaining amount, not the full item price.
        price = applyPromoIfPresent(player, price);

        if (plugin.getConfigManager().isDebugMode()) {
            Payment debugPayment = new Payment("DEBUG_" + UUID.randomUUID(), itemId, price, "");
            // The debug payment is added before completion because completePayment only grants
            // when removePayment finds it; without this line nothing would be granted.
            addPayment(player.getUniqueId(), debugPayment);
            player.sendMessage(plugin.getMessagesManager().getMessage("debug.enabled_warning"));
            player.sendMessage(plugin.getMessagesManager().getMessage("debug.purchase_simulated"));
            completePayment(player, debugPayment);
            return;
        }

        if (plugin.getConfigManager().isExternalType()) {
            createExternalPayment(player, itemId, title, price);
        } else {
            createSelfPayment(player, itemId, title, price);
        }
    }

    /**
     * Buys a quantity of an item at a price given by the caller. No weight checks apply here, and
     * the quantity reaches the completion commands through activeAmounts.
     */
    public void createMoneyPayment(Player player, String itemId, double customPrice, int amount) {
        String title = plugin.getConfigManager().getItemTitle(itemId);
        double price = applyPromoIfPresent(player, customPrice);

        
        if (plugin.getConfigManager().isDebugMode()) {
            Payment debugPayment = new Payment("DEBUG_MONEY_" + UUID.randomUUID(), itemId, price, "");
            addPayment(player.getUniqueId(), debugPayment);
            // Stored before completion so that completePayment can put the quantity into %amount%.
            activeAmounts.put(debugPayment.getTransactionId(), amount);
            player.sendMessage(plugin.getMessagesManager().getMessage("debug.enabled_warning"));
            player.sendMessage(plugin.getMessagesManager().getMessage("debug.purchase_simulated"));
            completePayment(player, debugPayment);
            return;
        }

        
        // The create methods only return an ID, so the quantity is handed to them through this
        // map; they move it into activeAmounts under the new transaction ID once the payment
        // exists.
        pendingMoneyAmounts.put(player.getUniqueId(), amount);
        
        if (plugin.getConfigManager().isExternalType()) {
            createExternalPayment(player, itemId, title, price);
        } else {
            createSelfPayment(player, itemId, title, price);
        }
        // Left only when creation failed; dropped so that it cannot reach the next payment.
        pendingMoneyAmounts.remove(player.getUniqueId());
    }

    /**
     * Player to pending quantity, set only for the length of one createMoneyPayment call.
     */
    private final Map<UUID, Integer> pendingMoneyAmounts = new HashMap<>();

    /**
     * Same pricing as createPayment, but the weight and ownership checks use the target's rank,
     * while the promo, the payment and the messages belong to the gifter.
     */
    public void createGiftPayment(Player gifter, Player target, String itemId) {
        String title = plugin.getConfigManager().getItemTitle(itemId);
        double price = plugin.getConfigManager().getItemPrice(itemId);

        if (plugin.getConfigManager().isItemCheckWeight(itemId)) {
            int targetCurrentWeight;
            double targetCurrentPrice;
            
            
            if (plugin.getConfigManager().isLuckPermsWeightSystem()) {
                if (!plugin.getWeightManager().isLuckPermsAvailable()) {
                    gifter.sendMessage(plugin.getMessagesManager().getError("luckperms_not_found", null));
                    return;
                }
                targetCurrentWeight = plugin.getWeightManager().getPlayerWeightFromLuckPerms(target);
                targetCurrentPrice = plugin.getWeightManager().getPlayerPriceFromLuckPerms(target);
            } else {
                targetCurrentWeight = plugin.getWeightManager().getPlayerWeight(target);
                targetCurrentPrice = plugin.getWeightManager().getPlayerPrice(target);
            }
            
            int itemWeight = plugin.getConfigManager().getItemWeight(itemId);

            if (targetCurrentWeight >= itemWeight) {
                gifter.sendMessage(plugin.getMessagesManager().getMessage("errors.target_already_have_rank",
                    MessagesManager.params("target", target.getName())));
                return;
            }

            price = Math.max(0, price - targetCurrentPrice);
            if (price <= 0) {
                gifter.sendMessage(plugin.getMessagesManager().getMessage("errors.target_already_have_item",
                    MessagesManager.params("target", target.getName())));
                return;
            }
        }

        price = applyPromoIfPresent(gifter, price);

        if (plugin.getConfigManager().isDebugMode()) {
            Payment debugPayment = new Payment("DEBUG_GIFT_" + UUID.randomUUID(), itemId, price, "");
            // Stored under the gifter, since completeGiftPayment removes it from the gifter's
            // list.
            addPayment(gifter.getUniqueId(), debugPayment);
            gifter.sendMessage(plugin.getMessagesManager().getMessage("debug.enabled_warning"));
            gifter.sendMessage(plugin.getMessagesManager().getMessage("debug.purchase_simulated"));
            completeGiftPayment(gifter, target, debugPayment);
            return;
        }

        String transactionId;
        if (plugin.getConfigManager().isExternalType()) {
            // The target's name is appended to the title used for the payment and its messages.
            transactionId = createExternalPayment(gifter, itemId, title + " (подарок для " + target.getName() + ")", price);
        } else {
            transactionId = createSelfPayment(gifter, itemId, title + " (подарок для " + target.getName() + ")", price);
        }
        // Kept per payment; completeGiftPayment clears it.
        if (transactionId != null) {
            giftRecipients.put(transactionId, target.getUniqueId());
        }
    }

    /**
     * Grants an item at its configured price with no payment, through the normal completion path,
     * so its commands and weight update apply. The synthetic payment is added first so that the
     * removePayment guard in completePayment lets it through.
     */
    public void giftItem(Player target, String itemId) {
        double price = plugin.getConfigManager().getItemPrice(itemId);
        Payment giftPayment = new Payment("GIFT_" + UUID.randomUUID(), itemId, price, "");
        addPayment(target.getUniqueId(), giftPayment);
        completePayment(target, giftPayment);
    }

    /**
     * Returns the price unchanged when the player has no active promo; otherwise it discounts the
     * price and tells the player. This method does not consume the promo; the create methods do
     * that only after a remote payment exists.
     */
    private double applyPromoIfPresent(Player player, double price) {
        PromoCode promo = plugin.getPromoManager().getActivePromo(player.getUniqueId());
        if (promo == null) return price;

        double discounted = promo.applyDiscount(price);
        // Rounds to cents: a discounted 199.999 becomes round(19999.9) / 100 = 200.0.
        discounted = Math.round(discounted * 100.0) / 100.0;
        player.sendMessage(plugin.getMessagesManager().getMessage("promo.applied",
            MessagesManager.params(
                "code", promo.getCode(),
                "discount", String.valueOf(promo.getDiscountPercent()),
                "price", String.format("%.2f", discounted)
            )));

        return discounted;
    }

    /**
     * Returns the transaction ID, or null when the payment was not created.
     */
    private String createExternalPayment(Player player, String itemId, String title, double price) {
        // Asks the backend to create the payment and, with QR maps on, also requests an in-game QR
        // image. A false success, a missing transaction_id or any exception ends in the failure
        // message and a null return.
        try {
            String userKey = plugin.getConfigManager().getExternalUserKey();
            String backendUrl = plugin.getConfigManager().getBackendUrl();
            boolean useQR = plugin.getConfigManager().isQRMapSystemEnabled();

            JsonObject request = new JsonObject();
            request.addProperty("user_key", userKey);
            request.addProperty("price", price);
            request.addProperty("item_name", title);
            
            if (useQR) {
                request.addProperty("in_game_qr", true);
            }

            String responseStr = sendPostRequest(backendUrl + "/api/payment/create", request.toString());
            JsonObject responseJson = gson.fromJson(responseStr, JsonObject.class);

            if (!responseJson.get("success").getAsBoolean()) {
                player.sendMessage(plugin.getMessagesManager().getError("payment_create_failed", null));
                return null;
            }

            String transactionId = responseJson.get("transaction_id").getAsString();
            // payment_url and qr_base64 are optional in the response; when absent or JSON null,
            // each becomes null.
            String paymentUrl = responseJson.has("payment_url") && !responseJson.get("payment_url").isJsonNull()
                ? responseJson.get("payment_url").getAsString() : null;
            String qrBase64 = responseJson.has("qr_base64") && !responseJson.get("qr_base64").isJsonNull()
                ? responseJson.get("qr_base64").getAsString() : null;

            Payment payment = new Payment(transactionId, itemId, price, paymentUrl, qrBase64);
            addPayment(player.getUniqueId(), payment);

            // Moves a pending money quantity, if there is one, onto this transaction; for normal
            // purchases the map has no entry and nothing changes.
            Integer pendingAmount = pendingMoneyAmounts.remove(player.getUniqueId());
            if (pendingAmount != null) {
                activeAmounts.put(transactionId, pendingAmount);
            }

            // The promo is used up only after the payment is stored, so a failed creation returns
            // before reaching this line.
            plugin.getPromoManager().consumePromo(player.getUniqueId());

            // The QR map is given only when QR is on and the backend returned an image; otherwise
            // the chat link is sent instead.
            if (useQR && qrBase64 != null && !qrBase64.isEmpty()) {
                giveQRMapToPlayer(player, qrBase64, title);
            } else {
                sendPaymentMessage(player, title, price, paymentUrl);
            }
            return transactionId;

        } catch (Exception e) {
            player.sendMessage(plugin.getMessagesManager().getError("payment_create_failed", null));
            plugin.getLogger().severe("Ошибка создания external платежа: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the payment ID, or null when the payment was not created.
     */
    private String createSelfPayment(Player player, String itemId, String title, double price) {
        // Creates the payment directly through the self API with Basic auth. With QR maps on it
        // delegates to the backend, which is why both check paths send QR-mode payments to the
        // backend.
        try {
            boolean useQR = plugin.getConfigManager().isQRMapSystemEnabled();
            
            if (useQR) {
                return createExternalPayment(player, itemId, title, price);
            }

            String shopId = plugin.getConfigManager().getSelfShopId();
            String secretKey = plugin.getConfigManager().getSelfSecretKey();
            // A fresh 32-character hex key on every call, so each call is a separate payment for
            // the API rather than a repeat of an earlier one.
            String idempotenceKey = UUID.randomUUID().toString().replace("-", "");

            JsonObject paymentData = new JsonObject();
            
            JsonObject amount = new JsonObject();
            // The amount is sent as a two-decimal string in rubles; for example, 199.5 becomes
            // 199.50.
            amount.addProperty("value", String.format("%.2f", price));
            amount.addProperty("currency", "RUB");
            paymentData.add("amount", amount);
            paymentData.addProperty("capture", true);
            
            JsonObject confirmation = new JsonObject();
            confirmation.addProperty("type", "redirect");
            confirmation.addProperty("return_url", plugin.getConfigManager().getSelfCallbackUrl());
            paymentData.add("confirmation", confirmation);
            
            paymentData.addProperty("description", "FastBuying: " + title);

            String response = sendYooMoneyRequest(
                plugin.getConfigManager().getSelfApiUrl() + "/payments",
                paymentData.toString(),
                shopId,
                secretKey,
                idempotenceKey
            );

            JsonObject responseJson = gson.fromJson(response, JsonObject.class);
            // A response without confirmation.confirmation_url or id throws here, and the catch
            // turns that into the failure message and null.
            String paymentUrl = responseJson.getAsJsonObject("confirmation").get("confirmation_url").getAsString();
            String paymentId = responseJson.get("id").getAsString();

            Payment payment = new Payment(paymentId, itemId, price, paymentUrl);
            addPayment(player.getUniqueId(), payment);

            Integer pendingAmount = pendingMoneyAmounts.remove(player.getUniqueId());
            if (pendingAmount != null) {
                activeAmounts.put(paymentId, pendingAmount);
            }

            plugin.getPromoManager().consumePromo(player.getUniqueId());

            sendPaymentMessage(player, title, price, paymentUrl);
            return paymentId;

        } catch (Exception e) {
            player.sendMessage(plugin.getMessagesManager().getError("payment_create_failed", null));
            plugin.getLogger().severe("Ошибка создания self платежа: " + e.getMessage());
            return null;
        }
    }

    /**
     * Manual check: walks a copy of the player's payments, drops expired ones and checks each
     * remaining one remotely. The pending message is sent only if some payment was not paid and
     * the player still has payments after the pass.
     */
    public void checkPayment(Player player) {
        List<Payment> payments = activePayments.get(player.getUniqueId());
        if (payments == null || payments.isEmpty()) {
            player.sendMessage(plugin.getMessagesManager().getError("no_active_payment", null));
            return;
        }

        boolean anyPending = false;
        // Copied because completions and removals change the underlying list during the loop.
        for (Payment payment : new ArrayList<>(payments)) {
            if (payment.isExpired()) {
                removePayment(player.getUniqueId(), payment.getTransactionId());
                activeAmounts.remove(payment.getTransactionId());
                giftRecipients.remove(payment.getTransactionId());
                continue;
            }

            UUID recipientUUID = giftRecipients.get(payment.getTransactionId());
            boolean isGift = recipientUUID != null;

            // Each check is a blocking HTTP call made on whatever thread called checkPayment.
            boolean paid = checkSinglePayment(player, payment, isGift, recipientUUID);
            if (!paid) {
                anyPending = true;
            }
        }

        if (anyPending && activePayments.containsKey(player.getUniqueId())) {
            player.sendMessage(plugin.getMessagesManager().getMessage("payment.pending"));
        }
    }

    /**
     * Returns true only when the payment was found paid and handed to completion; false covers
     * still pending, canceled and any error. A gift whose recipient is offline also returns true,
     * although the payment stays stored.
     */
    private boolean checkSinglePayment(Player player, Payment payment, boolean isGift, UUID recipientUUID) {
        try {
            // Self payments made with QR maps on were created through the backend.
            if (plugin.getConfigManager().isExternalType() || plugin.getConfigManager().isQRMapSystemEnabled()) {
                String userKey = plugin.getConfigManager().getExternalUserKey();
                String backendUrl = plugin.getConfigManager().getBackendUrl();

                JsonObject request = new JsonObject();
                request.addProperty("user_key", userKey);
                request.addProperty("transaction_id", payment.getTransactionId());

                String response = sendPostRequest(backendUrl + "/api/payment/check", request.toString());
                JsonObject responseJson = gson.fromJson(response, JsonObject.class);

                if (responseJson.get("success").getAsBoolean() && responseJson.get("paid").getAsBoolean()) {
                    handlePaymentSuccess(player, payment, isGift, recipientUUID);
                    return true;
                } else {
                    return false;
                }

            } else {
                String shopId = plugin.getConfigManager().getSelfShopId();
                String secretKey = plugin.getConfigManager().getSelfSecretKey();

                String response = sendYooMoneyGetRequest(
                    plugin.getConfigManager().getSelfApiUrl() + "/payments/" + payment.getTransactionId(),
                    shopId,
                    secretKey
                );

                JsonObject responseJson = gson.fromJson(response, JsonObject.class);
                String status = responseJson.get("status").getAsString();

                if ("succeeded".equals(status)) {
                    handlePaymentSuccess(player, payment, isGift, recipientUUID);
                    return true;
                } else if ("canceled".equals(status)) {
                    // A canceled payment is cleared with its side entries, so it is not polled
                    // again.
                    removePayment(player.getUniqueId(), payment.getTransactionId());
                    activeAmounts.remove(payment.getTransactionId());
                    giftRecipients.remove(payment.getTransactionId());
                    return false;
                }

                // Any other status leaves the payment in place for later checks.
                return false;
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Ошибка проверки платежа: " + e.getMessage());
            return false;
        }
    }

    /**
     * Grants a paid payment to the payer. It runs the item's commands with %player% filled in (and
     * %amount% for money purchases), records the new weight when the local weight system is in
     * use, then reports success.
     */
    private void completePayment(Player player, Payment payment) {
        // Removed before granting so that later manual or timed checks no longer find this payment,
        // and a check that finds it already removed grants nothing.
        if (!removePayment(player.getUniqueId(), payment.getTransactionId())) return;

        List<String> commands = plugin.getConfigManager().getItemCommands(payment.getItemId());
        if (commands != null) {
            // Removed here so the quantity cannot attach to a later transaction; the value is
            // captured by the task before it runs.
            Integer amount = activeAmounts.remove(payment.getTransactionId());
            
            // Commands are dispatched on the main thread through runTask because completion is
            // also reached from the asynchronous timer.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (String command : commands) {
                    String cmd = command.replace("%player%", player.getName());
                    if (amount != null) {
                        cmd = cmd.replace("%amount%", String.valueOf(amount));
                    }
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
                }
            });
        }

        // Only the local weight system is updated here. It records the item's full configured
        // price, not the discounted amount paid, so an upgrade from 300 to a 500 item stores 500
        // for the next difference.
        if (plugin.getConfigManager().isItemCheckWeight(payment.getItemId())) {
            
            if (!plugin.getConfigManager().isLuckPermsWeightSystem()) {
                int weight = plugin.getConfigManager().getItemWeight(payment.getItemId());
                double price = plugin.getConfigManager().getItemPrice(payment.getItemId());
                plugin.getWeightManager().setPlayerWeight(player, weight, price);
            }
        }

        player.sendMessage(plugin.getMessagesManager().getSuccess("purchase_complete"));
    }

    /**
     * Works like completePayment, but the payment is removed from the gifter's list while the
     * commands, %player% and weight use the recipient; %amount% is not filled in. Both players are
     * told.
     */
    private void completeGiftPayment(Player gifter, Player recipient, Payment payment) {
        if (!removePayment(gifter.getUniqueId(), payment.getTransactionId())) return;
        // Cleared only after a successful removal, so a duplicate check returns before reaching
        // this line.
        giftRecipients.remove(payment.getTransactionId());

        String itemTitle = plugin.getConfigManager().getItemTitle(payment.getItemId());

        List<String> commands = plugin.getConfigManager().getItemCommands(payment.getItemId());
        if (commands != null) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (String command : commands) {
                    String cmd = command.replace("%player%", recipient.getName());
                    plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmd);
                }
            });
        }

        if (plugin.getConfigManager().isItemCheckWeight(payment.getItemId())) {
            
            if (!plugin.getConfigManager().isLuckPermsWeightSystem()) {
                int weight = plugin.getConfigManager().getItemWeight(payment.getItemId());
                double price = plugin.getConfigManager().getItemPrice(payment.getItemId());
                plugin.getWeightManager().setPlayerWeight(recipient, weight, price);
            }
        }

        gifter.sendMessage(plugin.getMessagesManager().getMessage("success.gift_sent",
            MessagesManager.params("target", recipient.getName(), "item", itemTitle)));
        recipient.sendMessage(plugin.getMessagesManager().getMessage("success.gift_received",
            MessagesManager.params("player", gifter.getName(), "item", itemTitle)));
    }

    /**
     * Decodes the QR image from the second comma-separated part of the string, as in a data URI,
     * scales it to the 128 × 128 pixels of a map and gives it as a filled map. A string without a
     * comma or with bad base64 throws and ends in the failure message.
     */
    private void giveQRMapToPlayer(Player player, String qrBase64, String itemTitle) {
        try {
            String base64Data = qrBase64.split(",")[1];
            byte[] imageBytes = Base64.getDecoder().decode(base64Data);
            BufferedImage original = ImageIO.read(new ByteArrayInputStream(imageBytes));

            BufferedImage scaled = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            scaled.getGraphics().drawImage(original, 0, 0, 128, 128, null);

            MapView mapView = Bukkit.createMap(player.getWorld());
            // Renderers are cleared so that only the QR renderer draws on this new map.
            mapView.getRenderers().clear();
            mapView.addRenderer(new QRMapRenderer(scaled));

            ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
            MapMeta meta = (MapMeta) mapItem.getItemMeta();
            meta.setMapView(mapView);
            meta.setDisplayName("§6§lQR-код оплаты §e" + itemTitle);
            
            List<String> lore = new ArrayList<>();
            lore.add("§7Открой карту клавишей §fF");
            lore.add("§7и отскани камерой телефона");
            meta.setLore(lore);
            
            mapItem.setItemMeta(meta);

            // An empty main hand receives the map directly so it can be opened at once; otherwise
            // the map goes into the inventory.
            if (player.getInventory().getItemInMainHand().getType() == Material.AIR) {
                player.getInventory().setItemInMainHand(mapItem);
            } else {
                player.getInventory().addItem(mapItem);
            }

            player.sendMessage("§a§l✅ Карта с QR-кодом выдана!");
            player.sendMessage("");
            player.sendMessage("§eОплатил? Нажми кнопку ниже, чтобы проверить:");
            
            TextComponent checkButton = new TextComponent("§a§l[ПРОВЕРИТЬ ОПЛАТУ]");
            // Runs the same /fb check command as the button in the chat payment notice.
            checkButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/fb check"));
            checkButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("§7Нажми, чтобы проверить статус оплаты").create()));
            player.spigot().sendMessage(checkButton);

        } catch (Exception e) {
            plugin.getLogger().severe("Ошибка создания QR-карты: " + e.getMessage());
            player.sendMessage("§cНе удалось создать карту с QR.");
        }
    }

    /**
     * Sends the chat payment notice built from configured message keys, with one button that opens
     * paymentUrl and another that runs /fb check.
     */
    private void sendPaymentMessage(Player player, String title, double price, String paymentUrl) {
        MessagesManager msg = plugin.getMessagesManager();

        player.sendMessage(msg.getPaymentMessage("header", null));
        player.sendMessage("");
        player.sendMessage(msg.getPaymentMessage("title", null));
        player.sendMessage("");
        player.sendMessage(msg.getPaymentMessage("item", MessagesManager.params("item", title)));
        // The price is shown with two decimals; for example, 200 appears as 200.00.
        player.sendMessage(msg.getPaymentMessage("price", MessagesManager.params("price", String.format("%.2f", price))));
        player.sendMessage("");

        TextComponent payButton = new TextComponent(msg.getPaymentMessage("button_pay", null));
        payButton.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, paymentUrl));
        payButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(msg.getPaymentMessage("button_pay_hover", null)).create()));
        player.spigot().sendMessage(payButton);

        player.sendMessage("");

        TextComponent checkButton = new TextComponent(msg.getPaymentMessage("button_check", null));
        checkButton.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/fb check"));
        checkButton.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
            new ComponentBuilder(msg.getPaymentMessage("button_check_hover", null)).create()));
        player.spigot().sendMessage(checkButton);

        player.sendMessage("");
        player.sendMessage(msg.getPaymentMessage("footer", null));
    }

    /**
     * POSTs JSON to the backend with 5-second connect and read timeouts and returns the body with
     * line breaks removed. An error status makes getInputStream throw, and the callers catch that.
     */
    private String sendPostRequest(String urlString, String jsonData) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonData.getBytes(StandardCharsets.UTF_8));
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    /**
     * Same as sendPostRequest, but it adds the idempotence key header and Basic auth built from
     * the base64 of shopId:secretKey.
     */
    private String sendYooMoneyRequest(String urlString, String jsonData, String shopId, String secretKey, String idempotenceKey) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Idempotence-Key", idempotenceKey);

        String auth = Base64.getEncoder().encodeToString((shopId + ":" + secretKey).getBytes(StandardCharsets.UTF_8));
        conn.setRequestProperty("Authorization", "Basic " + auth);

        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonData.getBytes(StandardCharsets.UTF_8));
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    /**
     * GET variant for reading a payment's status, with the same Basic auth and timeouts and no
     * request body.
     */
    private String sendYooMoneyGetRequest(String urlString, String shopId, String secretKey) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");

        String auth = Base64.getEncoder().encodeToString((shopId + ":" + secretKey).getBytes(StandardCharsets.UTF_8));
        conn.setRequestProperty("Authorization", "Basic " + auth);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
}
