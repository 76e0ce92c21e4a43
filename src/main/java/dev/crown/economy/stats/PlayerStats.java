/*
 * Accumulates one player's economy counters and totals. Each add method ignores negative amounts
 * and then calls touch to stamp lastActivity with the current time. setRaw bypasses both rules so
 * stored values can be loaded back exactly. StatCategory reads these getters to rank players.
 */
package dev.crown.economy.stats;

import java.util.UUID;

public final class PlayerStats {

    private final UUID uuid;
    private String name;
    private double moneyEarned;
    private double moneySpent;
    private int itemsSold;
    private int itemsBought;
    private int auctionListings;
    private int auctionSales;
    private int auctionPurchases;
    private int shopSales;
    private int shopPurchases;
    private int tradesCompleted;
    private double tradeValue;
    private double bankDeposited;
    private double bankWithdrawn;
    private double bankInterest;
    private long lastActivity;

    public PlayerStats(UUID uuid, String name) {
        this.uuid = uuid;
        // Null or blank names fall back to "Unknown", so getName never returns null. Activity
        // starts at creation time.
        this.name = name == null || name.isBlank() ? "Unknown" : name;
        this.lastActivity = System.currentTimeMillis();
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Null or blank names are ignored and the previous name is kept.
     */
    public void setName(String name) {
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }

    public double getMoneyEarned() {
        return moneyEarned;
    }

    /**
     * Negative amounts add nothing: adding -5 leaves the total unchanged but still updates
     * lastActivity.
     */
    public void addMoneyEarned(double moneyEarned) {
        this.moneyEarned += Math.max(0, moneyEarned);
        touch();
    }

    public double getMoneySpent() {
        return moneySpent;
    }

    public void addMoneySpent(double moneySpent) {
        this.moneySpent += Math.max(0, moneySpent);
        touch();
    }

    public int getItemsSold() {
        return itemsSold;
    }

    public void addItemsSold(int itemsSold) {
        this.itemsSold += Math.max(0, itemsSold);
        touch();
    }

    public int getItemsBought() {
        return itemsBought;
    }

    public void addItemsBought(int itemsBought) {
        this.itemsBought += Math.max(0, itemsBought);
        touch();
    }

    public int getAuctionListings() {
        return auctionListings;
    }

    /**
     * Counters like this rise by exactly one per call and take no amount.
     */
    public void addAuctionListing() {
        this.auctionListings++;
        touch();
    }

    public int getAuctionSales() {
        return auctionSales;
    }

    public void addAuctionSale() {
        this.auctionSales++;
        touch();
    }

    public int getAuctionPurchases() {
        return auctionPurchases;
    }

    public void addAuctionPurchase() {
        this.auctionPurchases++;
        touch();
    }

    public int getShopSales() {
        return shopSales;
    }

    public void addShopSale() {
        this.shopSales++;
        touch();
    }

    public int getShopPurchases() {
        return shopPurchases;
    }

    public void addShopPurchase() {
        this.shopPurchases++;
        touch();
    }

    public int getTradesCompleted() {
        return tradesCompleted;
    }

    /**
     * The trade is counted even when the value is zero or negative; only the value is clamped, so
     * a trade of -3 adds one trade and no value.
     */
    public void addTrade(double value) {
        this.tradesCompleted++;
        this.tradeValue += Math.max(0, value);
        touch();
    }

    public double getTradeValue() {
        return tradeValue;
    }

    public double getBankDeposited() {
        return bankDeposited;
    }

    public void addBankDeposited(double amount) {
        this.bankDeposited += Math.max(0, amount);
        touch();
    }

    public double getBankWithdrawn() {
        return bankWithdrawn;
    }

    public void addBankWithdrawn(double amount) {
        this.bankWithdrawn += Math.max(0, amount);
        touch();
    }

    public double getBankInterest() {
        return bankInterest;
    }

    public void addBankInterest(double amount) {
        this.bankInterest += Math.max(0, amount);
        touch();
    }

    public long getLastActivity() {
        return lastActivity;
    }

    /**
     * Sets the time directly, with no check and no touch.
     */
    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    /**
     * Counts events only, including listings, and leaves out item counts and bank amounts: 2
     * listings, 1 auction sale and 3 shop purchases give 6.
     */
    public int getTotalTransactions() {
        return auctionListings + auctionSales + auctionPurchases + shopSales + shopPurchases + tradesCompleted;
    }

    /**
     * Every field is assigned exactly as given, with no clamping, and touch is not called, so
     * lastActivity comes from the argument. Callers must pass the values in this parameter order.
     */
    public void setRaw(double moneyEarned,
                       double moneySpent,
                       int itemsSold,
                       int itemsBought,
                       int auctionListings,
                       int auctionSales,
                       int auctionPurchases,
                       int shopSales,
                       int shopPurchases,
                       int tradesCompleted,
                       double tradeValue,
                       double bankDeposited,
                       double bankWithdrawn,
                       double bankInterest,
                       long lastActivity) {
        this.moneyEarned = moneyEarned;
        this.moneySpent = moneySpent;
        this.itemsSold = itemsSold;
        this.itemsBought = itemsBought;
        this.auctionListings = auctionListings;
        this.auctionSales = auctionSales;
        this.auctionPurchases = auctionPurchases;
        this.shopSales = shopSales;
        this.shopPurchases = shopPurchases;
        this.tradesCompleted = tradesCompleted;
        this.tradeValue = tradeValue;
        this.bankDeposited = bankDeposited;
        this.bankWithdrawn = bankWithdrawn;
        this.bankInterest = bankInterest;
        this.lastActivity = lastActivity;
    }

    /**
     * Uses wall-clock milliseconds, the same clock as the constructor.
     */
    private void touch() {
        this.lastActivity = System.currentTimeMillis();
    }
}
