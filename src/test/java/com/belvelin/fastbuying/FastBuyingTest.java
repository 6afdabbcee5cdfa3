/*
 * Runs the plugin through whole player and admin sessions on a local server, with payments handled
 * by a separate payment service that each test starts and stops. start builds a server, loads the
 * plugin from the build output, writes the settings and has Steve join. run feeds it one console
 * line and one scheduler tick. The checks then read the server's printed output: chat lines are
 * prefixed with the player's name. Item commands appear as "CONSOLE ran /..." because no plugin
 * handles them. Expected texts come from the plugin's own messages.yml, so rewording a message
 * does not break a test. Payments are completed by marking their id on the payment service, with
 * the id read from the last pay link.
 */
package com.belvelin.fastbuying;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.belvelin.fastbuying.managers.MessagesManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.LuckPermsPlugin;
import stub.PaymentService;

/**
 * Each job as a server owner or player does it: the plugin loaded from its plugin.yml into the
 * stand-in server, players' commands, and what they are shown.
 */
class FastBuyingTest {

    /**
     * A fresh folder for each test, so saved config, ranks and promo use never carry over. Calling
     * start twice in one test reuses it, which is how a restart is tested.
     */
    @TempDir
    File pluginsFolder;
    private PaymentService payments;
    private Server server;
    private FastBuying plugin;

    @BeforeEach
    void startPayments() throws Exception {
        // A new payment service for each test; its address becomes the plugin's backend URL in
        // start.
        payments = new PaymentService(0);
    }

    @AfterEach
    void stopPayments() {
        payments.stop();
    }

    /** Starts the server with Steve online; settings are name, value pairs saved to config.yml. */
    private void start(boolean luckPerms, Object... settings) throws Exception {
        // The Server constructor makes itself the server that the static Bukkit calls reach, so a
        // second start replaces the first.
        server = new Server(pluginsFolder);
        // LuckPerms is enabled before the plugin, so it is already registered when FastBuying
        // enables.
        if (luckPerms) server.enablePlugin(new LuckPermsPlugin(), LuckPermsPlugin.description());
        // Loads the built classes and plugin.yml, which runs onEnable and writes the default
        // config.yml.
        plugin = (FastBuying) server.loadPlugin(new File("target/classes"));
        plugin.getConfig().set("external.backend_url", payments.getUrl());
        // Settings come as path, value pairs and need an even count. They are set after onEnable,
        // but ConfigManager reads getConfig on each call, so they take effect at once.
        for (int i = 0; i < settings.length; i += 2) plugin.getConfig().set((String) settings[i], settings[i + 1]);
        // Saved to disk so that a later start, and the reload test, read the same values.
        plugin.saveConfig();
        run("join Steve");
    }

    /** A console line, then one tick for the tasks it scheduled. */
    private void run(String line) {
        server.console(line);
        // The tick lets tasks scheduled by the command run before the test checks the output.
        server.getScheduler().tick(1);
    }

    private boolean shown(String player, String text) {
        // Chat lines are kept as "[name] text"; the console's lines use the name CONSOLE.
        return server.getOutput().contains("[" + player + "] " + text);
    }

    private String message(String path, String... params) {
        return plugin.getMessagesManager().getMessage(path, MessagesManager.params(params));
    }

    private boolean consoleRan(String command) {
        // The server prints this for any command no plugin handles, so item commands such as lp
        // and eco appear here rather than running.
        return server.getOutput().contains("CONSOLE ran /" + command);
    }

    /** The id in the last pay link Steve was shown. */
    private String lastPaymentId() {
        String id = null;
        // Pay links are printed as OPEN_URL click targets on the payment service's /pay/ path. The
        // loop keeps the last match, so an earlier link never wins.
        Matcher link = Pattern.compile("<OPEN_URL " + Pattern.quote(payments.getUrl()) + "/pay/(\\w+)>").matcher(String.join("\n", server.getOutput()));
        while (link.find()) id = link.group(1);
        assertNotNull(id, "no pay link shown");
        return id;
    }

