// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
