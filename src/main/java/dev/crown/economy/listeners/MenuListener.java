/*
 * Routes inventory events to the menu that MenuManager holds for the player, but only when the
 * event's top inventory is that menu's own inventory, so other inventories are left alone. Clicks
 * and drags are passed to the menu. Closing the inventory or quitting removes the menu before its
 * close handler runs, and quitting also passes the player to the trade manager. Exceptions from
 * click and close handlers are logged as warnings instead of being thrown.
 */
package dev.crown.economy.listeners;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.gui.menu.MenuManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class MenuListener implements Listener {

    private final CrownEconomy plugin;

    public MenuListener(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Clicks by entities that are not players are ignored, and the pattern variable gives the
        // UUID used for the menu lookup.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Menu menu = MenuManager.get(player.getUniqueId());
        // Comparing against the top inventory skips clicks from a player who has a menu registered
        // while a different inventory is on screen.
        if (menu == null || !menu.getInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        try {
            menu.handleClick(event);
        } catch (Exception exception) {
            // Cancelling the event when the handler throws stops the click from moving items after
            // a half-finished menu action.
            event.setCancelled(true);
            plugin.getLogger().warning("Menu click failed for " + player.getName() + ": " + exception.getMessage());
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Menu menu = MenuManager.get(player.getUniqueId());
        if (menu == null || !menu.getInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        menu.handleDrag(event);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // The lookup uses the inventory being closed, not just the player, so the menu is only
        // torn down when its own inventory closes.
        Menu menu = MenuManager.getMatching(player.getUniqueId(), event.getInventory());
        if (menu == null) {
            return;
        }
        // The menu is unregistered first, so it leaves MenuManager even if handleClose throws.
        MenuManager.unregister(player.getUniqueId());
        try {
            menu.handleClose();
        } catch (Exception exception) {
            plugin.getLogger().warning("Menu close failed for " + player.getName() + ": " + exception.getMessage());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The menu is read before unregistering, because unregistering removes it from the map.
        // Exceptions from its close handler are dropped silently here.
        Menu menu = MenuManager.get(event.getPlayer().getUniqueId());
        MenuManager.unregister(event.getPlayer().getUniqueId());
        plugin.getTradeManager().handleQuit(event.getPlayer());
        if (menu != null) {
            try {
                menu.handleClose();
            } catch (Exception ignored) {
            }
        }
    }
}
