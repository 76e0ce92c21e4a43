/*
 * Decorates a GUI inventory using settings read from the plugin's ConfigManager on each call,
 * keeping no state of its own: apply fills empty slots with a filler item and then places a back
 * button, while isBackSlot lets click handling match a clicked slot against the same configured
 * position.
 */
package dev.crown.economy.utils;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.config.ConfigManager;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class GuiDecorator {
    private GuiDecorator() {
    }

    public static void apply(CrownEconomy plugin, Inventory inventory, Player viewer, Map<String, String> placeholders) {
        fill(plugin, inventory);
        setBackButton(plugin, inventory, viewer, placeholders);
    }

    public static void fill(CrownEconomy plugin, Inventory inventory) {
        ConfigManager config = plugin.getConfigManager();
        if (!config.isFillerEnabled()) {
            return;
        }

        ItemStack filler = config.createFillerItem();
        int size = inventory.getSize();
        // "ALL" fills every empty slot, any other mode only the bottom row
        int from = config.getFillerMode().equals("ALL") ? 0 : Math.max(0, size - 9);
        for (int slot = from; slot < size; slot++) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType().isAir()) {
                inventory.setItem(slot, filler);
            }
        }
    }

    public static void setBackButton(CrownEconomy plugin, Inventory inventory, Player viewer, Map<String, String> placeholders) {
        int slot = plugin.getConfigManager().getBackSlot(inventory.getSize());
        // An out-of-range slot from the config skips the button instead of failing.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, plugin.getConfigManager().createBackButton(placeholders == null ? Map.of() : placeholders, viewer));
    }

    public static boolean isBackSlot(CrownEconomy plugin, Inventory inventory, int slot) {
        int backSlot = plugin.getConfigManager().getBackSlot(inventory.getSize());
        // A negative back slot never matches, even a negative clicked slot.
        return backSlot >= 0 && backSlot == slot;
    }
}