    @Test
    void debugPurchaseRunsTheItemCommandsAtOnce() throws Exception {
        // Debug mode skips payment, so the item's commands run as soon as the player buys.
        start(false, "debug", true);
        run("Steve: /fb buy vip");
        assertTrue(shown("Steve", message("debug.enabled_warning")));
        assertTrue(consoleRan("lp user Steve parent set vip"));
        assertTrue(shown("Steve", message("success.purchase_complete")));

        run("Steve: /fb buy nosuch");
        assertTrue(shown("Steve", message("errors.unknown_item", "item", "nosuch")));
        run("fb buy vip");
        assertTrue(shown("CONSOLE", message("errors.players_only")));
    }

    @Test
    void rankUpgradesKeepTheRankAcrossRestarts() throws Exception {
        start(false, "debug", true);
        run("Steve: /fb buy vip");
        // The second purchase of the same rank is refused, because the weight stored by the first
        // one is not lower.
        run("Steve: /fb buy vip");
        assertTrue(shown("Steve", message("errors.already_have_rank")));
        run("Steve: /fb buy premium");
        assertTrue(consoleRan("lp user Steve parent set premium"));

        // A restart on the same folder: Steve's UUID follows from his name, so the rank saved
        // under weights.<uuid> is found again.
        start(false);
        run("Steve: /fb buy vip");
        assertTrue(shown("Steve", message("errors.already_have_rank")));
    }

    @Test
    void checkWithNothingPending() throws Exception {
        start(false);
        run("Steve: /fb check");
        assertTrue(shown("Steve", message("errors.no_active_payment")));
    }

    @Test
    void externalUpgradeChargesTheDifferenceAndCompletesWhenPaid() throws Exception {
        start(false, "debug", true);
        run("Steve: /fb buy vip");
        plugin.getConfig().set("debug", false);
        // With debug turned off, the upgrade from vip to premium is charged premium's price less
        // the vip price already paid.
        run("Steve: /fb buy premium");
        assertTrue(shown("Steve", message("payment.price", "price", "300.00")));
        // The payment message ends in a clickable /fb check.
        assertTrue(server.getOutput().stream().anyMatch(line -> line.endsWith("<RUN_COMMAND /fb check>")));

        run("Steve: /fb check");
        assertTrue(shown("Steve", message("payment.pending")));
        // A pending payment runs nothing.
        assertFalse(consoleRan("lp user Steve parent set premium"));
        payments.mark(lastPaymentId(), "paid");
        // The timed check and the player's check both find it paid; the rank is granted once.
        payments.delayChecks(300);
        Thread timedCheck = new Thread(() -> server.getScheduler().tick(400));
        timedCheck.start();
        server.console("Steve: /fb check");
        timedCheck.join();
        // Runs the tasks the checks scheduled, such as the item commands.
        server.getScheduler().tick(1);
        assertEquals(1, server.getOutput().stream().filter(line -> line.equals("CONSOLE ran /lp user Steve parent set premium")).count());
    }

    @Test
    void selfTypeCompletesThroughTheAutoCheckAndDropsCanceled() throws Exception {
        // The self type talks to the payment service as the payments API, at its /v3 path.
        start(false, "type", "self", "self.shop_id", "shop", "self.secret_key", "secret", "self.api_url", payments.getUrl() + "/v3");
        run("Steve: /fb buy vip");
        // Kept before the coins purchase, since lastPaymentId then returns the coins payment.
        String vip = lastPaymentId();
        run("Steve: /fb buy coins");
        payments.mark(lastPaymentId(), "canceled");
        payments.mark(vip, "succeeded");
        // Enough ticks for the automatic check to resolve both payments. The succeeded one runs
        // its commands; the canceled one runs none and is dropped.
        server.getScheduler().tick(400);
        assertTrue(consoleRan("lp user Steve parent set vip"));
        assertFalse(consoleRan("eco give Steve %amount%"));
        assertFalse(plugin.getPaymentManager().hasActivePayments(server.getPlayer("Steve").getUniqueId()));
    }

