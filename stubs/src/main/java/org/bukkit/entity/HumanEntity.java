// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** The open view; when no inventory is open, the player's own crafting view. */
    InventoryView getOpenInventory();

    /** Closes the open inventory first (with its close event), then opens this one. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);
}
