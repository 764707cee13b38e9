// Stand-in for Bukkit's scheduler: sync tasks run in tick(), on the server's main thread; async tasks on a pool.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, -1L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        added.add(t);
        return t;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(plugin, task, 0L, -1L);
        async.execute(() -> {
            if (!t.isCancelled()) task.run();
        });
        return t;
    }

    /** One server tick: runs every sync task that is due. Called on the main thread only. */
    public void tick() {
        currentTick++;
        for (BukkitTask t; (t = added.poll()) != null; ) {
            tasks.add(t);
        }
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled() || t.nextTick > currentTick) continue;
            try {
                t.task.run();
            } catch (Throwable e) {
                // Printed to standard error, whereas Bukkit logs this through the owning plugin's
                // logger.
                System.err.println("Task of " + t.plugin.getName() + " generated an exception");
                e.printStackTrace();
            }
            if (t.period > 0) {
                t.nextTick = currentTick + t.period;
            } else {
                t.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    /**
     * Async tasks never enter these lists, so unlike Bukkit this leaves them running.
     */
    public void cancelTasks(JavaPlugin plugin) {
        for (BukkitTask t : added) {
            if (t.plugin == plugin) t.cancel();
        }
        for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext(); ) {
            BukkitTask t = it.next();
            if (t.plugin == plugin) {
                t.cancel();
                it.remove();
            }
        }
    }
}
