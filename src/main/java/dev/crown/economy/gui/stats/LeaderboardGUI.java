/*
 * Shows the top players for one statistic category as player-head icons ranked by position, with a
 * button that cycles to the next category and one that reopens the menu. There is no paging: only
 * as many entries as there are configured slots are drawn, each ranked by its index in the list
 * the stats manager returns.
 */
package dev.crown.economy.gui.stats;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.stats.LeaderboardEntry;
import dev.crown.economy.stats.StatCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class LeaderboardGUI extends Menu {
    /**
     * Current category; the constructor replaces null with MONEY_EARNED, and the category button
     * advances it with next().
     */
    private StatCategory category;
    private List<LeaderboardEntry> entries = List.of();

    public LeaderboardGUI(CrownEconomy plugin, Player player) {
        this(plugin, player, StatCategory.MONEY_EARNED);
    }

    public LeaderboardGUI(CrownEconomy plugin, Player player, StatCategory category) {
        super(plugin, player, "stats.leaderboard.title", "&8Leaderboard", "stats.leaderboard.size", 54);
        this.category = category == null ? StatCategory.MONEY_EARNED : category;
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        // Re-read from the stats manager on every refresh, limited to its configured leaderboard
        // size.
        entries = plugin.getStatsManager().getLeaderboard(category, plugin.getStatsManager().getLeaderboardSize());
        List<Integer> slots = slots("stats.leaderboard.entry-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            // Stops at the shorter of slots and entries, so leaderboard entries beyond the slot
            // count are never drawn.
            if (i >= entries.size()) break;
            // Rank is 1-based: the first entry in the list is rank 1.
            setItem(slots.get(i), buildEntryIcon(entries.get(i), i + 1));
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{category}", categoryLabel(category));
        placeholders.put("{next-category}", categoryLabel(category.next()));
        placeholders.put("{entries}", String.valueOf(entries.size()));

        if (entries.isEmpty()) {
            setItem(slot("stats.leaderboard.empty-state-slot", 22),
                    plugin.getConfigManager().createGuiItem("stats.leaderboard.empty-state", placeholders));
        }

        setButton("stats.leaderboard.buttons.category", 49, placeholders);
        setButton("stats.leaderboard.buttons.refresh", 53, placeholders);
        applyLayout(placeholders);
    }

    @Override
    public void onBack() {
        new StatsGUI(plugin, player).open();
    }

    private String categoryLabel(StatCategory target) {
        // Falls back to the category key with hyphens turned into spaces when no label is
        // configured.
        return label("stats.categories." + target.key(), target.key().replace('-', ' '));
    }

    private ItemStack buildEntryIcon(LeaderboardEntry entry, int rank) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{rank}", String.valueOf(rank));
        placeholders.put("{player}", entry.name());
        // Money categories use the price formatter; others are cast to long, which drops any
        // fraction, e.g. 12.9 shows as 12.
        placeholders.put("{value}", category.isMoney()
                ? plugin.getConfigManager().formatPrice(entry.value())
                : String.valueOf((long) entry.value()));
        placeholders.put("{category}", categoryLabel(category));

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The pattern match guards against meta that is not skull meta, in which case a plain head
        // is decorated.
        if (head.getItemMeta() instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(entry.uuid()));
            head.setItemMeta(skullMeta);
        }
        return decorate(head, "stats.leaderboard.entry-item", placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        if (slot == slot("stats.leaderboard.buttons.category.slot", 49)) {
            category = category.next();
            plugin.getConfigManager().playSound(player, "click");
            reopen();
            return;
        }

        if (slot == slot("stats.leaderboard.buttons.refresh.slot", 53)) {
            reopen();
        }
    }
}
