// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A container block's state; getInventory() is the block's own, lasting inventory. */
public interface Container extends BlockState, InventoryHolder {
}
