// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal, Highest
}
