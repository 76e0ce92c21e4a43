/*
 * Static registry of the menu each player has open, keyed by player UUID and filled by Menu.open.
 * getMatching returns the stored menu only when its current inventory equals the given one, so an
 * entry for a different inventory is ignored. closeAll empties the registry and closes the view of
 * each viewer still online.
 */
package dev.crown.economy.gui.menu;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class MenuManager {

    /**
     * One menu per player; registering again replaces the previous entry.
     */
    private static final Map<UUID, Menu> OPEN_MENUS = new ConcurrentHashMap<>();

    private MenuManager() {
    }

    public static void register(UUID uuid, Menu menu) {
        OPEN_MENUS.put(uuid, menu);
    }

    public static Menu get(UUID uuid) {
        return OPEN_MENUS.get(uuid);
    }

    public static Menu getMatching(UUID uuid, Inventory inventory) {
        Menu menu = OPEN_MENUS.get(uuid);
        if (menu == null || inventory == null) return null;
        return menu.getInventory().equals(inventory) ? menu : null;
    }

    public static void unregister(UUID uuid) {
        OPEN_MENUS.remove(uuid);
    }

    public static void closeAll() {
        // Iterates over a snapshot so removing entries during the loop cannot disturb the
        // iteration.
        for (Map.Entry<UUID, Menu> entry : Map.copyOf(OPEN_MENUS).entrySet()) {
            Menu menu = entry.getValue();
            Player viewer = menu.getPlayer();
            // The entry is removed before the view is closed, and is removed even when the viewer
            // is offline.
            OPEN_MENUS.remove(entry.getKey());

            if (viewer != null && viewer.isOnline()) {
                viewer.closeInventory();
            }
        }
    }
}
