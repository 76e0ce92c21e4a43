/*
 * Shows one shop section as a chest menu listing only the items the viewing player may access, and
 * turns clicks into buys, sells, a sell-all, page turns or opening a single-item view. refresh
 * fills the items field and sets fixedSlots, and handleClick and resolveItem read both fields, so
 * a click maps onto the icons laid out by the latest refresh. When any listed item has its own
 * slot the menu runs in fixed mode with no paging; otherwise items flow across the configured slot
 * list page by page. Each handled action ends by reopening the menu so the view is rebuilt.
 */
package dev.crown.economy.gui.servershop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.servershop.ServerShopItem;
import dev.crown.economy.servershop.ShopSection;
import dev.crown.economy.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ServerShopSectionGUI extends Menu {

    private final ShopSection section;
    /**
     * Zero-based page index; players see it as page + 1.
     */
    private int page;
    /**
     * True when at least one accessible item has a slot of 0 or more; then only such items are
     * drawn, items with a negative slot are not shown, and the page buttons are neither drawn nor
     * honored.
     */
    private boolean fixedSlots;
    /**
     * Starts empty so resolveItem matches nothing before the first refresh.
     */
    private List<ServerShopItem> items = List.of();

    public ServerShopSectionGUI(CrownEconomy plugin, Player player, ShopSection section) {
        // The section name goes through MessageUtil.strip before it fills {section} in the title,
        // with fallbacks "&8{section}" and a size of 54.
        super(plugin, player, "server-shop.section.title", "&8{section}", "server-shop.section.size", 54,
                Map.of("{section}", MessageUtil.strip(section.getDisplayName())));
        this.section = section;
    }

    public ShopSection getSection() {
        return section;
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        // Filtering on hasAccess first means page counts and slot mapping count only the items
        // this player can see.
        items = new ArrayList<>();
        for (ServerShopItem item : section.getItems()) {
            if (item.hasAccess(player)) {
                items.add(item);
            }
        }
        List<Integer> slots = slots("server-shop.section.item-slots", defaultSlots(inventory.getSize(), 1));
        // The floor of 1 keeps the division below nonzero when the slot list is empty.
        int perPage = Math.max(1, slots.size());
        // Example: 30 items over 28 slots gives ceil(30 / 28) = 2 pages; an empty list still
        // yields 1 page.
        int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / perPage));
        // Clamps a stale page when items vanished or access was lost since the last render, e.g.
        // page 2 with 2 pages becomes page 1.
        if (page >= totalPages) {
            page = totalPages - 1;
        }
        fixedSlots = items.stream().anyMatch(item -> item.getSlot() >= 0);
        if (!fixedSlots) {
            // Example: on page 1 with 28 slots, start is 28, so the first two slots get items 28
            // and 29 of 30 and the loop then breaks.
            int start = page * perPage;
            for (int i = 0; i < slots.size(); i++) {
                int index = start + i;
                if (index >= items.size()) {
                    break;
                }
                setItem(slots.get(i), buildItemIcon(items.get(index)));
            }
        } else {
            for (ServerShopItem item : items) {
                if (item.getSlot() >= 0) {
                    setItem(item.getSlot(), buildItemIcon(item));
                }
            }
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{player}", player.getName());
        placeholders.put("{section}", section.getDisplayName());
        placeholders.put("{page}", String.valueOf(page + 1));
        placeholders.put("{pages}", String.valueOf(totalPages));
        placeholders.put("{items}", String.valueOf(items.size()));
        placeholders.put("{balance}", plugin.getEconomy().format(plugin.getEconomy().getBalance(player)));
        placeholders.put("{balance-short}", MessageUtil.formatCompact(plugin.getEconomy().getBalance(player)));
        placeholders.put("{multiplier}", MessageUtil.formatCompact(plugin.getServerShopManager().getSellMultiplier(player)));
        if (!fixedSlots && page > 0) {
            setButton("server-shop.section.buttons.previous", 47, placeholders);
        }
        setButton("server-shop.section.buttons.balance", 49, placeholders);
        if (plugin.getServerShopManager().isSellAllEnabled()) {
            setButton("server-shop.section.buttons.sell-all", 50, placeholders);
        }
        // Next appears only while items remain past this page: page 0 with 28 per page and 30
        // items gives 28 < 30, while page 1 gives 56, which is not below 30.
        if (!fixedSlots && (page + 1) * perPage < items.size()) {
            setButton("server-shop.section.buttons.next", 51, placeholders);
        }
        applyLayout(placeholders);
    }

    /**
     * The icon is a stack of the item's bundle size; prices shown are for one bundle, and {owned}
     * counts matching items already in the player's inventory.
     */
    private ItemStack buildItemIcon(ServerShopItem item) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{item}", item.getDisplayName());
        placeholders.put("{amount}", String.valueOf(item.getAmount()));
        placeholders.put("{buy-price}", item.isBuyable() ? plugin.getEconomy().format(item.getBuyPrice())
                : label("server-shop.labels.not-for-sale", "&cNo"));
        placeholders.put("{sell-price}", item.isSellable()
                ? plugin.getEconomy().format(plugin.getServerShopManager().getSellPrice(player, item, 1))
                : label("server-shop.labels.not-buying", "&cNo"));
        placeholders.put("{owned}", String.valueOf(plugin.getServerShopManager().countMatching(player.getInventory(), item)));
        return decorate(item.createStack(item.getAmount()), "server-shop.section.item", placeholders);
    }

    @Override
    public void onBack() {
        new ServerShopMainGUI(plugin, player).open();
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelling every click keeps items from being taken out of or placed into the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or beyond the menu size belong to the player's own inventory and are
        // ignored.
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        if (handleBack(slot)) {
            return;
        }
        // Page buttons only act in paged mode, matching when refresh draws them.
        if (!fixedSlots && slot == slot("server-shop.section.buttons.previous.slot", 47) && page > 0) {
            page--;
            plugin.getConfigManager().playSound(player, "click");
            reopen();
            return;
        }
        if (!fixedSlots && slot == slot("server-shop.section.buttons.next.slot", 51)) {
            // Per-page count is worked out the same way as in refresh so this check agrees with
            // whether the next button was drawn.
            List<Integer> configured = slots("server-shop.section.item-slots", defaultSlots(inventory.getSize(), 1));
            if ((page + 1) * Math.max(1, configured.size()) < items.size()) {
                page++;
                plugin.getConfigManager().playSound(player, "click");
                reopen();
            }
            return;
        }
        // The sell-all enabled flag is checked again at click time, not just when the button was
        // drawn.
        if (slot == slot("server-shop.section.buttons.sell-all.slot", 50) && plugin.getServerShopManager().isSellAllEnabled()) {
            new ServerShopSellAllHandler(plugin, player).sellEverything(section);
            reopen();
            return;
        }
        if (slot == slot("server-shop.section.buttons.balance.slot", 49)) {
            plugin.getConfigManager().playSound(player, "click");
            reopen();
            return;
        }

        ServerShopItem clicked = resolveItem(slot);
        if (clicked == null) {
            return;
        }

        ClickType click = event.getClick();
        // Middle and drop clicks open the single-item view instead of trading.
        if (click == ClickType.MIDDLE || click == ClickType.DROP) {
            plugin.getConfigManager().playSound(player, "click");
            new ServerShopItemGUI(plugin, player, section, clicked).open();
            return;
        }

        ServerShopTransactions transactions = new ServerShopTransactions(plugin, player, section);
        if (click == ClickType.SHIFT_LEFT) {
            // Buys as many bundles as fit one stack: max stack 64 and amount 16 gives 4 bundles;
            // an amount above the stack size gives 0, raised to 1.
            transactions.buy(clicked, Math.max(1, clicked.getMaterial().getMaxStackSize() / clicked.getAmount()));
        } else if (click == ClickType.LEFT) {
            transactions.buy(clicked, 1);
        } else if (click == ClickType.SHIFT_RIGHT) {
            int owned = plugin.getServerShopManager().countMatching(player.getInventory(), clicked);
            // Sells every whole bundle held: 70 owned with amount 16 gives 4; holding less than
            // one bundle still asks to sell 1, and the sell call reports the outcome.
            transactions.sell(clicked, Math.max(1, owned / clicked.getAmount()));
        } else if (click == ClickType.RIGHT) {
            transactions.sell(clicked, 1);
        }
        // Other click types make no trade but still reopen the menu.
        reopen();
    }

    /**
     * In paged mode every item has a negative slot, so the first loop can only match in fixed
     * mode; after that, fixed mode stops, and paged mode maps the slot's position in the
     * configured list onto the current page.
     */
    private ServerShopItem resolveItem(int slot) {
        for (ServerShopItem item : items) {
            if (item.getSlot() == slot) {
                return item;
            }
        }
        if (fixedSlots) {
            return null;
        }
        List<Integer> slots = slots("server-shop.section.item-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) == slot) {
                // Example: page 1, 28 slots, position 3 gives index 31; an index past the list end
                // returns null, so empty slots do nothing.
                int index = page * slots.size() + i;
                return index < items.size() ? items.get(index) : null;
            }
        }
        return null;
    }
}
