// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The cursor's stack spread over several raw slots; unless cancelled the new items are placed. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack newCursor;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.addedItems = slots;
    }

    /** The raw slot and the stack each will hold. */
    public Map<Integer, ItemStack> getNewItems() {
        return addedItems;
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    /** The cursor after the drag. */
    public ItemStack getCursor() {
        return newCursor;
    }
}
