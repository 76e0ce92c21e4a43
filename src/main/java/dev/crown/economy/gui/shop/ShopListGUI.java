/*
 * Lists the viewer's own shops in the configured slots without paging, so shops beyond the slot
 * count are neither drawn nor clickable. refresh stores the list it drew, and handleClick resolves
 * a clicked slot against that same list, opening ShopManageGUI for the chosen shop. Each icon
 * shows the shop's item count, revenue, open status and container. The info button carries the
 * shop count and the player's shop limit, and going back leads to ShopBrowseGUI.
 */
package dev.crown.economy.gui.shop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.shop.PlayerShop;
import dev.crown.economy.utils.GuiUtil;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopListGUI extends Menu {

    /**
     * Filled by refresh with the viewer's shops. The slot-to-shop mapping in handleClick depends
     * on this being the list that was drawn.
     */
    private List<PlayerShop> shops = List.of();

    public ShopListGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "shops.mine.title", "&8My Shops", "shops.mine.size", 27);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        shops = plugin.getShopManager().getShops(player.getUniqueId());
        List<Integer> slots = slots("shops.mine.shop-slots", defaultSlots(inventory.getSize(), 1));
        // Stops at whichever runs out first, so with 9 slots and 12 shops only the first 9 appear.
        for (int i = 0; i < slots.size() && i < shops.size(); i++) {
            setItem(slots.get(i), buildShopIcon(shops.get(i)));
        }

        var placeholders = new HashMap<String, String>();
        placeholders.put("{shops}", String.valueOf(shops.size()));
        placeholders.put("{limit}", String.valueOf(plugin.getShopManager().getShopLimit(player)));

        if (shops.isEmpty()) {
            setItem(slot("shops.mine.empty-state-slot", 13),
                    plugin.getConfigManager().createGuiItem("shops.mine.empty-state", placeholders));
        }
        // The info button is placed even when the list is empty, next to the empty-state item.
        setButton("shops.mine.buttons.info", 22, placeholders);
        applyLayout(placeholders);
    }

    /**
     * Back leads to the browse menu, whose my-shops button is what opens this one.
     */
    @Override
    public void onBack() {
        new ShopBrowseGUI(plugin, player).open();
    }

    private ItemStack buildShopIcon(PlayerShop shop) {
        var placeholders = new HashMap<String, String>();
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{items}", String.valueOf(shop.getItemCount()));
        placeholders.put("{revenue}", plugin.getConfigManager().formatPrice(shop.getRevenue()));
        placeholders.put("{status}", shop.isOpen()
                ? label("shops.labels.open", "Open")
                : label("shops.labels.closed", "Closed"));
        placeholders.put("{container}", shop.getContainerDescription(
                label("shops.labels.no-container", "None")));

        Material icon = GuiUtil.parseMaterial(
                plugin.getConfigManager().getGui().getString("shops.mine.shop-item.material", "CHEST"), Material.CHEST);
        return decorate(new ItemStack(icon), "shops.mine.shop-item", placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Only clicks inside this menu's own slots are handled.
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        List<Integer> slots = slots("shops.mine.shop-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            // A slot past the end of the list matches nothing, so clicking an unused slot does
            // nothing.
            if (slots.get(i) == slot && i < shops.size()) {
                new ShopManageGUI(plugin, player, shops.get(i)).open();
                return;
            }
        }
    }
}
