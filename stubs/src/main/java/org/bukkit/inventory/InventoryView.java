// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * What a player sees: the top inventory, then the player's own. Raw slots: 0 to top size - 1 for
 * the top, then the 27 main slots (player slots 9-35), then the hotbar (player slots 0-8).
 */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();

    /** The inventory a raw slot belongs to, or null outside. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside that inventory. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);

    int countSlots();
}
