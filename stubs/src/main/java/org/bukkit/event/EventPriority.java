// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event;

/** Handlers run from LOWEST to NORMAL. */
public enum EventPriority {
    LOWEST, NORMAL
}
