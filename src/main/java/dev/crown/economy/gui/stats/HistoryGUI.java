/*
 * Lists economy transactions from the stats manager as a paged grid of icons, with a button that
 * toggles between all transactions and only those involving the viewing player. refresh reapplies
 * that filter into the entries field and draws the current page. handleClick reads the same field
 * to decide whether a next page exists, and resetting page to 0 on each toggle keeps the page
 * valid for the new list.
 */
package dev.crown.economy.gui.stats;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.stats.EconomyTransaction;
import dev.crown.economy.utils.GuiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class HistoryGUI extends Menu {
    private int page;
    /**
     * When true, filterEntries keeps only transactions where this player is the actor or the named
     * other party.
     */
    private boolean onlyMine;
    private List<EconomyTransaction> entries = List.of();

    public HistoryGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "stats.history.title", "&8Transaction History", "stats.history.size", 54);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        entries = filterEntries();
        List<Integer> slots = slots("stats.history.entry-slots", defaultSlots(inventory.getSize(), 1));
        int perPage = Math.max(1, slots.size());
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / perPage));
        // Clamps the page if the history shrank between views.
        if (page >= totalPages) page = totalPages - 1;

        int start = page * perPage;
        for (int i = 0; i < slots.size(); i++) {
            int index = start + i;
            if (index >= entries.size()) break;
            setItem(slots.get(i), buildEntryIcon(entries.get(index)));
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{page}", String.valueOf(page + 1));
        placeholders.put("{pages}", String.valueOf(totalPages));
        placeholders.put("{entries}", String.valueOf(entries.size()));
        placeholders.put("{filter}", onlyMine
                ? label("stats.labels.filter-mine", "Only mine")
                : label("stats.labels.filter-all", "Everyone"));

        if (entries.isEmpty()) {
            setItem(slot("stats.history.empty-state-slot", 22),
                    plugin.getConfigManager().createGuiItem("stats.history.empty-state", placeholders));
        }

        if (page > 0) setButton("stats.history.buttons.previous", 47, placeholders);
        setButton("stats.history.buttons.filter", 49, placeholders);
        // Shown only while later entries exist: with 45 slots and 90 entries, page 0 gives 45 < 90
        // and page 1 gives 90 < 90, so page 1 has no next button.
        if (((page + 1) * perPage) < entries.size()) setButton("stats.history.buttons.next", 51, placeholders);
        applyLayout(placeholders);
    }

    @Override
    public void onBack() {
        new StatsGUI(plugin, player).open();
    }

    private List<EconomyTransaction> filterEntries() {
        List<EconomyTransaction> all = plugin.getStatsManager().getHistory();
        // The unfiltered view returns the list the stats manager gave rather than building a new
        // one.
        if (!onlyMine) return all;

        List<EconomyTransaction> mine = new ArrayList<>();
        for (EconomyTransaction transaction : all) {
            // Matches on the actor's UUID, but on the other party only by name, compared without
            // regard to case.
            if (player.getUniqueId().equals(transaction.actorUUID()) || player.getName().equalsIgnoreCase(transaction.otherName())) {
                mine.add(transaction);
            }
        }
        return mine;
    }

    private ItemStack buildEntryIcon(EconomyTransaction transaction) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{type}", label("stats.kinds." + transaction.kind().key(), transaction.kind().key()));
        placeholders.put("{player}", transaction.actorName());
        // A blank other name is shown with the system label, and a blank item name with a dash by
        // default.
        placeholders.put("{other}", transaction.otherName().isBlank() ? label("stats.labels.system", "System") : transaction.otherName());
        placeholders.put("{item}", transaction.itemName().isBlank() ? label("stats.labels.no-item", "-") : transaction.itemName());
        placeholders.put("{amount}", String.valueOf(transaction.amount()));
        placeholders.put("{money}", plugin.getConfigManager().formatPrice(transaction.money()));
        placeholders.put("{time}", plugin.getConfigManager().formatTimestamp(transaction.timestamp()));
        // The icon material is configured per transaction kind, with PAPER as both the config
        // default and the parse fallback.
        Material icon = GuiUtil.parseMaterial(plugin.getConfigManager().getGui()
                .getString("stats.history.icons." + transaction.kind().key(), "PAPER"), Material.PAPER);
        return decorate(new ItemStack(icon), "stats.history.entry-item", placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        if (slot == slot("stats.history.buttons.previous.slot", 47) && page > 0) {
            page--;
            reopen();
            return;
        }
        if (slot == slot("stats.history.buttons.next.slot", 51)) {
            List<Integer> configured = slots("stats.history.entry-slots", defaultSlots(inventory.getSize(), 1));
            if (((page + 1) * Math.max(1, configured.size())) < entries.size()) {
                page++;
                reopen();
            }
            return;
        }
        if (slot == slot("stats.history.buttons.filter.slot", 49)) {
            onlyMine = !onlyMine;
            // Back to the first page because the newly filtered list can have fewer pages than the
            // current index.
            page = 0;
            reopen();
        }
    }
}
