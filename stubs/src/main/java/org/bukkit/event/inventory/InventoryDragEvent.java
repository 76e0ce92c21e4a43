// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The cursor's stack spread over several raw slots; unless cancelled the new items are placed. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        super(what);
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }
}
