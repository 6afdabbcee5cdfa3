// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Minecraft server's API: runs plugins' tasks by server ticks. Sync tasks run on
 * the thread that calls {@link #tick(int)}; an async task runs on another thread, and the tick
 * waits for it, so that a test that drives the ticks sees its result.
 */
public class BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        final Runnable runnable;
        final long period;
        final boolean async;
        long next;

        Task(Runnable runnable, long next, long period, boolean async) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
            this.async = async;
        }
    }

    public synchronized void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(new Task(task, currentTick + 1, 0, false));
    }

    public synchronized void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period, true));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                currentTick++;
                for (Task task : new ArrayList<>(tasks)) {
                    if (task.next > currentTick) continue;
                    due.add(task);
                    if (task.period > 0) task.next += task.period;
                    else tasks.remove(task);
                }
            }
            for (Task task : due) {
                try {
                    if (task.async) CompletableFuture.runAsync(task.runnable).join();
                    else task.runnable.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
