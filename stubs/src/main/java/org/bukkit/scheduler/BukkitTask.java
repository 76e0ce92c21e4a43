// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
