/*
 * Answers PlaceholderAPI requests under the crowneconomy identifier. The request text is
 * lowercased, then top_ and leaderboard_ keys go to a parser that reads category, position and
 * field from the right. Server-wide keys come next, and every other key goes to the per-player
 * resolver, which reads wallet, bank, shop, auction and stats data through the plugin's managers.
 * Unknown keys give null, which PlaceholderAPI treats as an unrecognized placeholder.
 */
package dev.crown.economy.hooks;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.bank.BankAccount;
import dev.crown.economy.stats.LeaderboardEntry;
import dev.crown.economy.stats.PlayerStats;
import dev.crown.economy.stats.StatCategory;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion exposing Crown Economy data.
 *
 * Available placeholders (identifier {@code crowneconomy}):
 * <pre>
 *   %crowneconomy_balance%              wallet balance (formatted)
 *   %crowneconomy_balance_raw%          wallet balance (number)
 *   %crowneconomy_bank_account%         selected bank account name
 *   %crowneconomy_bank_balance%         combined balance of owned accounts
 *   %crowneconomy_bank_interest%        accumulated interest (formatted)
 *   %crowneconomy_shops%                player shops owned
 *   %crowneconomy_sell_multiplier%      sell multiplier
 *   %crowneconomy_listings%             player auction listings
 *   %crowneconomy_stats_earned%         lifetime money earned (formatted)
 *   %crowneconomy_stats_earned_raw%     lifetime money earned (number)
 *   %crowneconomy_stats_spent%          lifetime money spent (formatted)
 *   %crowneconomy_stats_spent_raw%      lifetime money spent (number)
 *   %crowneconomy_stats_trades%         completed trades
 *   %crowneconomy_stats_transactions%   completed transactions
 *   %crowneconomy_stats_sold%           items sold
 *   %crowneconomy_stats_bought%         items bought
 *   %crowneconomy_stats_listings%       auction listings created
 *   %crowneconomy_top_&lt;category&gt;_&lt;n&gt;_name%          Nth player name
 *   %crowneconomy_top_&lt;category&gt;_&lt;n&gt;_value%         Nth value (formatted for money)
 *   %crowneconomy_top_&lt;category&gt;_&lt;n&gt;_formatted%     same as value
 *   %crowneconomy_top_&lt;category&gt;_&lt;n&gt;_raw%           Nth value (number)
 *   %crowneconomy_top_&lt;category&gt;_&lt;n&gt;_uuid%          Nth player uuid
 * </pre>
 */
public class CrownPlaceholderExpansion extends PlaceholderExpansion {

    /**
     * Entry point to every manager and to the economy and config used when building the results.
     */
    private final CrownEconomy plugin;

    public CrownPlaceholderExpansion(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "crowneconomy";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        // Reports the plugin's own version from its description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        // Registration does not depend on any other check.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Null or blank requests give null rather than an empty string.
        if (params == null || params.isBlank()) {
            return null;
        }
        // Lowercasing makes every key, category and field match regardless of case.
        String key = params.toLowerCase(Locale.ROOT);

        // Leaderboard placeholders: top_<category>_<position>_<field>
        if (key.startsWith("top_") || key.startsWith("leaderboard_")) {
            // Drops the text up to and including the first underscore, so top_x_2_raw and
            // leaderboard_x_2_raw both become x_2_raw.
            return resolveLeaderboard(key.substring(key.indexOf('_') + 1));
        }

        // Server-wide keys are checked before player keys and answer the same whether or not a
        // player is given.
        return switch (key) {
            case "provider" -> plugin.getEconomy().getName();
            case "currency" -> plugin.getConfigManager().getCurrencySymbol();
            case "server_listings" -> String.valueOf(plugin.getAuctionHouseManager().getTotalActiveListingCount());
            case "server_shops" -> String.valueOf(plugin.getShopManager().getShops().size());
            case "server_sections" -> String.valueOf(plugin.getServerShopManager().getSectionCount());
            case "server_shop_items" -> String.valueOf(plugin.getServerShopManager().getItemCount());
            // The formatted and raw forms of the same total: one goes through the economy's
            // formatter, the other is the plain double.
            case "server_bank_total" -> plugin.getEconomy().format(plugin.getBankManager().getTotalDeposits());
            case "server_bank_total_raw" -> String.valueOf(plugin.getBankManager().getTotalDeposits());
            case "server_accounts" -> String.valueOf(plugin.getBankManager().getAccountCount());
            case "server_transactions" -> String.valueOf(plugin.getStatsManager().getTotalTransactions());
            case "server_trades" -> String.valueOf(plugin.getStatsManager().getTotalTrades());
            case "server_money_moved" -> plugin.getEconomy().format(plugin.getStatsManager().getTotalMoneyMoved());
            // Anything that is not server-wide is treated as a player placeholder.
            default -> resolvePlayerPlaceholder(player, key);
        };
    }

