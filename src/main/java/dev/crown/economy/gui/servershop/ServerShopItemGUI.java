/*
 * Quantity screen for one server shop item: the player adjusts a unit count with add and remove
 * buttons, then buys or sells that many units through ServerShopTransactions. units starts at 1
 * and lives as long as this menu; each change calls reopen, whose refresh rebuilds the preview,
 * price placeholders and buttons from the current count. The i-th add or remove button pairs the
 * i-th quantity option from the shop manager with the i-th configured slot, and handleClick uses
 * the same pairing to find the clicked step. Back returns to the item's section menu.
 */
package dev.crown.economy.gui.servershop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.servershop.ServerShopItem;
import dev.crown.economy.servershop.ShopSection;
import dev.crown.economy.utils.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class ServerShopItemGUI extends Menu {

    /**
     * Used only when the config lists no slots: the add row sits in slots 11 to 15 and the remove
     * row in 29 to 33 of the default 45-slot layout.
     */
    private static final List<Integer> DEFAULT_ADD_SLOTS = List.of(11, 12, 13, 14, 15);
    private static final List<Integer> DEFAULT_REMOVE_SLOTS = List.of(29, 30, 31, 32, 33);

    private final ShopSection section;
    private final ServerShopItem item;
    /**
     * Count of bundles, each holding item.getAmount() items; handleClick keeps it between 1 and
     * 2304.
     */
    private int units = 1;

    public ServerShopItemGUI(CrownEconomy plugin, Player player, ShopSection section, ServerShopItem item) {
        // The title gets names with MessageUtil.strip applied, while the body placeholders from
        // buildPlaceholders use the display names unchanged; the constructor parameters are used
        // because the fields are not yet set.
        super(plugin, player, "server-shop.quantity.title", "&8{item}", "server-shop.quantity.size", 45,
                Map.of(
                        "{item}", MessageUtil.strip(item.getDisplayName()),
                        "{section}", MessageUtil.strip(section.getDisplayName())
                ));
        this.section = section;
        this.item = item;
    }

    @Override
    public void refresh() {
        rebuildIfResized();

        Map<String, String> placeholders = buildPlaceholders();

        // The preview's stack size is units times the bundle amount, capped at the material's max
        // stack, e.g. amount 16 and 5 units gives 80, shown as 64 for a material that stacks to
        // 64; the placeholders still report the full 80.
        setItem(slot("server-shop.quantity.item-slot", 22),
                decorate(item.createStack(Math.min(item.getMaterial().getMaxStackSize(), units * item.getAmount())),
                        "server-shop.quantity.item", placeholders));

        List<Integer> options = plugin.getServerShopManager().getQuantityOptions();
        List<Integer> addSlots = slots("server-shop.quantity.add-slots", DEFAULT_ADD_SLOTS);
        List<Integer> removeSlots = slots("server-shop.quantity.remove-slots", DEFAULT_REMOVE_SLOTS);

        // The loop stops at the shorter of options and slots, so extra options get no button.
        for (int i = 0; i < options.size() && i < addSlots.size(); i++) {
            Map<String, String> optionPlaceholders = new HashMap<>(placeholders);
            optionPlaceholders.put("{step}", String.valueOf(options.get(i)));
            setItem(addSlots.get(i),
                    plugin.getConfigManager().createGuiItem("server-shop.quantity.add-item", optionPlaceholders, player));
        }

        for (int i = 0; i < options.size() && i < removeSlots.size(); i++) {
            Map<String, String> optionPlaceholders = new HashMap<>(placeholders);
            optionPlaceholders.put("{step}", String.valueOf(options.get(i)));
            setItem(removeSlots.get(i),
                    plugin.getConfigManager().createGuiItem("server-shop.quantity.remove-item", optionPlaceholders, player));
        }

        // Buy and sell buttons are drawn only when the item allows them, and handleClick checks
        // the same flags, so their slots do nothing otherwise.
        if (item.isBuyable()) {
            setButton("server-shop.quantity.buttons.buy", 38, placeholders);
        }
        if (item.isSellable()) {
            setButton("server-shop.quantity.buttons.sell", 42, placeholders);
        }

        setButton("server-shop.quantity.buttons.balance", 40, placeholders);
        // Layout comes last so the filler fills only the slots left empty above.
        applyLayout(placeholders);
    }

    /**
     * Rebuilt on every refresh so prices follow the current units and the balance and owned count
     * are current. {amount} is units times the bundle amount, e.g. 3 units of 16 gives 48; an item
     * that cannot be bought or sold shows the configured label instead of a price.
     */
    private Map<String, String> buildPlaceholders() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{player}", player.getName());
        placeholders.put("{item}", item.getDisplayName());
        placeholders.put("{section}", section.getDisplayName());
        placeholders.put("{units}", String.valueOf(units));
        placeholders.put("{amount}", String.valueOf(units * item.getAmount()));
        placeholders.put("{buy-price}", item.isBuyable()
                ? plugin.getEconomy().format(plugin.getServerShopManager().getBuyPrice(item, units))
                : label("server-shop.labels.not-for-sale", "&cNo"));
        placeholders.put("{sell-price}", item.isSellable()
                ? plugin.getEconomy().format(plugin.getServerShopManager().getSellPrice(player, item, units))
                : label("server-shop.labels.not-buying", "&cNo"));
        placeholders.put("{balance}", plugin.getEconomy().format(plugin.getEconomy().getBalance(player)));
        placeholders.put("{balance-short}", MessageUtil.formatCompact(plugin.getEconomy().getBalance(player)));
        placeholders.put("{owned}", String.valueOf(plugin.getServerShopManager().countMatching(player.getInventory(), item)));
        return placeholders;
    }

    @Override
    public void onBack() {
        new ServerShopSectionGUI(plugin, player, section).open();
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled first so nothing moves even when the click matches no button; raw slots past
        // the menu, which belong to the player's own inventory, are ignored.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        ServerShopTransactions transactions = new ServerShopTransactions(plugin, player, section);
        // The slot is read from config again at click time, so it matches where refresh drew the
        // button as long as the config has not changed in between.
        if (item.isBuyable() && slot == slot("server-shop.quantity.buttons.buy.slot", 38)) {
            transactions.buy(item, units);
            // Redrawing after a trade updates balance, owned count and prices, while units stays
            // as chosen.
            reopen();
            return;
        }

        if (item.isSellable() && slot == slot("server-shop.quantity.buttons.sell.slot", 42)) {
            transactions.sell(item, units);
            reopen();
            return;
        }

        List<Integer> options = plugin.getServerShopManager().getQuantityOptions();
        List<Integer> addSlots = slots("server-shop.quantity.add-slots", DEFAULT_ADD_SLOTS);
        List<Integer> removeSlots = slots("server-shop.quantity.remove-slots", DEFAULT_REMOVE_SLOTS);

        // Add is checked before remove, so a slot listed in both acts as add. For example 1 unit
        // plus an option of 64 gives 65, and the total never exceeds 2304.
        for (int i = 0; i < options.size() && i < addSlots.size(); i++) {
            if (addSlots.get(i) == slot) {
                units = Math.min(2304, units + options.get(i));
                plugin.getConfigManager().playSound(player, "click");
                reopen();
                return;
            }
        }

        for (int i = 0; i < options.size() && i < removeSlots.size(); i++) {
            if (removeSlots.get(i) == slot) {
                // Never drops below 1, e.g. 10 units minus an option of 16 gives 1.
                units = Math.max(1, units - options.get(i));
                plugin.getConfigManager().playSound(player, "click");
                reopen();
                return;
            }
        }
    }
}
