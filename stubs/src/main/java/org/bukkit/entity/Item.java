// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.entity;

/** An item lying in a world (dropped). */
public interface Item {
}
