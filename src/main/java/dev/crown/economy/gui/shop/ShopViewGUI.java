/*
 * Shows one player shop's stock as a paged grid of item icons and turns clicks on those icons into
 * buy or sell calls on the plugin's shop manager. refresh reads the shop's items into the items
 * field, fills the configured item slots for the current page and places previous, info and next
 * buttons. handleClick maps a clicked slot back into that same items list using the page field, so
 * a click acts on the list read at the last refresh. Left click buys, right click sells, and shift
 * multiplies the bundle count; each trade then reopens the menu and sends a result message.
 */
package dev.crown.economy.gui.shop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.shop.PlayerShop;
import dev.crown.economy.shop.ShopItem;
import dev.crown.economy.shop.ShopManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopViewGUI extends Menu {
    private final PlayerShop shop;
    /**
     * Zero-based page index; refresh clamps it down when the item count shrinks, and handleClick
     * moves it by one.
     */
    private int page;
    /**
     * Snapshot of the shop's items from the last refresh, read by handleClick to resolve clicked
     * slots; empty until refresh runs.
     */
    private List<ShopItem> items = List.of();

    public ShopViewGUI(CrownEconomy plugin, Player player, PlayerShop shop) {
        super(plugin, player, "shops.view.title", "&8{shop}", "shops.view.size", 54,
                Map.of("{shop}", shop.getDisplayName(), "{owner}", shop.getOwnerName()));
        this.shop = shop;
    }

    public PlayerShop getShop() {
        return shop;
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        items = shop.getItems();
        List<Integer> slots = slots("shops.view.item-slots", defaultSlots(inventory.getSize(), 1));
        // At least 1 so the page division never divides by zero when no item slots are configured.
        int perPage = Math.max(1, slots.size());
        // Example: 45 slots and 100 items give ceil(100 / 45) = 3 pages; an empty shop still gives
        // 1 page, so page 0 stays valid.
        int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / perPage));
        // If items were removed since the last view, drop to the last page that still exists.
        if (page >= totalPages) page = totalPages - 1;

        int start = page * perPage;
        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= items.size()) break;
            setItem(slots.get(i), buildItemIcon(items.get(index)));
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{owner}", shop.getOwnerName());
        placeholders.put("{page}", String.valueOf(page + 1));
        placeholders.put("{pages}", String.valueOf(totalPages));
        placeholders.put("{items}", String.valueOf(items.size()));
        placeholders.put("{balance}", plugin.getConfigManager().formatPrice(plugin.getEconomy().getBalance(player)));
        placeholders.put("{bulk}", String.valueOf(getBulkMultiplier()));

        if (items.isEmpty()) {
            setItem(slot("shops.view.empty-state-slot", 22),
                    plugin.getConfigManager().createGuiItem("shops.view.empty-state", placeholders));
        }

        if (page > 0) setButton("shops.view.buttons.previous", 47, placeholders);
        setButton("shops.view.buttons.info", 49, placeholders);
        // Next appears only when items remain past this page: page 0 with 45 slots and 45 items
        // gives 45 < 45, so no next button.
        if (((page + 1) * perPage) < items.size()) setButton("shops.view.buttons.next", 51, placeholders);
        applyLayout(placeholders);
    }

    @Override
    public void onBack() {
        new ShopBrowseGUI(plugin, player).open();
    }

    private ItemStack buildItemIcon(ShopItem item) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{item}", item.getDisplayName());
        placeholders.put("{amount}", String.valueOf(item.getBundleSize()));
        // A buy price of zero or less means the owner does not sell this item, so a label replaces
        // the price.
        placeholders.put("{buy-price}", item.getBuyPrice() > 0
                ? plugin.getConfigManager().formatPrice(item.getBuyPrice())
                : label("shops.labels.not-for-sale", "Not for sale"));
        placeholders.put("{sell-price}", item.isSellable()
                ? plugin.getConfigManager().formatPrice(item.getSellPrice())
                : label("shops.labels.not-buying", "Not buying"));
        placeholders.put("{stock}", item.isUnlimited()
                ? label("shops.labels.unlimited", "Unlimited")
                : String.valueOf(item.getStock()));
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{owner}", shop.getOwnerName());
        placeholders.put("{bulk}", String.valueOf(getBulkMultiplier()));
        return decorate(item.getItem(), "shops.view.item", placeholders);
    }

    /**
     * Shift-click bundle count, read from config with a default of 8 and a floor of 2, so a
     * configured 0 or 1 still yields 2.
     */
    private int getBulkMultiplier() {
        return Math.max(2, plugin.getConfigManager().getConfig().getInt("player-shops.bulk-multiplier", 8));
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled before any check so no click, including ignored ones, can move items in or out
        // of the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or past the menu size belong to the player's own inventory, and negative
        // raw slots are clicks outside the window; both are ignored.
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        if (slot == slot("shops.view.buttons.previous.slot", 47) && page > 0) {
            page--;
            reopen();
            return;
        }

        if (slot == slot("shops.view.buttons.next.slot", 51)) {
            List<Integer> configured = slots("shops.view.item-slots", defaultSlots(inventory.getSize(), 1));
            // Same test as the next-button visibility in refresh, repeated here so a click on that
            // slot while no next button is shown does nothing.
            if (((page + 1) * Math.max(1, configured.size())) < items.size()) {
                page++;
                reopen();
            }
            return;
        }

        if (slot == slot("shops.view.buttons.info.slot", 49)) {
            reopen();
            return;
        }

        List<Integer> slots = slots("shops.view.item-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) != slot) continue;
            // Example: page 2 with 45 slots and the fourth slot (i = 3) gives index 93 in the
            // items list.
            int index = (page * slots.size()) + i;
            if (index >= items.size()) return;
            ShopItem item = items.get(index);
            // Shift-click trades getBulkMultiplier bundles at once, otherwise a single bundle.
            int bundles = event.isShiftClick() ? getBulkMultiplier() : 1;
            if (event.isRightClick()) {
                handleSell(item, bundles);
            } else if (event.isLeftClick()) {
                handleBuy(item, bundles);
            }
            // Reopened whether or not the trade went through.
            reopen();
            return;
        }
    }

    /**
     * Runs the purchase through the shop manager and turns its result into a chat message; the
     * {amount} and {price} shown are computed here from the bundle count, e.g. 8 bundles of 4 at a
     * buy price of 10 show 32 items for 10 × 8 = 80.
     */
    private void handleBuy(ShopItem item, int bundles) {
        ShopManager.BuyResult result = plugin.getShopManager().buy(player, shop, item, bundles);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{item}", item.getDisplayName());
        placeholders.put("{amount}", String.valueOf(bundles * item.getBundleSize()));
        placeholders.put("{price}", plugin.getConfigManager().formatPrice(item.getBuyPrice() * bundles));
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{owner}", shop.getOwnerName());
        switch (result) {
            case SUCCESS -> message("player-shops.buy-success", placeholders);
            case DISABLED -> message("player-shops.disabled");
            case SHOP_CLOSED -> message("player-shops.shop-closed", placeholders);
            case OWN_SHOP -> message("player-shops.own-shop");
            case NOT_FOR_SALE -> message("player-shops.not-for-sale", placeholders);
            case OUT_OF_STOCK -> message("player-shops.out-of-stock", placeholders);
            case NOT_ENOUGH_MONEY -> message("player-shops.not-enough-money", placeholders);
            case INVENTORY_FULL -> message("player-shops.inventory-full");
            case ECONOMY_UNAVAILABLE -> message("player-shops.economy-unavailable");
            // Results not listed above send no message.
            default -> {
            }
        }
    }

    /**
     * Mirror of handleBuy for selling to the shop, using the per-bundle sell price times the
     * bundle count for {price}.
     */
    private void handleSell(ShopItem item, int bundles) {
        ShopManager.SellResult result = plugin.getShopManager().sell(player, shop, item, bundles);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{item}", item.getDisplayName());
        placeholders.put("{amount}", String.valueOf(bundles * item.getBundleSize()));
        placeholders.put("{price}", plugin.getConfigManager().formatPrice(item.getSellPrice() * bundles));
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{owner}", shop.getOwnerName());
        switch (result) {
            case SUCCESS -> message("player-shops.sell-success", placeholders);
            case DISABLED -> message("player-shops.disabled");
            case SHOP_CLOSED -> message("player-shops.shop-closed", placeholders);
            case OWN_SHOP -> message("player-shops.own-shop");
            case NOT_BUYING -> message("player-shops.not-buying", placeholders);
            case NOT_ENOUGH_ITEMS -> message("player-shops.not-enough-items", placeholders);
            case SHOP_FULL -> message("player-shops.shop-full", placeholders);
            case OWNER_BROKE -> message("player-shops.owner-broke", placeholders);
            case ECONOMY_UNAVAILABLE -> message("player-shops.economy-unavailable");
            default -> {
            }
        }
    }
}
