// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots in memory. The first storageSize slots are the ones addItem uses. */
class InventoryImpl implements Inventory {
    private final ItemStack[] items;
    private final int storageSize;
    final String title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    InventoryImpl(int size, int storageSize, String title) {
        this.items = new ItemStack[size];
        this.storageSize = storageSize;
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The stack in the slot itself; a stack brought to 0 or air counts as empty. */
    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack stack = items[index];
        if (stack != null && (stack.getAmount() <= 0 || stack.getType().isAir())) {
            items[index] = null;
            return null;
        }
        return stack;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            ItemStack item = stacks[k];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int max = item.getMaxStackSize();
            int remaining = item.getAmount();
            for (int i = 0; i < storageSize && remaining > 0; i++) {
                ItemStack stack = getItem(i);
                if (stack != null && stack.isSimilar(item) && stack.getAmount() < max) {
                    int moved = Math.min(remaining, max - stack.getAmount());
                    stack.setAmount(stack.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < storageSize && remaining > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack copy = item.clone();
                    copy.setAmount(Math.min(remaining, max));
                    items[i] = copy;
                    remaining -= copy.getAmount();
                }
            }
            if (remaining > 0) {
                item.setAmount(remaining);
                leftover.put(k, item);
            }
        }
        return leftover;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            ItemStack item = stacks[k];
            int remaining = item.getAmount();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                ItemStack stack = getItem(i);
                if (stack != null && stack.isSimilar(item)) {
                    int taken = Math.min(remaining, stack.getAmount());
                    stack.setAmount(stack.getAmount() - taken);
                    remaining -= taken;
                    getItem(i);
                }
            }
            if (remaining > 0) {
                item.setAmount(remaining);
                leftover.put(k, item);
            }
        }
        return leftover;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize);
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    /** A player's inventory: 36 storage slots (0-8 hotbar), armour 36-39, off hand 40. */
    static final class PlayerSlots extends InventoryImpl implements PlayerInventory {
        PlayerSlots() {
            super(41, 36, "Inventory");
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack stack = getItem(getHeldItemSlot());
            return stack == null ? new ItemStack(Material.AIR) : stack;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(getHeldItemSlot(), item);
        }

        @Override
        public int getHeldItemSlot() {
            // Always 0, so the main hand is always the first hotbar slot, unlike the real player
            // inventory, where the held slot is the selected hotbar slot (0 to 8) and changes as
            // the player scrolls.
            return 0;
        }
    }
}
