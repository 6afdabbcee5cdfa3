// Stand-in for the Minecraft server's start and console (see README).
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;

/**
 * Stand-in for the Minecraft server's start: starts the payment services stand-in (port from
 * {@code -Dpayments.port}, 8765 by default), loads the LuckPerms stand-in and the plugin jars
 * given as arguments with their data in {@code plugins/}, then ticks 20 times a second on this
 * thread, handling one console line a tick. End of input stops the server like {@code stop}.
 */
public final class Runner {

    private Runner() {}

    public static void main(String[] args) throws Exception {
        PaymentService payments = new PaymentService(Integer.getInteger("payments.port", 8765));
        Server server = new Server(new File("plugins"));
        server.print("Payment services stand-in at " + payments.getUrl());
        server.enablePlugin(new LuckPermsPlugin(), LuckPermsPlugin.description());
        for (String jar : args) {
            server.loadPlugin(new File(jar));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        server.print("Ready: join <name>, quit <name>, op <name>, <name>: /<command>, stop, or a console command");
        while (true) {
            long start = System.currentTimeMillis();
            String line = lines.poll();
            if (line != null && !server.console(line)) break;
            server.getScheduler().tick(1);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        payments.stop();
        System.exit(0);
    }
}
