/*
 * Edits a single shop through a paged grid of its items plus buttons to add an item, open or close
 * the shop, restock it and unlink its container. A click on an item branches on the click type: it
 * can change a price, move stock between the player and the item, toggle auto-restock or remove
 * the entry. Adding an item and changing a price run through chained text prompts, and each prompt
 * callback ends by calling open. Changes made directly on the shop or its items are followed by
 * markDirty, while restock, stock moves and unlinking go through the shop manager.
 */
package dev.crown.economy.gui.shop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.shop.PlayerShop;
import dev.crown.economy.shop.ShopItem;
import dev.crown.economy.utils.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ShopManageGUI extends Menu {

    /**
     * Fixed for the menu's lifetime. The title's {shop} is filled from the display name once, at
     * construction, while refresh reads the name again each time.
     */
    private final PlayerShop shop;
    private int page;
    /**
     * Reloaded from shop.getItems() on each refresh. handleClick resolves item slots against this
     * reference, so a click acts on the entry that was drawn.
     */
    private List<ShopItem> items = List.of();

    public ShopManageGUI(CrownEconomy plugin, Player player, PlayerShop shop) {
        super(plugin, player, "shops.manage.title", "&8Manage: {shop}", "shops.manage.size", 54,
                Map.of("{shop}", shop.getDisplayName()));
        this.shop = shop;
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        items = shop.getItems();
        List<Integer> slots = slots("shops.manage.item-slots", defaultSlots(inventory.getSize(), 1));
        int perPage = Math.max(1, slots.size());
        // Paging works as in the browse menu: 30 items over 28 slots gives 2 pages, and page index
        // 1 shows items 28 and 29.
        int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / perPage));
        // A drop click removes an entry and then calls reopen, which can empty the last page; this
        // pulls the page back into range.
        if (page >= totalPages) {
            page = totalPages - 1;
        }
        int start = page * perPage;

        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= items.size()) break;
            setItem(slots.get(i), buildItemIcon(items.get(index)));
        }

        var placeholders = new HashMap<String, String>();
        placeholders.put("{shop}", shop.getDisplayName());
        placeholders.put("{items}", String.valueOf(items.size()));
        placeholders.put("{max-items}", String.valueOf(plugin.getShopManager().getMaxItemsPerShop()));
        placeholders.put("{revenue}", plugin.getConfigManager().formatPrice(shop.getRevenue()));
        placeholders.put("{page}", String.valueOf(page + 1));
        placeholders.put("{pages}", String.valueOf(totalPages));
        placeholders.put("{status}", shop.isOpen() ? label("shops.labels.open", "Open") : label("shops.labels.closed", "Closed"));
        placeholders.put("{container}", shop.getContainerDescription(label("shops.labels.no-container", "None")));

        if (items.isEmpty()) {
            setItem(slot("shops.manage.empty-state-slot", 22),
                    plugin.getConfigManager().createGuiItem("shops.manage.empty-state", placeholders));
        }
        // Button slots default to 46 through 52, and handleClick reads back the same defaults.
        if (page > 0) {
            setButton("shops.manage.buttons.previous", 46, placeholders);
        }
        setButton("shops.manage.buttons.add-item", 48, placeholders);
        setButton("shops.manage.buttons.toggle-open", 49, placeholders);
        setButton("shops.manage.buttons.restock", 50, placeholders);
        setButton("shops.manage.buttons.container", 51, placeholders);
        if ((page + 1) * perPage < items.size()) {
            setButton("shops.manage.buttons.next", 52, placeholders);
        }
        applyLayout(placeholders);
    }

    @Override
    public void onBack() {
        new ShopListGUI(plugin, player).open();
    }

    private ItemStack buildItemIcon(ShopItem item) {
        var placeholders = new HashMap<String, String>();
        placeholders.put("{item}", item.getDisplayName());
        placeholders.put("{amount}", String.valueOf(item.getBundleSize()));
        // A buy price of 0 shows as not for sale. Blank, cancel or negative answers to the price
        // prompt all become 0.
        placeholders.put("{buy-price}", item.getBuyPrice() > 0
                ? plugin.getConfigManager().formatPrice(item.getBuyPrice())
                : label("shops.labels.not-for-sale", "Not for sale"));
        // The sell side tests isSellable rather than the price, unlike the buy side.
        placeholders.put("{sell-price}", item.isSellable()
                ? plugin.getConfigManager().formatPrice(item.getSellPrice())
                : label("shops.labels.not-buying", "Not buying"));
        placeholders.put("{stock}", item.isUnlimited()
                ? label("shops.labels.unlimited", "Unlimited")
                : String.valueOf(item.getStock()));
        placeholders.put("{restock}", item.isAutoRestock()
                ? label("shops.labels.enabled", "Enabled")
                : label("shops.labels.disabled", "Disabled"));

        // The icon starts from the entry's own item rather than from a configured material.
        return decorate(item.getItem(), "shops.manage.item", placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        // At page 0 a click on the previous slot is not consumed and continues to the checks
        // below.
        if (slot == slot("shops.manage.buttons.previous.slot", 46) && page > 0) {
            page--;
            reopen();
            return;
        }
        if (slot == slot("shops.manage.buttons.next.slot", 52)) {
            List<Integer> slots = slots("shops.manage.item-slots", defaultSlots(inventory.getSize(), 1));
            if ((page + 1) * Math.max(1, slots.size()) < items.size()) {
                page++;
                reopen();
            }
            return;
        }

        if (slot == slot("shops.manage.buttons.add-item.slot", 48)) {
            promptAddItem();
            return;
        }
        if (slot == slot("shops.manage.buttons.toggle-open.slot", 49)) {
            // The message key is chosen from the new state, so the flip has to happen before the
            // message.
            shop.setOpen(!shop.isOpen());
            plugin.getShopManager().markDirty();
            message(shop.isOpen() ? "player-shops.shop-opened" : "player-shops.shop-closed-owner",
                    Map.of("{shop}", shop.getDisplayName()));
            reopen();
            return;
        }
        if (slot == slot("shops.manage.buttons.restock.slot", 50)) {
            int moved = plugin.getShopManager().restockShop(shop);
            message("player-shops.restocked", Map.of("{amount}", String.valueOf(moved), "{shop}", shop.getDisplayName()));
            reopen();
            return;
        }
        if (slot == slot("shops.manage.buttons.container.slot", 51)) {
            // With no container linked, the button only sends a hint; linking is not done from
            // this menu.
            if (shop.hasContainer()) {
                plugin.getShopManager().unlinkContainer(shop);
                message("player-shops.container-unlinked", Map.of("{shop}", shop.getDisplayName()));
            } else {
                message("player-shops.container-hint");
            }
            reopen();
            return;
        }

        List<Integer> slots = slots("shops.manage.item-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) != slot) continue;
            // With 28 slots, the third item slot on page index 1 maps to index 30. A slot past the
            // end of the list is ignored.
            int index = page * slots.size() + i;
            if (index >= items.size()) return;
            handleItemClick(items.get(index), event.getClick());
            return;
        }
    }

    private void handleItemClick(ShopItem item, ClickType click) {
        // Left and right set the buy and sell price, shift-left and shift-right move stock in and
        // out, middle toggles auto-restock, and drop removes the entry. Every other click type
        // does nothing.
        switch (click) {
            case LEFT -> promptPrice(item, true);
            case RIGHT -> promptPrice(item, false);
            case SHIFT_LEFT -> {
                // The amount reported is whatever the manager says moved, which may be 0.
                int moved = plugin.getShopManager().depositStockFromInventory(player, shop, item);
                message("player-shops.stock-deposited",
                        Map.of("{amount}", String.valueOf(moved), "{item}", item.getDisplayName()));
                reopen();
            }
            case SHIFT_RIGHT -> {
                int moved = plugin.getShopManager().withdrawStockToInventory(player, item);
                message("player-shops.stock-withdrawn",
                        Map.of("{amount}", String.valueOf(moved), "{item}", item.getDisplayName()));
                reopen();
            }
            case MIDDLE -> {
                // Flipped first so that the message and markDirty see the new state.
                item.setAutoRestock(!item.isAutoRestock());
                plugin.getShopManager().markDirty();
                message("player-shops.restock-toggled",
                        Map.of("{item}", item.getDisplayName(),
                                "{status}", item.isAutoRestock()
                                        ? label("shops.labels.enabled", "Enabled")
                                        : label("shops.labels.disabled", "Disabled")));
                reopen();
            }
            // Stock is withdrawn to the player before the item entry is removed. Stock that does not
            // fit stays, and so does the entry. The moved amount is not reported.
            case DROP, CONTROL_DROP -> {
                plugin.getShopManager().withdrawStockToInventory(player, item);
                if (item.getStock() > 0) {
                    message("player-shops.inventory-full");
                    reopen();
                    return;
                }
                shop.removeItem(item.getId());
                plugin.getShopManager().markDirty();
                message("player-shops.item-removed", Map.of("{item}", item.getDisplayName()));
                reopen();
            }
            default -> {
            }
        }
    }

    private void promptAddItem() {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand stops here, before any prompt starts.
        if (hand.getType().isAir()) {
            message("player-shops.no-item-hand");
            return;
        }
        // Cloned now so the later price answers work with the hand as it was when the button was
        // clicked, including its amount.
        ItemStack template = hand.clone();
        plugin.getSearchInputManager().promptText(player,
                plugin.getConfigManager().getMessage("player-shops.buy-price-prompt"),
                buyInput -> {
                    // Blank input or "cancel" gives 0 here rather than aborting. Unparseable input
                    // gives -1, which applyAddItem refuses.
                    double buyPrice = parsePrice(buyInput);
                    // The sell prompt starts only after the buy answer arrives, and both parsed
                    // prices then go to applyAddItem together.
                    plugin.getSearchInputManager().promptText(player,
                            plugin.getConfigManager().getMessage("player-shops.sell-price-prompt"),
                            sellInput -> {
                                double sellPrice = parsePrice(sellInput);
                                applyAddItem(template, buyPrice, sellPrice);
                            });
                });
    }

    private void applyAddItem(ItemStack template, double buyPrice, double sellPrice) {
        // Prices are checked only after both prompts, so an unparseable buy price is reported only
        // once a sell price has also been given.
        if (buyPrice < 0 || sellPrice < 0) {
            message("player-shops.invalid-price");
            open();
            return;
        }
        // addItem decides the outcome, and items leave the player's inventory only on SUCCESS.
        var result = plugin.getShopManager().addItem(shop, template, buyPrice, sellPrice);
        var placeholders = Map.of(
                "{item}", MessageUtil.getItemName(template),
                "{buy-price}", plugin.getConfigManager().formatPrice(buyPrice),
                "{sell-price}", plugin.getConfigManager().formatPrice(sellPrice),
                "{max}", String.valueOf(plugin.getShopManager().getMaxItemsPerShop())
        );
        switch (result) {
            case SUCCESS -> {
                // removeItem returns what it could not remove. The sum of those amounts is what
                // the player no longer held when the answer came.
                var notRemoved = player.getInventory().removeItem(template.clone());
                int missing = notRemoved.values().stream().mapToInt(ItemStack::getAmount).sum();
                var added = shop.findSimilar(template);
                if (added != null) {
                    // Only what was actually taken becomes stock: a 64-item template with 40 still
                    // held gives missing 24 and adds 40. Nothing is added when findSimilar returns
                    // null.
                    added.addStock(template.getAmount() - missing);
                }
                plugin.getShopManager().markDirty();
                message("player-shops.item-added", placeholders);
            }
            case NO_ITEM -> message("player-shops.no-item-hand");
            case ITEM_LIMIT_REACHED -> message("player-shops.item-limit", placeholders);
            case BLACKLISTED -> message("player-shops.item-blacklisted");
            case INVALID_PRICE -> message("player-shops.invalid-price");
            case DUPLICATE -> message("player-shops.item-duplicate", placeholders);
            default -> {
            }
        }
        // Every outcome, failures included, ends by opening the menu again.
        open();
    }

    private void promptPrice(ShopItem item, boolean buyPrice) {
        plugin.getSearchInputManager().promptText(player,
                plugin.getConfigManager().getMessage(buyPrice
                        ? "player-shops.buy-price-prompt"
                        : "player-shops.sell-price-prompt"),
                input -> {
                    double price = parsePrice(input);
                    // Only unparseable, NaN or infinite input reaches here, because parsePrice
                    // clamps other parsed values to 0.
                    if (price < 0) {
                        message("player-shops.invalid-price");
                        open();
                        return;
                    }
                    // A blank or "cancel" answer arrives here as 0 and sets that price to 0. For
                    // the buy price the item then shows as not for sale.
                    if (buyPrice) {
                        item.setBuyPrice(price);
                    } else {
                        item.setSellPrice(price);
                    }
                    plugin.getShopManager().markDirty();
                    message("player-shops.price-updated",
                            Map.of("{item}", item.getDisplayName(),
                                    "{price}", plugin.getConfigManager().formatPrice(price),
                                    "{type}", buyPrice ? label("shops.labels.buy", "Buy") : label("shops.labels.sell", "Sell")));
                    open();
                });
    }

    /**
     * Blank, null or "cancel" gives 0. Commas are stripped, so "1,250.5" gives 1250.5. Negative
     * numbers clamp to 0, and anything non-numeric, NaN or infinite gives -1.
     */
    private double parsePrice(String input) {
        if (input == null || input.isBlank() || input.equalsIgnoreCase("cancel")) return 0;
        try {
            double price = Double.parseDouble(input.replace(",", "").trim());
            // Double.parseDouble also accepts exponent forms, so "1e3" gives 1000, while "1e400"
            // overflows to infinity and gives -1.
            return Double.isFinite(price) ? Math.max(0, price) : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
