// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks run on ticks, which the console drives. A task with delay d runs on tick now + max(1, d);
 * a timer then every max(1, period) ticks. Asynchronous tasks start at once on pool threads.
 */
final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-async-" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.nextRun = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                server.getLogger().log(Level.WARNING, "Plugin " + owner.getDescription().getFullName()
                        + " generated an exception while executing task " + id, throwable);
            }
        }
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period makes the task repeat every tick here. Paper's scheduler turns only a
        // period of 0 into 1 and runs a task with a negative period once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    /** Starts at once on a pool thread. */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled;
        synchronized (this) {
            if (!plugin.isEnabled()) {
                throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            }
            scheduled = new Task(plugin, task, 0, -1);
        }
        // The task never enters the task map, so cancel and cancelTasks do not reach it. Paper
        // hands an asynchronous task to its pool on the next tick and can still cancel it until
        // then.
        pool.execute(scheduled::run);
        return scheduled;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    /** One server tick: the due tasks in the order they are due, then by id. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks.values()) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
            due.sort(Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
            for (Task task : due) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
        }
    }

    /** Waits for the asynchronous tasks that were started; no new ones start afterwards. */
    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(30, TimeUnit.SECONDS)) {
                server.getLogger().warning("Asynchronous tasks still running after 30 seconds");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
