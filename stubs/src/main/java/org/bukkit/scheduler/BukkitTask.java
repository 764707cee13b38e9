// Stand-in for Bukkit's BukkitTask.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's is an interface, also giving id and owner.
 */
public class BukkitTask {
    final JavaPlugin plugin;
    final Runnable task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(JavaPlugin plugin, Runnable task, long nextTick, long period) {
        this.plugin = plugin;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
