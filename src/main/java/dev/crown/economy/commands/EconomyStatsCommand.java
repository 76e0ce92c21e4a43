/*
 * Serves the economy statistics command and the baltop label. After the enabled and permission
 * checks, a bare baltop shows the wallet-balance leaderboard. A bare command opens the stats GUI
 * for players or prints the server summary for the console, and anything else goes to a subcommand
 * handler. Players generally get GUIs while the console gets chat lines, and the server summary
 * also pulls figures from the auction, shop and bank managers.
 */
package dev.crown.economy.commands;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.stats.HistoryGUI;
import dev.crown.economy.gui.stats.LeaderboardGUI;
import dev.crown.economy.gui.stats.StatsGUI;
import dev.crown.economy.stats.LeaderboardEntry;
import dev.crown.economy.stats.PlayerStats;
import dev.crown.economy.stats.StatCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Economy statistics command; also serves the {@code /baltop} label.
 */
public class EconomyStatsCommand implements CommandExecutor, TabCompleter {

    /**
     * Only the first argument is completed from this list; aliases accepted in onCommand, such as
     * "leaderboard" and "stats", are not suggested.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("help", "top", "player", "history", "server");

    private final CrownEconomy plugin;

    public EconomyStatsCommand(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The enabled check comes first and applies to console senders as well, so a disabled
        // module reports that before any permission message.
        if (!plugin.getStatsManager().isEnabled()) {
            sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.disabled"));
            return true;
        }
        if (!sender.hasPermission("crowneconomy.stats.use")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }

        // A bare baltop rewrites itself into "top" with the wallet-balance category. With
        // arguments it falls through to the normal switch, so "/baltop top" behaves like the main
        // command's "top", which defaults to money earned instead.
        if (label.equalsIgnoreCase("baltop") && args.length == 0) {
            handleTop(sender, new String[]{"top", StatCategory.WALLET_BALANCE.key()});
            return true;
        }

        if (args.length == 0) {
            if (sender instanceof Player player) {
                new StatsGUI(plugin, player).open();
            } else {
                sendServerStats(sender);
            }
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "top", "leaderboard", "baltop" -> handleTop(sender, args);
            case "player", "stats" -> handlePlayer(sender, args);
            case "history" -> handleHistory(sender);
            case "server" -> sendServerStats(sender);
            // Any unrecognised first argument prints the help lines instead of an error.
            default -> sendHelp(sender);
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.header"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.title"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.open"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.top"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.player"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.history"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.server"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.help.footer"));
    }

    private void handleTop(CommandSender sender, String[] args) {
        // With no category argument the default is money earned. StatCategory.from decides how
        // unknown text maps to a category.
        StatCategory category = args.length > 1 ? StatCategory.from(args[1]) : StatCategory.MONEY_EARNED;

        // Players get the leaderboard GUI and no chat output; only non-players continue to the
        // text listing.
        if (sender instanceof Player player) {
            new LeaderboardGUI(plugin, player, category).open();
            return;
        }

        List<LeaderboardEntry> entries =
                plugin.getStatsManager().getLeaderboard(category, plugin.getStatsManager().getLeaderboardSize());

        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.top-header",
                Map.of("{category}", category.key())));
        // Rank starts at 1 and is post-incremented for each entry. Money categories are formatted
        // as prices, while other values are cast to long, which truncates, so 12.9 shows as 12.
        int rank = 1;
        for (LeaderboardEntry entry : entries) {
            sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.top-entry", Map.of(
                    "{rank}", String.valueOf(rank++),
                    "{player}", entry.name(),
                    "{value}", category.isMoney()
                            ? plugin.getConfigManager().formatPrice(entry.value())
                            : String.valueOf((long) entry.value()))));
        }
    }

    private void handlePlayer(CommandSender sender, String[] args) {
        // With no name given, a player looks up themselves, while the console must name a target
        // or it receives the usage message.
        String targetName = args.length > 1 ? args[1]
                : (sender instanceof Player player ? player.getName() : null);

        if (targetName == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.usage.player"));
            return;
        }

        PlayerStats stats = plugin.getStatsManager().findByName(targetName);
        if (stats == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.no-data",
                    Map.of("{player}", targetName)));
            return;
        }

        // Map.of takes at most ten key-value pairs, and this map already has eight, so growing it
        // beyond ten needs Map.ofEntries. All six lines below share the same map.
        Map<String, String> placeholders = Map.of(
                "{player}", stats.getName(),
                "{earned}", plugin.getConfigManager().formatPrice(stats.getMoneyEarned()),
                "{spent}", plugin.getConfigManager().formatPrice(stats.getMoneySpent()),
                "{sold}", String.valueOf(stats.getItemsSold()),
                "{bought}", String.valueOf(stats.getItemsBought()),
                "{trades}", String.valueOf(stats.getTradesCompleted()),
                "{interest}", plugin.getConfigManager().formatPrice(stats.getBankInterest()),
                "{listings}", String.valueOf(stats.getAuctionListings()));

        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.player-header", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.player-earned", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.player-spent", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.player-items", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.player-trades", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.player-bank", placeholders));
    }

    private void handleHistory(CommandSender sender) {
        // History exists only as a GUI, so non-player senders are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.player-only"));
            return;
        }
        new HistoryGUI(plugin, player).open();
    }

    private void sendServerStats(CommandSender sender) {
        // Combines counts from the stats, auction house, shop and bank managers. Like the player
        // map, it uses eight of Map.of's ten allowed pairs.
        Map<String, String> placeholders = Map.of(
                "{players}", String.valueOf(plugin.getStatsManager().getTrackedPlayerCount()),
                "{transactions}", String.valueOf(plugin.getStatsManager().getTotalTransactions()),
                "{trades}", String.valueOf(plugin.getStatsManager().getTotalTrades()),
                "{money-moved}", plugin.getConfigManager().formatPrice(plugin.getStatsManager().getTotalMoneyMoved()),
                "{listings}", String.valueOf(plugin.getAuctionHouseManager().getTotalActiveListingCount()),
                "{shops}", String.valueOf(plugin.getShopManager().getShops().size()),
                "{bank-total}", plugin.getConfigManager().formatPrice(plugin.getBankManager().getTotalDeposits()),
                "{accounts}", String.valueOf(plugin.getBankManager().getAccountCount()));

        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.server-header"));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.server-players", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.server-transactions", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.server-market", placeholders));
        sender.sendMessage(plugin.getConfigManager().getMessage("economy-stats.server-bank", placeholders));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return SUBCOMMANDS.stream().filter(entry -> entry.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("top") || args[0].equalsIgnoreCase("leaderboard"))) {
            List<String> categories = new ArrayList<>();
            for (StatCategory category : StatCategory.values()) {
                categories.add(category.key());
            }
            return categories;
        }
        return List.of();
    }
}
