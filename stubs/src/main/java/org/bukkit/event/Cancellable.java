// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
