/*
 * Main economy statistics menu: refresh fills one placeholder map with server-wide totals from the
 * stats, auction house, shop and bank managers plus the viewer's own stats, and applies it to four
 * buttons. Clicking the leaderboard or history button opens that menu, while the server and
 * personal buttons only reopen this one.
 */
package dev.crown.economy.gui.stats;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.stats.PlayerStats;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class StatsGUI extends Menu {
    public StatsGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "stats.main.title", "&8Economy Stats", "stats.main.size", 27);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        Map<String, String> placeholders = buildPlaceholders();
        // All four buttons share the same placeholder map, so any of them can show any server or
        // personal value.
        setButton("stats.main.buttons.server", 11, placeholders);
        setButton("stats.main.buttons.personal", 13, placeholders);
        setButton("stats.main.buttons.leaderboard", 15, placeholders);
        setButton("stats.main.buttons.history", 22, placeholders);
        applyLayout(placeholders);
    }

    private Map<String, String> buildPlaceholders() {
        // Looks up the viewer's stats by UUID, also passing the current name.
        PlayerStats own = plugin.getStatsManager().getStats(player.getUniqueId(), player.getName());
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{players}", String.valueOf(plugin.getStatsManager().getTrackedPlayerCount()));
        placeholders.put("{transactions}", String.valueOf(plugin.getStatsManager().getTotalTransactions()));
        placeholders.put("{trades}", String.valueOf(plugin.getStatsManager().getTotalTrades()));
        // Money totals go through the price formatter; counts are plain numbers.
        placeholders.put("{money-moved}", plugin.getConfigManager().formatPrice(plugin.getStatsManager().getTotalMoneyMoved()));
        placeholders.put("{listings}", String.valueOf(plugin.getAuctionHouseManager().getTotalActiveListingCount()));
        placeholders.put("{shops}", String.valueOf(plugin.getShopManager().getShops().size()));
        placeholders.put("{bank-total}", plugin.getConfigManager().formatPrice(plugin.getBankManager().getTotalDeposits()));
        placeholders.put("{accounts}", String.valueOf(plugin.getBankManager().getAccountCount()));
        placeholders.put("{my-earned}", plugin.getConfigManager().formatPrice(own.getMoneyEarned()));
        placeholders.put("{my-spent}", plugin.getConfigManager().formatPrice(own.getMoneySpent()));
        placeholders.put("{my-sold}", String.valueOf(own.getItemsSold()));
        placeholders.put("{my-bought}", String.valueOf(own.getItemsBought()));
        placeholders.put("{my-trades}", String.valueOf(own.getTradesCompleted()));
        placeholders.put("{my-interest}", plugin.getConfigManager().formatPrice(own.getBankInterest()));
        placeholders.put("{my-listings}", String.valueOf(own.getAuctionListings()));
        placeholders.put("{player}", player.getName());
        return placeholders;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelled first so no click can take items out of the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Only clicks on this menu's own slots are handled.
        if (slot < 0 || slot >= inventory.getSize()) return;
        if (handleBack(slot)) return;

        if (slot == slot("stats.main.buttons.leaderboard.slot", 15)) {
            new LeaderboardGUI(plugin, player).open();
            return;
        }
        if (slot == slot("stats.main.buttons.history.slot", 22)) {
            new HistoryGUI(plugin, player).open();
            return;
        }
        // The two summary buttons have no submenu; a click on either just reopens this menu.
        if (slot == slot("stats.main.buttons.server.slot", 11) || slot == slot("stats.main.buttons.personal.slot", 13)) {
            reopen();
        }
    }
}
