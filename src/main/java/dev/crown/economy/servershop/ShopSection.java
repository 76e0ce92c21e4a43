/*
 * Groups server shop items under an id, display name, icon, slot, size and optional permission.
 * Items keep the order in which they were added. Both lookups scan the list and return the first
 * hit, so when several entries share a material, the order in shop.yml decides which one is used.
 */
package dev.crown.economy.servershop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ShopSection {

    private final String id;
    private final String displayName;
    private final Material icon;
    private final int slot;
    private final int size;
    private final String permission;
    private final List<ServerShopItem> items = new ArrayList<>();

    public ShopSection(String id, String displayName, Material icon, int slot, int size, String permission) {
        this.id = id;
        // A null or blank display name falls back to the id.
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
        this.icon = icon == null ? Material.CHEST : icon;
        this.slot = slot;
        this.size = size;
        this.permission = permission == null ? "" : permission;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getIcon() {
        return icon;
    }

    public int getSlot() {
        return slot;
    }

    public int getSize() {
        return size;
    }

    public String getPermission() {
        return permission;
    }

    /**
     * A blank permission opens the section to every player.
     */
    public boolean hasAccess(Player player) {
        return permission.isBlank() || player.hasPermission(permission);
    }

    /**
     * Returns a copy of the list, so callers cannot add or remove entries. The items themselves
     * are the same objects.
     */
    public List<ServerShopItem> getItems() {
        return new ArrayList<>(items);
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * Null items are ignored, so the list never holds null.
     */
    public void addItem(ServerShopItem item) {
        if (item != null) {
            items.add(item);
        }
    }

    /**
     * Ids are compared without regard to case, and the first match wins. A null id matches
     * nothing, so the method returns null.
     */
    public ServerShopItem getItem(String itemId) {
        for (ServerShopItem item : items) {
            if (item.getId().equalsIgnoreCase(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Uses ServerShopItem.matches, so the first entry of the stack's material wins, and a renamed
     * stack finds no entry.
     */
    public ServerShopItem findMatch(ItemStack stack) {
        for (ServerShopItem item : items) {
            if (item.matches(stack)) {
                return item;
            }
        }
        return null;
    }
}
