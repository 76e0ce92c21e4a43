// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.block;

public interface BlockState {
}