    private String resolvePlayerPlaceholder(OfflinePlayer player, String key) {
        // Without a player, every remaining key, known or not, renders as an empty string instead
        // of null.
        if (player == null) {
            return "";
        }
        // Stats may be missing; each stats case then reports zero, or zero money for formatted
        // values.
        PlayerStats stats = plugin.getStatsManager().getStats(player.getUniqueId());
        // Bank account, sell multiplier and listings need an online player; offline players get an
        // empty name, 1.0 and 0.
        Player online = player.isOnline() ? player.getPlayer() : null;
        return switch (key) {
            // Wallet balance is read from the offline player, so it works when they are not logged
            // in.
            case "balance" -> plugin.getEconomy().format(plugin.getEconomy().getBalance(player));
            case "balance_raw" -> String.valueOf(plugin.getEconomy().getBalance(player));
            // Sums every account the player owns, not only the selected one.
            case "bank_balance" -> plugin.getEconomy().format(bankBalance(player));
            case "bank_balance_raw" -> String.valueOf(bankBalance(player));
            case "bank_account" -> online == null ? "" : plugin.getBankManager().getSelectedAccount(online).getName();
            case "bank_interest" -> stats == null ? plugin.getEconomy().format(0D)
                    : plugin.getEconomy().format(stats.getBankInterest());
            case "shops" -> String.valueOf(plugin.getShopManager().getShops(player.getUniqueId()).size());
            case "sell_multiplier" -> online == null ? "1.0"
                    : String.valueOf(plugin.getServerShopManager().getSellMultiplier(online));
            case "listings" -> online == null ? "0"
                    : String.valueOf(plugin.getAuctionHouseManager().getPlayerListings(online).size());
            case "stats_earned" -> plugin.getEconomy().format(stats == null ? 0D : stats.getMoneyEarned());
            case "stats_earned_raw" -> String.valueOf(stats == null ? 0D : stats.getMoneyEarned());
            case "stats_spent" -> plugin.getEconomy().format(stats == null ? 0D : stats.getMoneySpent());
            case "stats_spent_raw" -> String.valueOf(stats == null ? 0D : stats.getMoneySpent());
            case "stats_sold" -> String.valueOf(stats == null ? 0 : stats.getItemsSold());
            case "stats_bought" -> String.valueOf(stats == null ? 0 : stats.getItemsBought());
            case "stats_trades" -> String.valueOf(stats == null ? 0 : stats.getTradesCompleted());
            case "stats_listings" -> String.valueOf(stats == null ? 0 : stats.getAuctionListings());
            case "stats_transactions" -> String.valueOf(stats == null ? 0 : stats.getTotalTransactions());
            // Unknown player keys give null.
            default -> null;
        };
    }

    /**
     * Adds up the balances of all owned accounts, 0 when there are none; accounts with 100 and
     * 250.5 give 350.5.
     */
    private double bankBalance(OfflinePlayer player) {
        double total = 0D;
        for (BankAccount account : plugin.getBankManager().getAccountsOwnedBy(player.getUniqueId())) {
            total += account.getBalance();
        }
        return total;
    }

    /**
     * Parses from the right so the category may hold underscores: a_b_3_name gives field name,
     * position 3 and category a_b.
     */
    private String resolveLeaderboard(String expression) {
        // <category>_<position>_<field> where category may itself contain underscores
        int lastUnderscore = expression.lastIndexOf('_');
        // No underscore, or one only at the start, means there is no field, so the request is not
        // recognized.
        if (lastUnderscore <= 0) {
            return null;
        }
        String field = expression.substring(lastUnderscore + 1);
        String remainder = expression.substring(0, lastUnderscore);
        int secondUnderscore = remainder.lastIndexOf('_');
        // The same rule for the position: an empty category or no separator gives null.
        if (secondUnderscore <= 0) {
            return null;
        }
        String categoryKey = remainder.substring(0, secondUnderscore);
        int position;
        try {
            position = Integer.parseInt(remainder.substring(secondUnderscore + 1));
        } catch (NumberFormatException ex) {
            return null;
        }
        // Positions are 1-based; zero or negative gives null.
        if (position < 1) {
            return null;
        }
        StatCategory category = StatCategory.from(categoryKey);
        // Fetches at least the configured size, and more when the position lies beyond it;
        // position 15 with a size of 10 fetches 15 entries.
        List<LeaderboardEntry> board = plugin.getStatsManager().getLeaderboard(category,
                Math.max(position, plugin.getStatsManager().getLeaderboardSize()));
        // Past the last entry, names show the configured empty label and values show zero, while
        // uuid and unknown fields give null.
        if (position > board.size()) {
            return switch (field) {
                case "name" -> plugin.getConfigManager().getGuiLabel("stats.labels.empty-position", "---");
                case "value", "formatted" -> category.isMoney() ? plugin.getEconomy().format(0D) : "0";
                case "raw" -> "0";
                default -> null;
            };
        }
        LeaderboardEntry entry = board.get(position - 1);
        return switch (field) {
            case "name" -> entry.name();
            case "uuid" -> entry.uuid().toString();
            // Non-money values are cut to a whole number, so 12.9 shows as 12; raw keeps the full
            // double.
            case "value", "formatted" -> category.isMoney()
                    ? plugin.getEconomy().format(entry.value())
                    : String.valueOf((long) entry.value());
            case "raw" -> String.valueOf(entry.value());
            default -> null;
        };
    }
}
