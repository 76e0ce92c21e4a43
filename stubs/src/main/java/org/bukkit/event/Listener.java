// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events once registered. */
public interface Listener {
}
