/*
 * Lists the statistics a leaderboard can rank by. Each category has a text key, a flag saying
 * whether its values are money, and a getter that reads the value from PlayerStats. The balance
 * categories have no getter: they are external, and valueOf gives them 0. from turns user text
 * into a category, falling back to MONEY_EARNED, and next cycles through the categories in
 * declaration order.
 */
package dev.crown.economy.stats;

import java.util.Locale;
import java.util.function.ToDoubleFunction;

public enum StatCategory {

    MONEY_EARNED("money-earned", true, PlayerStats::getMoneyEarned),
    MONEY_SPENT("money-spent", true, PlayerStats::getMoneySpent),
    ITEMS_SOLD("items-sold", false, PlayerStats::getItemsSold),
    ITEMS_BOUGHT("items-bought", false, PlayerStats::getItemsBought),
    AUCTION_SALES("auction-sales", false, PlayerStats::getAuctionSales),
    SHOP_SALES("shop-sales", false, PlayerStats::getShopSales),
    TRADES("trades", false, PlayerStats::getTradesCompleted),
    BANK_INTEREST("bank-interest", true, PlayerStats::getBankInterest),
    /**
     * A null extractor is what makes isExternal return true for both balance categories.
     */
    BANK_BALANCE("bank-balance", true, null),
    WALLET_BALANCE("wallet-balance", true, null);

    private final String key;
    private final boolean money;
    private final ToDoubleFunction<PlayerStats> extractor;

    StatCategory(String key, boolean money, ToDoubleFunction<PlayerStats> extractor) {
        this.key = key;
        this.money = money;
        this.extractor = extractor;
    }

    public String key() {
        return key;
    }

    public boolean isMoney() {
        return money;
    }

    public boolean isExternal() {
        return extractor == null;
    }

    /**
     * Returns 0 for external categories and for null stats. Int counters are widened to double, so
     * every category sorts on one type.
     */
    public double valueOf(PlayerStats stats) {
        return extractor == null || stats == null ? 0 : extractor.applyAsDouble(stats);
    }

    /**
     * Wraps around after the last constant: WALLET_BALANCE.next() is MONEY_EARNED.
     */
    public StatCategory next() {
        StatCategory[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Null, blank and unrecognised input all give MONEY_EARNED rather than an error.
     */
    public static StatCategory from(String raw) {
        if (raw == null || raw.isBlank()) {
            return MONEY_EARNED;
        }
        // Trims, lowercases and turns underscores into dashes, so " Items_Sold " becomes
        // "items-sold" and matches that key.
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (StatCategory category : values()) {
            if (category.key.equals(normalized) || category.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return category;
            }
        }
        return MONEY_EARNED;
    }
}
