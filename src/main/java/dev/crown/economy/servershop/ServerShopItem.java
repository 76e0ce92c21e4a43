/*
 * Holds one server shop entry: a material sold in units of a fixed amount, with a buy and a sell
 * price per unit, an optional permission and display name, and a slot. The constructor normalizes
 * its input. A null material becomes stone, the amount is at least 1, negative prices become 0,
 * and null strings become empty. As a result, later code never needs null checks on these fields.
 */
package dev.crown.economy.servershop;

import dev.crown.economy.utils.MessageUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ServerShopItem {

    private final String id;
    private final Material material;
    private final int amount;
    private final double buyPrice;
    private final double sellPrice;
    private final String permission;
    private final String displayName;
    private final int slot;

    public ServerShopItem(String id, Material material, int amount, double buyPrice, double sellPrice,
                          String permission, String displayName, int slot) {
        this.id = id;
        this.material = material == null ? Material.STONE : material;
        this.amount = Math.max(1, amount);
        this.buyPrice = Math.max(0, buyPrice);
        this.sellPrice = Math.max(0, sellPrice);
        this.permission = permission == null ? "" : permission;
        this.displayName = displayName == null ? "" : displayName;
        this.slot = slot;
    }

    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return material;
    }

    public int getAmount() {
        return amount;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    /**
     * A price of 0 means the item cannot be bought. This includes negative config values, which
     * the constructor clamps to 0.
     */
    public boolean isBuyable() {
        return buyPrice > 0;
    }

    public boolean isSellable() {
        return sellPrice > 0;
    }

    public String getPermission() {
        return permission;
    }

    public int getSlot() {
        return slot;
    }

    /**
     * A blank permission opens the item to every player.
     */
    public boolean hasAccess(Player player) {
        return permission.isBlank() || player.hasPermission(permission);
    }

    public String getDisplayName() {
        // A configured name is stripped with MessageUtil. Otherwise the name is taken from a plain
        // stack of the material.
        if (!displayName.isBlank()) {
            return MessageUtil.strip(displayName);
        }
        return MessageUtil.getItemName(new ItemStack(material));
    }

    /**
     * The count is clamped to 1 through the material's max stack size. For example, 100 gives 64
     * for a material that stacks to 64, and 0 gives 1. The unit amount is not applied here.
     */
    public ItemStack createStack(int units) {
        return new ItemStack(material, Math.max(1, Math.min(material.getMaxStackSize(), units)));
    }

    /**
     * Only the material and the presence of a custom name are checked, so stacks with other item
     * meta, such as enchantments, still match.
     */
    public boolean matches(ItemStack stack) {
        if (stack == null || stack.getType() != material) {
            return false;
        }
        // Renamed items are never treated as shop stock.
        return !stack.hasItemMeta() || !stack.getItemMeta().hasDisplayName();
    }
}