    @Test
    void qrMapShowsThePayLinkAndCompletesWhenPaid() throws Exception {
        start(false, "qr_map.enabled", true, "type", "self");
        run("Steve: /fb buy vip");
        // With qr_map enabled, the pay link is handed to Steve as a map in his main hand.
        MapView map = ((MapMeta) server.getPlayer("Steve").getInventory().getItemInMainHand().getItemMeta()).getMapView();
        MapCanvas canvas = new MapCanvas();
        map.getRenderers().get(0).render(map, canvas, server.getPlayer("Steve"));
        // Renders the map on a fresh canvas and decodes the QR code from it with ZXing.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(canvas.getImage())))).getText();
        assertTrue(link.startsWith(payments.getUrl() + "/pay/"), link);
        // The payment id is the part after the last slash of the link.
        payments.mark(link.substring(link.lastIndexOf('/') + 1), "paid");
        run("Steve: /fb check");
        assertTrue(consoleRan("lp user Steve parent set vip"));
    }

    @Test
    void refusedPaymentKeepsThePromo() throws Exception {
        // With an empty user key the backend refuses the payment, and the promo must stay for the
        // next try.
        start(false, "external.user_key", "");
        run("Steve: /fb promo SALE10");
        run("Steve: /fb buy vip");
        assertTrue(shown("Steve", message("errors.payment_create_failed")));
        assertNotNull(plugin.getPromoManager().getActivePromo(server.getPlayer("Steve").getUniqueId()));
    }

    @Test
    void moneyPurchaseChargesPriceTimesAmount() throws Exception {
        start(false, "items.coins.price", 2.5);
        // 2.5 times 4 gives 10.00. Once paid, %amount% in the item command is filled with 4.
        run("Steve: /fb buy coins 4");
        assertTrue(shown("Steve", message("payment.price", "price", "10.00")));
        payments.mark(lastPaymentId(), "paid");
        run("Steve: /fb check");
        assertTrue(consoleRan("eco give Steve 4"));

        // An amount whose payment was refused does not reach the next purchase.
        plugin.getConfig().set("external.user_key", "");
        run("Steve: /fb buy coins 100");
        plugin.getConfig().set("external.user_key", "change-me");
        run("Steve: /fb buy coins");
        payments.mark(lastPaymentId(), "paid");
        run("Steve: /fb check");
        assertFalse(consoleRan("eco give Steve 100"));

        run("Steve: /fb buy coins -1");
        // A negative amount shows the usage, the last line Steve sees.
        assertTrue(server.getOutput().get(server.getOutput().size() - 1).startsWith("[Steve] /fb buy"));
    }

    @Test
    void giftRunsForTheRecipientAndWaitsWhileOffline() throws Exception {
        // Debug first, so the vip gift completes at once and both players are told.
        start(false, "debug", true);
        run("join Alex");
        run("Steve: /fb gift Alex vip");
        assertTrue(consoleRan("lp user Alex parent set vip"));
        assertTrue(shown("Steve", message("success.gift_sent", "target", "Alex", "item", "VIP")));
        assertTrue(shown("Alex", message("success.gift_received", "player", "Steve", "item", "VIP")));
        run("Steve: /fb gift Alex vip");
        // Alex now holds vip, so gifting the same rank is refused.
        assertTrue(shown("Steve", message("errors.target_already_have_rank", "target", "Alex")));

        plugin.getConfig().set("debug", false);
        run("Steve: /fb gift Alex premium");
        // The gift upgrade is charged against Alex's rank: premium less vip.
        assertTrue(shown("Steve", message("payment.price", "price", "300.00")));
        run("quit Alex");
        payments.mark(lastPaymentId(), "paid");
        run("Steve: /fb check");
        // A paid gift waits while the recipient is offline, and it stays among Steve's active
        // payments.
        assertTrue(shown("Steve", message("errors.recipient_offline")));
        assertTrue(plugin.getPaymentManager().hasActivePayments(server.getPlayer("Steve").getUniqueId()));
        // A purchase for himself while the gift waits is Steve's own.
        run("Steve: /fb buy vip");
        payments.mark(lastPaymentId(), "paid");
        run("Steve: /fb check");
        assertTrue(consoleRan("lp user Steve parent set vip"));
        run("Steve: /fb gift Alex premium");
        // Gifting needs the recipient online.
        assertTrue(shown("Steve", message("errors.player_not_found", "player", "Alex")));
    }

