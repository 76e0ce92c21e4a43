// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.server.ItemMetaImpl;

/** A material, an amount and an optional meta (display name, lore, flags, head owner). */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** False when the meta holds nothing. */
    public boolean hasItemMeta() {
        return meta != null && !((ItemMetaImpl) meta).isEmpty();
    }

    /** A copy of the meta (a new empty one when there is none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : ItemMetaImpl.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta));
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /** The form saved in YAML: "==", type, amount when not 1, meta when set. */
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("==", "org.bukkit.inventory.ItemStack");
        result.put("type", type.name());
        if (amount != 1) {
            result.put("amount", amount);
        }
        if (hasItemMeta()) {
            result.put("meta", ((ItemMetaImpl) meta).serialize());
        }
        return result;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        Material material = Material.matchMaterial(String.valueOf(args.get("type")));
        ItemStack stack = new ItemStack(material == null ? Material.AIR : material,
                args.get("amount") instanceof Number number ? number.intValue() : 1);
        if (args.get("meta") instanceof Map<?, ?> metaMap) {
            stack.meta = ItemMetaImpl.deserialize(stack.type, metaMap);
        }
        return stack;
    }
}
