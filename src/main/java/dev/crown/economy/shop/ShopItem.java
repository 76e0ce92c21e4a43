/*
 * Describes one shop listing: a private copy of an item stack that serves as both the sale
 * template and the bundle size, plus clamped buy and sell prices and a stock counter. The
 * constructors and setters clamp prices and stock to zero or more. Whether the item can be bought
 * depends on price, stock and the unlimited flag together. The matches method compares offered
 * stacks against the template.
 */
package dev.crown.economy.shop;

import dev.crown.economy.utils.MessageUtil;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ShopItem {

    private final UUID id;
    private final ItemStack item;
    private double buyPrice;
    private double sellPrice;
    private int stock;
    private boolean unlimited;
    private boolean autoRestock;

    /**
     * New listings get a fresh random id, start with no stock and are not unlimited, with
     * autoRestock switched on.
     */
    public ShopItem(ItemStack item, double buyPrice, double sellPrice) {
        this(UUID.randomUUID(), item, buyPrice, sellPrice, 0, false, true);
    }

    /**
     * A null id gets a random one and a null item becomes an AIR stack. The stack is cloned, so
     * later changes to the caller's stack don't reach this listing.
     */
    public ShopItem(UUID id, ItemStack item, double buyPrice, double sellPrice, int stock, boolean unlimited, boolean autoRestock) {
        this.id = id == null ? UUID.randomUUID() : id;
        this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
        this.buyPrice = Math.max(0, buyPrice);
        this.sellPrice = Math.max(0, sellPrice);
        this.stock = Math.max(0, stock);
        this.unlimited = unlimited;
        this.autoRestock = autoRestock;
    }

    public UUID getId() {
        return id;
    }

    public ItemStack getItem() {
        return item.clone();
    }

    /**
     * Returns the internal stack itself, so changing its amount changes the bundle size and what
     * matches accepts.
     */
    public ItemStack getTemplate() {
        return item;
    }

    /**
     * The template's amount is the bundle size, with at least 1: an amount of 16 sells in 16s, and
     * an amount of 0 gives 1.
     */
    public int getBundleSize() {
        return Math.max(1, item.getAmount());
    }

    public String getDisplayName() {
        return MessageUtil.getItemName(item);
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice = Math.max(0, buyPrice);
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public void setSellPrice(double sellPrice) {
        this.sellPrice = Math.max(0, sellPrice);
    }

    /**
     * Needs a positive price and, unless unlimited, a full bundle in stock: 10 in stock with a
     * bundle of 16 is not buyable.
     */
    public boolean isBuyable() {
        return buyPrice > 0 && (unlimited || stock >= getBundleSize());
    }

    public boolean isSellable() {
        return sellPrice > 0;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = Math.max(0, stock);
    }

    public void addStock(int amount) {
        setStock(stock + amount);
    }

    /**
     * Goes through setStock, so removing more than is held stops at zero: 5 minus 8 leaves 0.
     */
    public void removeStock(int amount) {
        setStock(stock - amount);
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }

    public boolean isAutoRestock() {
        return autoRestock;
    }

    public void setAutoRestock(boolean autoRestock) {
        this.autoRestock = autoRestock;
    }

    /**
     * Null and air stacks never match. Bukkit's isSimilar ignores stack size, so any amount of the
     * same item matches.
     */
    public boolean matches(ItemStack other) {
        return other != null && !other.getType().isAir() && item.isSimilar(other);
    }
}
