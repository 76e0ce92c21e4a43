/*
 * Links player shops to blocks in the world. Right-clicking a shop block opens a management GUI
 * for the owner or a view GUI for others, and a sneaking owner keeps the normal block interaction.
 * Breaking a shop block is allowed only for the owner or holders of the admin permission, and it
 * unlinks the container. Explosions leave shop blocks in place. Every handler finds the shop by
 * block location through the shop manager.
 */
package dev.crown.economy.listeners;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.shop.ShopManageGUI;
import dev.crown.economy.gui.shop.ShopViewGUI;
import dev.crown.economy.shop.PlayerShop;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class ShopListener implements Listener {

    private final CrownEconomy plugin;

    public ShopListener(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block can open a shop; air clicks and left clicks pass through
        // unchanged.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        // This flag only controls opening shops. The break and explosion handlers below protect
        // shop blocks whether or not it is set.
        if (!plugin.getShopManager().isEnabled()) {
            return;
        }

        Block block = event.getClickedBlock();
        PlayerShop shop = plugin.getShopManager().getShopAt(block.getLocation());
        if (shop == null) {
            return;
        }

        Player player = event.getPlayer();
        boolean owner = shop.isOwner(player.getUniqueId());
        // The event stays uncancelled here, so a sneaking owner uses the block itself instead of a
        // GUI.
        if (owner && player.isSneaking()) {
            return;
        }

        // The event is cancelled before the permission check, so players without permission still
        // cannot use the shop block in the normal way.
        event.setCancelled(true);

        if (!player.hasPermission("crowneconomy.shop.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return;
        }

        // Owners reach the management GUI even when the shop is closed. The closed check below
        // applies only to other players.
        if (owner) {
            new ShopManageGUI(plugin, player, shop).open();
            return;
        }

        if (!shop.isOpen()) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.shop-closed",
                    Map.of("{shop}", shop.getDisplayName(), "{owner}", shop.getOwnerName())));
            return;
        }

        new ShopViewGUI(plugin, player, shop).open();
    }

    /**
     * With ignoreCancelled, a break that another handler has already cancelled never reaches the
     * unlink step.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        PlayerShop shop = plugin.getShopManager().getShopAt(event.getBlock().getLocation());
        if (shop == null) {
            return;
        }
        Player player = event.getPlayer();
        // Non-owners without the admin permission have the break cancelled and see the owner and
        // shop name in the message.
        if (!shop.isOwner(player.getUniqueId()) && !player.hasPermission("crowneconomy.shop.admin")) {
            event.setCancelled(true);
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.container-protected",
                    Map.of("{owner}", shop.getOwnerName(), "{shop}", shop.getDisplayName())));
            return;
        }
        // An allowed break goes ahead: the event is not cancelled, and the shop is unlinked from
        // its container.
        plugin.getShopManager().unlinkContainer(shop);
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.container-unlinked",
                Map.of("{shop}", shop.getDisplayName())));
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Taking shop blocks out of the explosion's block list spares them while the rest of the
        // blast goes ahead.
        event.blockList().removeIf(block -> plugin.getShopManager().getShopAt(block.getLocation()) != null);
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        event.blockList().removeIf(block -> plugin.getShopManager().getShopAt(block.getLocation()) != null);
    }
}
