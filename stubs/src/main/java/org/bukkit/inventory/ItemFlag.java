// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ATTRIBUTES, HIDE_ADDITIONAL_TOOLTIP
}
