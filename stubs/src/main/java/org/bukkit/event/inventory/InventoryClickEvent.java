// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A click on a raw slot of a view (InventoryView.OUTSIDE for outside the window). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The stack in the clicked slot, null when empty or outside. */
    public ItemStack getCurrentItem() {
        return rawSlot == InventoryView.OUTSIDE ? null : getView().getItem(rawSlot);
    }

    public void setCurrentItem(ItemStack stack) {
        if (rawSlot != InventoryView.OUTSIDE) {
            getView().setItem(rawSlot, stack);
        }
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }
}