    @Test
    void giveIsForAdmins() throws Exception {
        start(false);
        run("Steve: /fb give Steve vip");
        // Steve is not op, so give is refused and nothing runs.
        assertTrue(shown("Steve", message("errors.no_permission")));
        assertFalse(consoleRan("lp user Steve parent set vip"));
        run("fb give Steve vip");
        assertTrue(consoleRan("lp user Steve parent set vip"));
        // The console has every permission. The recipient is told that the purchase is complete.
        assertTrue(shown("Steve", message("success.purchase_complete")));
    }

    @Test
    void promoDiscountsOnceAndIsRefusedAtItsLimit() throws Exception {
        // The promo limit is written to config.yml and a reload makes the promo manager read it.
        // The lower-case name is accepted and later shown as SALE10.
        start(false, "promocodes.sale10.limit", 1);
        run("fb reload");
        run("Steve: /fb promo sale10");
        run("Steve: /fb buy vip");
        // 10 percent off the vip price shows 180.00, in both the promo message and the payment
        // message.
        assertTrue(shown("Steve", message("promo.applied", "code", "SALE10", "discount", "10", "price", "180.00")));
        assertTrue(shown("Steve", message("payment.price", "price", "180.00")));
        // Read from the file, not from getConfig, to show that the use was saved to disk.
        assertEquals(1, YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml")).getInt("promo_used.SALE10", 0));

        // One use reaches the limit of 1, so a second activation is refused like an unknown code.
        run("Steve: /fb promo SALE10");
        assertTrue(shown("Steve", message("promo.invalid", "code", "SALE10")));
        run("Steve: /fb promo nosuch");
        assertTrue(shown("Steve", message("promo.invalid", "code", "nosuch")));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        start(false, "debug", true);
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration edited = YamlConfiguration.loadConfiguration(file);
        edited.set("items.sword.commands", List.of("give %player% diamond_sword 1"));
        // Edited on disk, not through getConfig, so only /fb reload can make the new sword item
        // visible.
        edited.save(file);
        run("Steve: /fb reload");
        assertTrue(shown("Steve", message("errors.no_permission")));
        // Steve needs op, since reload is an admin subcommand.
        run("op Steve");
        run("Steve: /fb reload");
        // Setting the commands creates the items.sword section, so the item exists. Debug runs its
        // command at once with %player% filled in.
        run("Steve: /fb buy sword");
        assertTrue(consoleRan("give Steve diamond_sword 1"));
    }

    @Test
    void luckPermsGroupWeightsDecideRanks() throws Exception {
        start(true, "weight_system", "luckperms", "debug", true);
        // Group weights are set through LuckPerms console commands; with weight_system luckperms,
        // ranks come from Steve's primary group.
        run("lp group vip setweight 10");
        run("lp group premium setweight 20");
        run("Steve: /fb buy vip");
        run("Steve: /fb buy vip");
        assertTrue(shown("Steve", message("errors.already_have_rank")));

        plugin.getConfig().set("debug", false);
        run("Steve: /fb buy premium");
        // LuckPerms holds no prices, so the price held is that of the rank item whose configured
        // weight matches the group's weight. That gives the same 300.00 as the built-in store.
        assertTrue(shown("Steve", message("payment.price", "price", "300.00")));
    }

    @Test
    void luckPermsWeightsNeedLuckPerms() throws Exception {
        // weight_system luckperms without LuckPerms loaded turns a rank purchase into an error.
        start(false, "weight_system", "luckperms");
        run("Steve: /fb buy vip");
        assertTrue(shown("Steve", message("errors.luckperms_not_found")));
    }
}
