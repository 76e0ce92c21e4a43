// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

/** 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** Never null: an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();
}
