/*
 * Shows a paged grid of the shops the shop manager reports as browsable, one icon per shop, with
 * previous, my-shops and next buttons. refresh reloads the shop list, clamps the current page and
 * fills the configured slots. handleClick maps a clicked slot back to a shop using that same list
 * and page, so both methods must size the slot list the same way. Clicking a shop opens
 * ShopViewGUI for it, and the my-shops button moves to ShopListGUI.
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

public class ShopBrowseGUI extends Menu {

    /**
     * Zero-based page index. Only the page buttons change it, and refresh clamps it.
     */
    private int page;
    /**
     * Snapshot taken in refresh. handleClick indexes into it, so a click resolves against the
     * shops that were drawn, not the manager's current list.
     */
    private List<PlayerShop> shops = List.of();

    public ShopBrowseGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "shops.browse.title", "&8Player Shops", "shops.browse.size", 54);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        shops = plugin.getShopManager().getBrowsableShops();
        List<Integer> slots = slots("shops.browse.shop-slots", defaultSlots(inventory.getSize(), 1));
        // With no slots configured, the floor of one keeps the page count finite, and the fill
        // loop then draws nothing.
        int perPage = Math.max(1, slots.size());
        // With 45 slots and 100 shops this gives ceil(100/45) = 3 pages. With no shops it is still
        // 1, so page 0 stays valid.
        int totalPages = Math.max(1, (int) Math.ceil((double) shops.size() / perPage));
        // If shops disappear while a later page is open, for example 3 pages shrinking to 2 while
        // on page index 2, the page moves to the last remaining one.
        if (page >= totalPages) {
            page = totalPages - 1;
        }
        int start = page * perPage;

        // On the last page the loop stops early. Page index 2 of the 100-shop example starts at
        // index 90 and fills 10 slots.
        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= shops.size()) break;
            setItem(slots.get(i), buildShopIcon(shops.get(index)));
        }

        var placeholders = new HashMap<String, String>();
        placeholders.put("{page}", String.valueOf(page + 1));
        placeholders.put("{pages}", String.valueOf(totalPages));
        placeholders.put("{shops}", String.valueOf(shops.size()));
        // Counts only the viewer's own shops, while {shops} counts every browsable one.
        placeholders.put("{my-shops}", String.valueOf(plugin.getShopManager().getShops(player.getUniqueId()).size()));

        if (shops.isEmpty()) {
            setItem(slot("shops.browse.empty-state-slot", 22),
                    plugin.getConfigManager().createGuiItem("shops.browse.empty-state", placeholders));
        }
        if (page > 0) {
            setButton("shops.browse.buttons.previous", 47, placeholders);
        }
        setButton("shops.browse.buttons.my-shops", 49, placeholders);
        // Next appears only when a later page has shops. On page index 1 of the example, 90 < 100
        // shows it; on page index 2, 135 < 100 fails.
        if ((page + 1) * perPage < shops.size()) {
            setButton("shops.browse.buttons.next", 51, placeholders);
        }
        applyLayout(placeholders);
    }

    private ItemStack buildShopIcon(PlayerShop shop) {
        var placeholders = new HashMap<String, String>();
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{owner}", shop.getOwnerName());
        placeholders.put("{items}", String.valueOf(shop.getItemCount()));
        placeholders.put("{type}", shop.hasContainer()
                ? label("shops.labels.chest-shop", "Chest Shop")
                : label("shops.labels.gui-shop", "GUI Shop"));

        Material icon = GuiUtil.parseMaterial(
                plugin.getConfigManager().getGui().getString("shops.browse.shop-item.material", "CHEST"), Material.CHEST);
        ItemStack base = new ItemStack(icon);
        boolean useFirstItem = plugin.getConfigManager().getGui().getBoolean("shops.browse.shop-item.use-first-item", true);
        if (useFirstItem && !shop.getItems().isEmpty()) {
            base = new ItemStack(shop.getItems().get(0).getTemplate().getType());
        }
        return decorate(base, "shops.browse.shop-item", placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled up front, so no item moves in or out of the menu whichever branch follows.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's own inventory, and
        // clicks outside the window give a negative slot. Both are ignored.
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        // The default slots match those used when the buttons are drawn in refresh. At page 0 a
        // click here is not consumed and falls through to the shop-slot lookup below.
        if (slot == slot("shops.browse.buttons.previous.slot", 47) && page > 0) {
            page--;
            reopen();
            return;
        }
        if (slot == slot("shops.browse.buttons.next.slot", 51)) {
            List<Integer> slots = slots("shops.browse.shop-slots", defaultSlots(inventory.getSize(), 1));
            // Same test that decides whether the next button is drawn, so a click on the empty
            // next slot changes nothing.
            if ((page + 1) * Math.max(1, slots.size()) < shops.size()) {
                page++;
                reopen();
            }
            return;
        }
        if (slot == slot("shops.browse.buttons.my-shops.slot", 49)) {
            new ShopListGUI(plugin, player).open();
            return;
        }

        List<Integer> slots = slots("shops.browse.shop-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) == slot) {
                // Uses slots.size() where refresh used perPage. The two agree whenever any slots
                // are configured.
                int index = page * slots.size() + i;
                if (index < shops.size()) {
                    new ShopViewGUI(plugin, player, shops.get(index)).open();
                }
                return;
            }
        }
    }
}
