package dev.crown.economy.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A player's shop: owner, name, open flag, revenue, its items in the order they were added and an
 * optional linked container, kept as a world name and block coordinates.
 */
public class PlayerShop {

    private final UUID id;
    private final UUID ownerUUID;
    private final String ownerName;
    private final String displayName;
    private final long createdAt;
    private final List<ShopItem> items = new ArrayList<>();
    private boolean open = true;
    private double revenue;

    private String containerWorld;
    private int containerX;
    private int containerY;
    private int containerZ;

    /** A new shop, open, with a fresh id and the current time as its creation time. */
    public PlayerShop(UUID ownerUUID, String ownerName, String displayName) {
        this(UUID.randomUUID(), ownerUUID, ownerName, displayName, System.currentTimeMillis());
    }

    public PlayerShop(UUID id, UUID ownerUUID, String ownerName, String displayName, long createdAt) {
        this.id = id;
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName;
        // A blank name falls back to "<owner>'s Shop", as a missing one does when loading.
        this.displayName = displayName.isBlank() ? ownerName + "'s Shop" : displayName;
        this.createdAt = createdAt;
    }

    /**
     * The key of a block location: world name and block coordinates, e.g. "world:10:64:-3". Equal
     * for every location inside the same block.
     */
    public static String locationKey(Location location) {
        return key(location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private static String key(String world, int x, int y, int z) {
        return world + ":" + x + ":" + y + ":" + z;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean isOwner(UUID uuid) {
        return uuid.equals(ownerUUID);
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public void addRevenue(double amount) {
        this.revenue += amount;
    }

    // ---------------------------------------------------------------------
    // Items
    // ---------------------------------------------------------------------

    /** A copy in the order the items were added; changing it does not change the shop. */
    public List<ShopItem> getItems() {
        return new ArrayList<>(items);
    }

    public int getItemCount() {
        return items.size();
    }

    public void addItem(ShopItem item) {
        items.add(item);
    }

    public boolean removeItem(UUID itemId) {
        return items.removeIf(item -> item.getId().equals(itemId));
    }

    /** The first item whose template is similar to the stack (amount ignored), or null. */
    public ShopItem findSimilar(ItemStack stack) {
        for (ShopItem item : items) {
            if (item.matches(stack)) {
                return item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Container
    // ---------------------------------------------------------------------

    public boolean hasContainer() {
        return containerWorld != null;
    }

    public void setContainer(Location location) {
        setContainer(location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public void setContainer(String world, int x, int y, int z) {
        this.containerWorld = world;
        this.containerX = x;
        this.containerY = y;
        this.containerZ = z;
    }

    public void clearContainer() {
        this.containerWorld = null;
        this.containerX = 0;
        this.containerY = 0;
        this.containerZ = 0;
    }

    /** The same key {@link #locationKey} gives for the container's block, or null without one. */
    public String containerKey() {
        return hasContainer() ? key(containerWorld, containerX, containerY, containerZ) : null;
    }

    public String getContainerWorld() {
        return containerWorld;
    }

    public int getContainerX() {
        return containerX;
    }

    public int getContainerY() {
        return containerY;
    }

    public int getContainerZ() {
        return containerZ;
    }

    /**
     * The container's block location, or null without a container. The world is null when it is
     * not loaded.
     */
    public Location getContainerLocation() {
        if (!hasContainer()) {
            return null;
        }
        return new Location(Bukkit.getWorld(containerWorld), containerX, containerY, containerZ);
    }

    /**
     * The inventory of the linked block, or null when there is no container, its world is not
     * loaded or the block is no longer a container.
     */
    public Inventory getContainerInventory() {
        if (!hasContainer()) {
            return null;
        }
        World world = Bukkit.getWorld(containerWorld);
        if (world == null) {
            return null;
        }
        BlockState state = world.getBlockAt(containerX, containerY, containerZ).getState();
        if (state instanceof Container container) {
            return container.getInventory();
        }
        return null;
    }

    /** "world 10, 64, -3" for a linked container, the fallback otherwise. */
    public String getContainerDescription(String fallback) {
        if (!hasContainer()) {
            return fallback;
        }
        return containerWorld + " " + containerX + ", " + containerY + ", " + containerZ;
    }
}
