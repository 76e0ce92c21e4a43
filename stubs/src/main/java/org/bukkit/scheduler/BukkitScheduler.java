// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on server ticks (20 a second; the stand-in's console runs one tick after each line).
 * A delay of 0 means the next tick. Asynchronous tasks run on their own threads.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);
}
