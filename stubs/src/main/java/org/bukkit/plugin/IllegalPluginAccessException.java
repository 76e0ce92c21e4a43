// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in tries to schedule a task. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
