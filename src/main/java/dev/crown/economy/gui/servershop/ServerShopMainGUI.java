/*
 * Top-level server shop menu listing the sections the player may access, with a balance button and
 * an optional sell-all button. refresh stores the accessible sections in a field and handleClick
 * resolves clicks against that stored list, so a click maps to what the last redraw showed. A
 * section with its own slot uses it; the others take the fallback slot at their list index.
 * Clicking a section opens its section menu; sell-all runs ServerShopSellAllHandler and redraws.
 */
package dev.crown.economy.gui.servershop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.servershop.ShopSection;
import dev.crown.economy.utils.MessageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class ServerShopMainGUI extends Menu {

    /**
     * 21 slots, three rows of the seven inner columns; sections without their own slot beyond
     * index 20 get no slot and are not shown.
     */
    private static final List<Integer> DEFAULT_SECTION_SLOTS = List.of(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    );

    /**
     * Empty until the first refresh, so an earlier click matches no section.
     */
    private List<ShopSection> sections = List.of();

    public ServerShopMainGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "server-shop.main.title", "&8Shop", "server-shop.main.size", 54);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        sections = plugin.getServerShopManager().getAccessibleSections(player);

        List<Integer> fallbackSlots = slots("server-shop.main.section-slots", DEFAULT_SECTION_SLOTS);
        for (int i = 0; i < sections.size(); i++) {
            // setItem drops the -1 from resolveSectionSlot; when two sections resolve to one slot,
            // the later icon is the one drawn.
            setItem(resolveSectionSlot(i, fallbackSlots), buildSectionIcon(sections.get(i)));
        }

        Map<String, String> placeholders = buildPlaceholders();
        setButton("server-shop.main.buttons.balance", 49, placeholders);
        // Drawn only when sell-all is enabled, and handleClick checks the same flag.
        if (plugin.getServerShopManager().isSellAllEnabled()) {
            setButton("server-shop.main.buttons.sell-all", 53, placeholders);
        }

        applyLayout(placeholders);
    }

    private Map<String, String> buildPlaceholders() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{player}", player.getName());
        placeholders.put("{sections}", String.valueOf(sections.size()));
        placeholders.put("{items}", String.valueOf(plugin.getServerShopManager().getItemCount()));
        placeholders.put("{balance}", plugin.getEconomy().format(plugin.getEconomy().getBalance(player)));
        placeholders.put("{balance-short}", MessageUtil.formatCompact(plugin.getEconomy().getBalance(player)));
        placeholders.put("{multiplier}", MessageUtil.formatCompact(plugin.getServerShopManager().getSellMultiplier(player)));
        return placeholders;
    }

    /**
     * An explicit slot of 0 or more wins; otherwise the list index picks the fallback slot. The
     * index counts every section, so if section 0 has its own slot, section 1 takes fallback slot
     * 11 and slot 10 stays unused.
     */
    private int resolveSectionSlot(int index, List<Integer> fallbackSlots) {
        ShopSection section = sections.get(index);
        if (section.getSlot() >= 0) return section.getSlot();
        return index < fallbackSlots.size() ? fallbackSlots.get(index) : -1;
    }

    private ItemStack buildSectionIcon(ShopSection section) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{section}", section.getDisplayName());
        placeholders.put("{items}", String.valueOf(section.getItemCount()));
        return decorate(new ItemStack(section.getIcon()), "server-shop.main.section-item", placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        // Sell-all is tested before balance and sections, so it takes priority if a section shares
        // its slot.
        if (slot == slot("server-shop.main.buttons.sell-all.slot", 53)
                && plugin.getServerShopManager().isSellAllEnabled()) {
            new ServerShopSellAllHandler(plugin, player).sellEverything(null);
            reopen();
            return;
        }

        // The balance button only redraws, which refreshes the balance placeholders.
        if (slot == slot("server-shop.main.buttons.balance.slot", 49)) {
            plugin.getConfigManager().playSound(player, "click");
            reopen();
            return;
        }

        List<Integer> fallbackSlots = slots("server-shop.main.section-slots", DEFAULT_SECTION_SLOTS);
        // Uses the same resolution as refresh; the first section in list order whose slot matches
        // is opened.
        for (int i = 0; i < sections.size(); i++) {
            if (resolveSectionSlot(i, fallbackSlots) == slot) {
                plugin.getConfigManager().playSound(player, "click");
                new ServerShopSectionGUI(plugin, player, sections.get(i)).open();
                return;
            }
        }
    }
}
