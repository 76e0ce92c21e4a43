// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
