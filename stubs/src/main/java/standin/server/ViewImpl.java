// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player's open view: the top inventory over the player's 27 main slots and hotbar. */
final class ViewImpl implements InventoryView {
    final PlayerImpl player;
    final InventoryImpl top;
    final InventoryImpl.PlayerSlots bottom;

    ViewImpl(PlayerImpl player, InventoryImpl top, InventoryImpl.PlayerSlots bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return top.title;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        // Raw slots that are negative or at or past countSlots() give null in this stub, unlike
        // Bukkit, which throws an IllegalArgumentException for them and gives null only for
        // OUTSIDE and -1.
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) {
            inventory.setItem(convertSlot(rawSlot), item);
        }
    }

    @Override
    public int countSlots() {
        return top.getSize() + 36;
    }
}
