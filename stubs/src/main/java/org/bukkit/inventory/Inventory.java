// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

/**
 * Slots holding item stacks. getItem returns the stack in the slot itself (changing it changes the
 * slot); setItem stores a copy. Empty slots read as null.
 */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /**
     * Fills similar stacks first, then empty slots; returns, by argument index, each given stack that
     * did not fit whole, its amount cut to what did not fit.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /**
     * Removes similar items up to each amount; returns, by argument index, each given stack that
     * could not be removed whole, its amount cut to what was not removed.
     */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    /** The slots addItem uses: all of a chest, the 36 main slots of a player inventory. */
    ItemStack[] getStorageContents();

    void clear();

    List<HumanEntity> getViewers();
}
