/*
 * Keeps all player shops in memory, persists them to a YAML file and moves goods and money between
 * buyers, sellers, owners and linked containers. load() fills the shop map and a location-to-shop
 * index, then starts two repeating tasks: one pulls stock from linked containers, and one saves
 * whenever the dirty flag is set. Every operation that changes a shop calls markDirty(), and saves
 * write a full snapshot built from the maps. buy() and sell() check their preconditions first and
 * then move money before goods, reversing earlier steps when a later payment fails. Config values
 * are read on each call, so a config reload takes effect without reloading shops.
 */
package dev.crown.economy.shop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.YamlStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns every player shop: the stock, the backing containers, taxation, the
 * required-funds check and the automatic restock task.
 */
public class ShopManager {

    /**
     * Outcome codes returned by the management and trading methods instead of exceptions; callers
     * branch on them to choose a message.
     */
    public enum CreateResult { SUCCESS, DISABLED, LIMIT_REACHED, NAME_TAKEN, NOT_ENOUGH_MONEY }
    public enum LinkResult { SUCCESS, NOT_A_CONTAINER, ALREADY_LINKED, NOT_OWNER }
    public enum StockResult { SUCCESS, NO_ITEM, BLACKLISTED, ITEM_LIMIT_REACHED, INVALID_PRICE, DUPLICATE }
    public enum BuyResult {
        SUCCESS, DISABLED, SHOP_CLOSED, OWN_SHOP, NOT_FOR_SALE, OUT_OF_STOCK,
        NOT_ENOUGH_MONEY, ECONOMY_UNAVAILABLE, INVENTORY_FULL
    }
    public enum SellResult {
        SUCCESS, DISABLED, SHOP_CLOSED, OWN_SHOP, NOT_BUYING, NOT_ENOUGH_ITEMS,
        SHOP_FULL, OWNER_BROKE, ECONOMY_UNAVAILABLE
    }

    private final CrownEconomy plugin;
    /**
     * Every loaded shop, keyed by its own id; the single source for lookups, restocking and
     * snapshots.
     */
    private final Map<UUID, PlayerShop> shops = new ConcurrentHashMap<>();
    /**
     * Maps a container's location key to the id of the shop linked to it, so a block belongs to at
     * most one shop; linkContainer, unlinkContainer, deleteShop and loadShop keep it in step with
     * each shop's container.
     */
    private final Map<String, UUID> containerIndex = new ConcurrentHashMap<>();
    private YamlStorage storage;
    private BukkitTask restockTask;
    private BukkitTask saveTask;
    /**
     * Set by markDirty() and cleared just before a save; volatile so a write from one thread is
     * seen by the save timer.
     */
    private volatile boolean dirty;

    public ShopManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds all state from disk: both maps are emptied first, so shops that are only in memory
     * are lost unless saved beforehand, as reload() does.
     */
    public void load() {
        shops.clear();
        containerIndex.clear();
        // A new storage object is created on every load and is then used by saveAll() and
        // saveAsync().
        storage = new YamlStorage(plugin, new File(plugin.getDataFolder(), "shops.yml"));
        YamlConfiguration yaml = storage.load();

        ConfigurationSection section = yaml.getConfigurationSection("shops");
        if (section != null) {
            // Each shop is loaded in its own try block, so a malformed entry (for example a key
            // that is not a UUID) is logged and skipped while the other shops still load.
            for (String key : section.getKeys(false)) {
                try {
                    loadShop(yaml, key);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load shop " + key + ": " + e.getMessage());
                }
            }
        }

        // Tasks start only after the maps are filled, so the first restock run sees the loaded
        // shops.
        startTasks();
    }

    public void reload() {
        // Saves first because load() clears the maps; tasks are cancelled so no timer runs against
        // the half-cleared state, and load() starts them again.
        saveAll();
        cancelTasks();
        load();
    }

    public void shutdown() {
        // Tasks are cancelled before the final save so no timer fires during or after it.
        cancelTasks();
        saveAll();
    }

    public void saveAll() {
        if (storage == null) {
            return;
        }
        // The flag is cleared before the snapshot is built, so a change made while writing marks
        // the manager dirty again and is picked up by the next timed save.
        dirty = false;
        storage.saveNow(buildSnapshot());
    }

    /**
     * Same as saveAll(), except the finished configuration goes to storage.saveAsync(); the
     * snapshot itself is still built on the calling thread.
     */
    public void saveAsync() {
        if (storage == null) {
            return;
        }
        dirty = false;
        storage.saveAsync(buildSnapshot());
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("player-shops.enabled", true);
    }

    // ---------------------------------------------------------------------
    // Lookups
    // ---------------------------------------------------------------------

    public Collection<PlayerShop> getShops() {
        // Returns the map's live values view rather than a copy, so it reflects later additions
        // and removals.
        return shops.values();
    }

    /**
     * Lists only open shops that stock at least one item, sorted by display name ignoring case, in
     * a new list on each call.
     */
    public List<PlayerShop> getBrowsableShops() {
        List<PlayerShop> result = new ArrayList<>();
        for (PlayerShop shop : shops.values()) {
            if (shop.isOpen() && shop.getItemCount() > 0) {
                result.add(shop);
            }
        }
        result.sort(Comparator.comparing(PlayerShop::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    public List<PlayerShop> getShops(UUID ownerUUID) {
        List<PlayerShop> result = new ArrayList<>();
        for (PlayerShop shop : shops.values()) {
            if (shop.isOwner(ownerUUID)) {
                result.add(shop);
            }
        }
        // Oldest first, so index 0 is the owner's first shop.
        result.sort(Comparator.comparingLong(PlayerShop::getCreatedAt));
        return result;
    }

    public PlayerShop getShop(UUID id) {
        return shops.get(id);
    }

    /**
     * Display names are compared ignoring case, so "Tools" and "tools" count as the same name for
     * createShop's NAME_TAKEN check.
     */
    public PlayerShop getShopByName(UUID ownerUUID, String name) {
        for (PlayerShop shop : getShops(ownerUUID)) {
            if (shop.getDisplayName().equalsIgnoreCase(name)) {
                return shop;
            }
        }
        return null;
    }

    /** The shop whose backing container is at this location, or null. */
    public PlayerShop getShopAt(Location location) {
        if (location == null) {
            return null;
        }
        // Null if no shop is linked at that key; the id is then resolved through the shop map.
        UUID id = containerIndex.get(PlayerShop.locationKey(location));
        return id == null ? null : shops.get(id);
    }

    public int getShopLimit(Player player) {
        // Walks the configured shop-limits entries in order and takes the first one that applies,
        // starting from 1 when none does.
        int limit = 1;
        List<Map<?, ?>> limits = plugin.getConfigManager().getConfig()
                .getMapList("player-shops.shop-limits");
        for (Map<?, ?> entry : limits) {
            // An entry without a permission key is treated as "default" and applies to every
            // player, which stops the search at that entry.
            String permission = String.valueOf(entry.containsKey("permission")
                    ? entry.get("permission") : "default");
            // A non-numeric or missing limit falls back to 1; a decimal such as 2.9 is truncated
            // to 2.
            int value = parseInt(entry.get("limit"), 1);
            if ("default".equalsIgnoreCase(permission) || player.hasPermission(permission)) {
                // A negative limit is clamped to 0, so such a player cannot create shops.
                limit = Math.max(0, value);
                break;
            }
        }
        // The config-derived limit is passed to the permission integration together with the meta
        // key and permission prefix, and its result is the final limit.
        return plugin.getLuckPerms().resolveLimit(player,
                plugin.getConfigManager().getConfig().getString("player-shops.shop-limit-meta",
                        "crowneconomy.shop-limit"),
                "crowneconomy.shop.limit", limit);
    }

    public int getMaxItemsPerShop() {
        // Both limits are at least 1 even if the config holds 0 or a negative value.
        return Math.max(1, plugin.getConfigManager().getConfig().getInt("player-shops.max-items-per-shop", 27));
    }

    public int getMaxStockPerItem() {
        return Math.max(1, plugin.getConfigManager().getConfig().getInt("player-shops.max-stock-per-item", 2304));
    }

    public double getTaxRate() {
        // A percentage: buy() divides it by 100, so 5 means 5 % of the price is withheld from the
        // owner.
        return Math.max(0, plugin.getConfigManager().getConfig().getDouble("player-shops.tax-rate", 0));
    }

    public double getCreationCost() {
        return Math.max(0, plugin.getConfigManager().getConfig().getDouble("player-shops.creation-cost", 0));
    }

    public boolean isSellingToShopsAllowed() {
        return plugin.getConfigManager().getConfig().getBoolean("player-shops.allow-selling-to-shops", true);
    }

    public boolean requiresOwnerFunds() {
        return plugin.getConfigManager().getConfig().getBoolean("player-shops.require-owner-funds", true);
    }

    public boolean isContainerMaterial(Material material) {
        List<String> configured = plugin.getConfigManager().getConfig()
                .getStringList("player-shops.container-materials");
        // Without a configured list, only chests, trapped chests and barrels qualify; once the
        // list has any entry, only listed material names count (matched ignoring case).
        if (configured.isEmpty()) {
            return material == Material.CHEST || material == Material.TRAPPED_CHEST
                    || material == Material.BARREL;
        }
        for (String name : configured) {
            if (name != null && name.equalsIgnoreCase(material.name())) {
                return true;
            }
        }
        return false;
    }

    public boolean isBlacklisted(ItemStack item) {
        // Null or air is reported as blacklisted, so callers never stock nothing.
        if (item == null || item.getType().isAir()) {
            return true;
        }
        List<String> configured = plugin.getConfigManager().getConfig()
                .getStringList("player-shops.blacklisted-materials");
        // The general blacklist from the config manager is used only when the shop-specific list
        // is empty.
        if (configured.isEmpty()) {
            configured = plugin.getConfigManager().getBlacklistedMaterials();
        }
        for (String name : configured) {
            if (name != null && name.equalsIgnoreCase(item.getType().name())) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Management
    // ---------------------------------------------------------------------

    public CreateResult createShop(Player player, String name) {
        // Checks run in order (enabled, limit, name, money), so the first failing one decides the
        // result and nothing is charged before all the others pass.
        if (!isEnabled()) {
            return CreateResult.DISABLED;
        }
        if (getShops(player.getUniqueId()).size() >= getShopLimit(player)) {
            return CreateResult.LIMIT_REACHED;
        }
        if (getShopByName(player.getUniqueId(), name) != null) {
            return CreateResult.NAME_TAKEN;
        }
        double cost = getCreationCost();
        if (cost > 0) {
            // When a cost is set, a disabled economy also counts as not enough money; the cost is
            // withdrawn before the shop exists.
            if (!plugin.getEconomy().isEnabled() || !plugin.getEconomy().has(player, cost)) {
                return CreateResult.NOT_ENOUGH_MONEY;
            }
            plugin.getEconomy().withdraw(player, cost);
        }
        // The new shop has no container and no items; it is only placed in the map, and saved on
        // the next timed or explicit save.
        PlayerShop shop = new PlayerShop(player.getUniqueId(), player.getName(), name);
        shops.put(shop.getId(), shop);
        markDirty();
        return CreateResult.SUCCESS;
    }

    public boolean deleteShop(PlayerShop shop) {
        if (shop == null) {
            return false;
        }
        // Stock is returned while the container is still linked, so returnStockToOwner can put
        // items back into it; the index entry and the shop are removed afterwards.
        returnStockToOwner(shop);
        if (shop.hasContainer()) {
            containerIndex.remove(shop.containerKey());
        }
        shops.remove(shop.getId());
        markDirty();
        return true;
    }

    public LinkResult linkContainer(Player player, PlayerShop shop, Block block) {
        // Ownership is checked before the block, so a non-owner gets NOT_OWNER even for a
        // non-container block.
        if (shop == null || !shop.isOwner(player.getUniqueId())) {
            return LinkResult.NOT_OWNER;
        }
        if (block == null || !isContainerMaterial(block.getType())) {
            return LinkResult.NOT_A_CONTAINER;
        }
        String key = PlayerShop.locationKey(block.getLocation());
        UUID existing = containerIndex.get(key);
        // Relinking a shop to its own container is allowed; only a block owned by a different shop
        // is refused.
        if (existing != null && !existing.equals(shop.getId())) {
            return LinkResult.ALREADY_LINKED;
        }
        // The old location's index entry is dropped so the shop never holds two keys.
        if (shop.hasContainer()) {
            containerIndex.remove(shop.containerKey());
        }
        shop.setContainer(block.getLocation());
        containerIndex.put(key, shop.getId());
        markDirty();
        return LinkResult.SUCCESS;
    }

    public void unlinkContainer(PlayerShop shop) {
        if (shop == null || !shop.hasContainer()) {
            return;
        }
        containerIndex.remove(shop.containerKey());
        shop.clearContainer();
        markDirty();
    }

    // ---------------------------------------------------------------------
    // Stock
    // ---------------------------------------------------------------------

    /**
     * Stocks a new item type in a shop. At least one of the two prices must be
     * positive. Stock is not moved here – use {@link #depositStockFromInventory}.
     */
    public StockResult addItem(PlayerShop shop, ItemStack item, double buyPrice, double sellPrice) {
        // Checks run from the item itself to the shop limits; cloning the stack keeps later
        // changes to the caller's item out of the stored template.
        if (item == null || item.getType().isAir()) {
            return StockResult.NO_ITEM;
        }
        if (isBlacklisted(item)) {
            return StockResult.BLACKLISTED;
        }
        if (shop.getItemCount() >= getMaxItemsPerShop()) {
            return StockResult.ITEM_LIMIT_REACHED;
        }
        // A zero or negative price disables that direction: buy() refuses a buy price of 0 or
        // less, so an item with only a sell price is buy-only for the shop.
        if (buyPrice <= 0 && sellPrice <= 0) {
            return StockResult.INVALID_PRICE;
        }
        if (shop.findSimilar(item) != null) {
            return StockResult.DUPLICATE;
        }
        ShopItem shopItem = new ShopItem(item.clone(), buyPrice, sellPrice);
        shop.addItem(shopItem);
        markDirty();
        return StockResult.SUCCESS;
    }

    // ---------------------------------------------------------------------
    // Trading
    // ---------------------------------------------------------------------

    /**
     * Sells {@code bundles} bundles of an item to a buyer. If the owner cannot
     * be paid, the buyer's money is refunded and nothing else moves.
     */
    public BuyResult buy(Player buyer, PlayerShop shop, ShopItem item, int bundles) {
        if (!isEnabled()) {
            return BuyResult.DISABLED;
        }
        if (shop == null || item == null) {
            return BuyResult.NOT_FOR_SALE;
        }
        if (!shop.isOpen()) {
            return BuyResult.SHOP_CLOSED;
        }
        if (shop.isOwner(buyer.getUniqueId())) {
            return BuyResult.OWN_SHOP;
        }
        if (item.getBuyPrice() <= 0) {
            return BuyResult.NOT_FOR_SALE;
        }
        if (!plugin.getEconomy().isEnabled()) {
            return BuyResult.ECONOMY_UNAVAILABLE;
        }
        // Quantities are in bundles: with 3 bundles and a bundle size of 16 the buyer gets 48
        // items; a bundles value of 0 or less is treated as 1.
        int amount = Math.max(1, bundles) * item.getBundleSize();
        if (!item.isUnlimited()) {
            // The container is drained into stock first, so goods in the linked chest count toward
            // availability before OUT_OF_STOCK is decided.
            restockFromContainer(shop, item);
            if (item.getStock() < amount) {
                return BuyResult.OUT_OF_STOCK;
            }
        }
        // The buy price is per bundle: 3 bundles at 10.0 cost 30.0.
        double price = item.getBuyPrice() * Math.max(1, bundles);
        if (!plugin.getEconomy().has(buyer, price)) {
            return BuyResult.NOT_ENOUGH_MONEY;
        }
        // Counts only room in storage slots, so giveItems below should not have to drop anything
        // on the ground.
        if (countFreeSpace(buyer.getInventory(), item.getTemplate()) < amount) {
            return BuyResult.INVENTORY_FULL;
        }
        // Move the goods and the money together.
        if (!plugin.getEconomy().withdraw(buyer, price)) {
            return BuyResult.NOT_ENOUGH_MONEY;
        }
        // With a price of 100 and a tax rate of 5, tax is 5 and the owner receives 95; the tax is
        // simply not deposited anywhere.
        double tax = price * (getTaxRate() / 100.0);
        double toOwner = Math.max(0, price - tax);
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwnerUUID());
        // If paying the owner fails, the full price goes back to the buyer and no items or stock
        // move.
        if (!plugin.getEconomy().deposit(owner, toOwner)) {
            plugin.getEconomy().deposit(buyer, price);
            return BuyResult.ECONOMY_UNAVAILABLE;
        }
        // Goods move only after both money transfers succeeded; stock is reduced afterwards by the
        // same amount.
        giveItems(buyer, item.getTemplate(), amount);
        if (!item.isUnlimited()) {
            item.removeStock(amount);
        }
        // Revenue counts the after-tax amount the owner actually received.
        shop.addRevenue(toOwner);
        Player ownerOnline = Bukkit.getPlayer(shop.getOwnerUUID());
        if (ownerOnline != null && ownerOnline.isOnline()) {
            ownerOnline.sendMessage(plugin.getConfigManager().getMessage("player-shops.owner-sold",
                    Map.of("{item}", item.getDisplayName(), "{amount}", String.valueOf(amount),
                            "{buyer}", buyer.getName(),
                            "{price}", plugin.getConfigManager().formatPrice(toOwner),
                            "{shop}", shop.getDisplayName())));
        }
        // The statistics record both the gross price paid and the owner's share.
        plugin.getStatsManager().recordShopPurchase(buyer, shop, item.getDisplayName(), amount, price, toOwner);
        markDirty();
        return BuyResult.SUCCESS;
    }

    /**
     * Buys {@code bundles} bundles of an item from a seller – the inverse of
     * {@link #buy}.
     */
    public SellResult sell(Player seller, PlayerShop shop, ShopItem item, int bundles) {
        if (!isEnabled()) {
            return SellResult.DISABLED;
        }
        // The global switch, a missing shop or item, and an item that is not sellable all report
        // NOT_BUYING.
        if (!isSellingToShopsAllowed() || shop == null || item == null || !item.isSellable()) {
            return SellResult.NOT_BUYING;
        }
        if (!shop.isOpen()) {
            return SellResult.SHOP_CLOSED;
        }
        if (shop.isOwner(seller.getUniqueId())) {
            return SellResult.OWN_SHOP;
        }
        if (!plugin.getEconomy().isEnabled()) {
            return SellResult.ECONOMY_UNAVAILABLE;
        }
        int amount = Math.max(1, bundles) * item.getBundleSize();
        // Amounts follow buy(): bundles times bundle size, at least one bundle.
        if (countMatching(seller.getInventory(), item.getTemplate()) < amount) {
            return SellResult.NOT_ENOUGH_ITEMS;
        }
        double price = item.getSellPrice() * Math.max(1, bundles);
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwnerUUID());
        // When owner funds are required, the owner pays first; if the setting is off, the seller
        // is paid without debiting anyone.
        if (requiresOwnerFunds()) {
            if (!plugin.getEconomy().has(owner, price)) {
                return SellResult.OWNER_BROKE;
            }
            if (!plugin.getEconomy().withdraw(owner, price)) {
                return SellResult.OWNER_BROKE;
            }
        }
        // The shop must have room for the goods.
        int stockBefore = item.getStock();
        // The stock level before storing is kept so a failed payout can take back exactly the
        // virtual stock this sale added; unlimited items skip storing altogether.
        if (!item.isUnlimited()) {
            // If the goods do not fit, the owner's money is returned and the seller keeps the
            // items.
            if (!storeIncomingStock(shop, item, amount)) {
                if (requiresOwnerFunds()) {
                    plugin.getEconomy().deposit(owner, price);
                }
                return SellResult.SHOP_FULL;
            }
        }
        // The seller's items are taken only after they have a place in the shop.
        removeItems(seller.getInventory(), item.getTemplate(), amount);
        // A failed payout reverses the trade: the owner is refunded, the seller gets the items
        // back, and what went into the stock or the linked container is taken off again.
        if (!plugin.getEconomy().deposit(seller, price)) {
            if (requiresOwnerFunds()) {
                plugin.getEconomy().deposit(owner, price);
            }
            giveItems(seller, item.getTemplate(), amount);
            if (!item.isUnlimited()) {
                // With 100 items sold, 84 fitting in the container and 16 kept as virtual stock,
                // virtual is 16, so 16 leave the stock and 84 are removed from the container.
                int virtual = item.getStock() - stockBefore;
                item.removeStock(virtual);
                if (amount > virtual) {
                    removeItems(shop.getContainerInventory(), item.getTemplate(), amount - virtual);
                }
            }
            return SellResult.ECONOMY_UNAVAILABLE;
        }
        // The owner is notified only when online; the message uses the full price, since no tax is
        // taken on sales.
        Player ownerOnline = Bukkit.getPlayer(shop.getOwnerUUID());
        if (ownerOnline != null && ownerOnline.isOnline()) {
            ownerOnline.sendMessage(plugin.getConfigManager().getMessage("player-shops.owner-bought",
                    Map.of("{item}", item.getDisplayName(), "{amount}", String.valueOf(amount),
                            "{seller}", seller.getName(),
                            "{price}", plugin.getConfigManager().formatPrice(price),
                            "{shop}", shop.getDisplayName())));
        }
        plugin.getStatsManager().recordShopSale(seller, shop, item.getDisplayName(), amount, price);
        markDirty();
        return SellResult.SUCCESS;
    }

    // ---------------------------------------------------------------------
    // Containers & stock transfers
    // ---------------------------------------------------------------------

    /**
     * Pulls matching items from the linked container into the item's stock,
     * up to the per-item stock limit.
     */
    public int restockFromContainer(PlayerShop shop, ShopItem item) {
        // Only finite, auto-restocking items of shops with a container are refilled; every other
        // case moves nothing and returns 0.
        if (shop == null || item == null || item.isUnlimited() || !item.isAutoRestock() || !shop.hasContainer()) {
            return 0;
        }
        Inventory inventory = shop.getContainerInventory();
        if (inventory == null) {
            return 0;
        }
        // With a limit of 2304 and stock 2290, room is 14, so at most 14 items are pulled in this
        // call.
        int room = getMaxStockPerItem() - item.getStock();
        if (room <= 0) {
            return 0;
        }
        int moved = 0;
        ItemStack[] contents = inventory.getContents();
        // Slots are scanned from the first one, and the loop stops as soon as the room is used up.
        for (int slot = 0; slot < contents.length && room > 0; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || !item.matches(stack)) {
                continue;
            }
            int take = Math.min(stack.getAmount(), room);
            if (take <= 0) {
                continue;
            }
            // A fully taken stack empties the slot; a partial take shrinks it, so 14 taken from a
            // stack of 32 leaves 18 in the chest.
            if (take >= stack.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                inventory.setItem(slot, stack);
            }
            item.addStock(take);
            room -= take;
            moved += take;
        }
        // The dirty flag is set only when something moved, so idle restock runs do not trigger
        // saves.
        if (moved > 0) {
            markDirty();
        }
        return moved;
    }

    /**
     * Returns the total number of items moved across all of the shop's items.
     */
    public int restockShop(PlayerShop shop) {
        int total = 0;
        for (ShopItem item : shop.getItems()) {
            total += restockFromContainer(shop, item);
        }
        return total;
    }

    /** Moves matching items from a player's inventory into an item's stock. */
    public int depositStockFromInventory(Player player, PlayerShop shop, ShopItem item) {
        // Moves as much as fits under the per-item limit: with room for 100 and 250 matching items
        // held, 100 move and 150 stay with the player.
        int room = getMaxStockPerItem() - item.getStock();
        if (room <= 0) {
            return 0;
        }
        int available = countMatching(player.getInventory(), item.getTemplate());
        int amount = Math.min(room, available);
        if (amount <= 0) {
            return 0;
        }
        removeItems(player.getInventory(), item.getTemplate(), amount);
        item.addStock(amount);
        markDirty();
        return amount;
    }

    /** Moves stocked items from an item's stock into a player's inventory. */
    public int withdrawStockToInventory(Player player, ShopItem item) {
        // Capped by both the stock and the player's free space, so nothing is dropped; returns 0
        // when either is zero.
        int amount = Math.min(item.getStock(), countFreeSpace(player.getInventory(), item.getTemplate()));
        if (amount <= 0) {
            return 0;
        }
        giveItems(player, item.getTemplate(), amount);
        item.removeStock(amount);
        markDirty();
        return amount;
    }

    /**
     * Only raises the flag; the timed task or an explicit save does the writing.
     */
    public void markDirty() {
        dirty = true;
    }

    // ---------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------

    private boolean storeIncomingStock(PlayerShop shop, ShopItem item, int amount) {
        // With a linked container, goods go into the container first in stack-sized pieces, and
        // whatever does not fit becomes virtual stock; without one, everything is virtual stock.
        Inventory inventory = shop.getContainerInventory();
        if (inventory != null) {
            ItemStack template = item.getTemplate().clone();
            int remaining = amount;
            while (remaining > 0) {
                int stack = Math.min(template.getMaxStackSize(), remaining);
                ItemStack clone = template.clone();
                clone.setAmount(stack);
                // addItem returns what it could not place; an empty map means the whole piece fit.
                Map<Integer, ItemStack> overflow = inventory.addItem(clone);
                if (!overflow.isEmpty()) {
                    // Whatever did not fit stays as virtual stock.
                    int notStored = overflow.values().stream().mapToInt(ItemStack::getAmount).sum();
                    // Example: 100 items in stacks of 64; the first 64 fit, then only 20 of the
                    // remaining 36 fit, so remaining drops from 36 to 16 and those 16 are offered
                    // as virtual stock.
                    remaining -= stack - notStored;
                    // If the virtual stock accepts the rest, the sale can proceed; otherwise
                    // amount - remaining (84 in the example) items are taken back out of the
                    // container and the call reports failure.
                    if (storeVirtualStock(item, remaining)) {
                        return true;
                    }
                    // Refused: the copies already put in the container are taken out again.
                    removeItems(inventory, template, amount - remaining);
                    return false;
                }
                remaining -= stack;
            }
            return true;
        }
        // Without a container inventory, the whole amount must fit under the per-item stock limit.
        return storeVirtualStock(item, amount);
    }

    /**
     * A zero or negative amount is accepted as a no-op, which lets storeIncomingStock finish when
     * overflow is zero.
     */
    private boolean storeVirtualStock(ShopItem item, int amount) {
        if (amount <= 0) {
            return true;
        }
        // All or nothing: 2300 in stock plus 10 with a limit of 2304 is refused entirely rather
        // than partly stored.
        if (item.getStock() + amount > getMaxStockPerItem()) {
            return false;
        }
        item.addStock(amount);
        return true;
    }

    /**
     * For each finite item with stock, the stock is split into stack-sized pieces and each piece
     * goes to the first place that takes it, after which the item's stock is set to 0.
     */
    private void returnStockToOwner(PlayerShop shop) {
        Player owner = Bukkit.getPlayer(shop.getOwnerUUID());
        Inventory inventory = shop.getContainerInventory();
        for (ShopItem item : shop.getItems()) {
            int amount = item.getStock();
            if (amount <= 0 || item.isUnlimited()) {
                continue;
            }
            ItemStack template = item.getTemplate().clone();
            while (amount > 0) {
                int stack = Math.min(template.getMaxStackSize(), amount);
                ItemStack clone = template.clone();
                clone.setAmount(stack);
                amount -= stack;
                // The container is tried first, and a piece counts as placed there only if it fit
                // completely.
                if (inventory != null && inventory.addItem(clone).isEmpty()) {
                    continue;
                }
                // Otherwise an online owner receives the piece, with any overflow dropped at their
                // feet; if the owner is offline, it is dropped at the container's location when
                // that world is loaded.
                if (owner != null && owner.isOnline()) {
                    Map<Integer, ItemStack> overflow = owner.getInventory().addItem(clone);
                    overflow.values().forEach(leftover -> owner.getWorld()
                            .dropItemNaturally(owner.getLocation(), leftover));
                } else if (shop.getContainerLocation() != null && shop.getContainerLocation().getWorld() != null) {
                    shop.getContainerLocation().getWorld().dropItemNaturally(shop.getContainerLocation(), clone);
                }
            }
            item.setStock(0);
        }
    }

    /**
     * Splits the amount into stacks of the item's maximum size (150 of a 64-stack item gives 64,
     * 64 and 22) and drops anything that does not fit at the player's location.
     */
    private void giveItems(Player player, ItemStack template, int amount) {
        ItemStack item = template.clone();
        int remaining = amount;
        while (remaining > 0) {
            int stack = Math.min(item.getMaxStackSize(), remaining);
            ItemStack clone = item.clone();
            clone.setAmount(stack);
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(clone);
            overflow.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            remaining -= stack;
        }
    }

    /**
     * Matches with isSimilar, which ignores the stack amount, and takes from the lowest slots
     * first; if fewer than amount are present, it removes what there is and returns silently.
     */
    private void removeItems(Inventory inventory, ItemStack template, int amount) {
        int remaining = amount;
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || !stack.isSimilar(template)) {
                continue;
            }
            int take = Math.min(stack.getAmount(), remaining);
            if (take >= stack.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                inventory.setItem(slot, stack);
            }
            remaining -= take;
        }
    }

    /**
     * Sums the amounts of all slots similar to the template, over the inventory's full contents.
     */
    private int countMatching(Inventory inventory, ItemStack template) {
        int total = 0;
        for (ItemStack stack : inventory.getContents()) {
            if (stack != null && stack.isSimilar(template)) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /**
     * Counts room for the template in storage slots only: each empty slot adds a full stack and
     * each similar partial stack adds its gap, so with a stack size of 64, two empty slots and one
     * stack of 40 give 128 + 24 = 152.
     */
    private int countFreeSpace(Inventory inventory, ItemStack template) {
        int free = 0;
        int max = template.getMaxStackSize();
        ItemStack[] contents = inventory.getStorageContents();
        for (ItemStack stack : contents) {
            if (stack == null || stack.getType().isAir()) {
                free += max;
            } else if (stack.isSimilar(template)) {
                free += Math.max(0, max - stack.getAmount());
            }
        }
        return free;
    }

    private void startTasks() {
        cancelTasks();
        // Seconds are converted to server ticks at 20 per second, with floors of 5 s for
        // restocking and 30 s for saving; the defaults of 30 s and 120 s give 600 and 2400 ticks.
        long restockTicks = 20L * Math.max(5,
                plugin.getConfigManager().getConfig().getInt("player-shops.restock-interval-seconds", 30));
        long saveTicks = 20L * Math.max(30,
                plugin.getConfigManager().getConfig().getInt("player-shops.auto-save-seconds", 120));
        restockTask = Bukkit.getScheduler().runTaskTimer(plugin, this::runAutoRestock,
                restockTicks, restockTicks);
        // The save timer writes only when something changed since the last save.
        saveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (dirty) {
                saveAsync();
            }
        }, saveTicks, saveTicks);
    }

    /**
     * Skips everything while shops are disabled, and skips shops without a linked container.
     */
    private void runAutoRestock() {
        if (!isEnabled()) {
            return;
        }
        for (PlayerShop shop : shops.values()) {
            if (shop.hasContainer()) {
                restockShop(shop);
            }
        }
    }

    /**
     * Fields are nulled after cancelling, so calling this twice, or before any tasks exist, is
     * harmless.
     */
    private void cancelTasks() {
        if (restockTask != null) {
            restockTask.cancel();
            restockTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    // ---------------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------------

    private void loadShop(YamlConfiguration yaml, String key) {
        // Reads one shop from the layout buildSnapshot writes; a key or owner that is not a valid
        // UUID throws, and load() then skips the shop.
        String base = "shops." + key + ".";
        UUID id = UUID.fromString(key);
        UUID owner = UUID.fromString(yaml.getString(base + "owner", ""));
        String ownerName = yaml.getString(base + "owner-name", "Unknown");
        String name = yaml.getString(base + "name", ownerName + "'s Shop");
        // A missing creation time becomes the load time, which moves that shop to the end of its
        // owner's list.
        long created = yaml.getLong(base + "created-at", System.currentTimeMillis());

        PlayerShop shop = new PlayerShop(id, owner, ownerName, name, created);
        shop.setOpen(yaml.getBoolean(base + "open", true));
        shop.setRevenue(yaml.getDouble(base + "revenue", 0));

        String containerWorld = yaml.getString(base + "container.world", "");
        // A blank or missing world means no container is linked; otherwise the coordinates are
        // restored and the location is entered in the index.
        if (containerWorld != null && !containerWorld.isBlank()) {
            shop.setContainer(containerWorld, yaml.getInt(base + "container.x"),
                    yaml.getInt(base + "container.y"), yaml.getInt(base + "container.z"));
            containerIndex.put(shop.containerKey(), shop.getId());
        }

        ConfigurationSection items = yaml.getConfigurationSection(base + "items");
        if (items != null) {
            for (String itemKey : items.getKeys(false)) {
                String itemBase = base + "items." + itemKey + ".";
                ItemStack template = yaml.getItemStack(itemBase + "item");
                // Item entries with no stored stack, or an air stack, are dropped silently.
                if (template == null || template.getType().isAir()) {
                    continue;
                }
                // Item keys that are not UUIDs get a fresh random id, which is what the next save
                // writes.
                shop.addItem(new ShopItem(
                        parseUuid(itemKey),
                        template,
                        yaml.getDouble(itemBase + "buy-price"),
                        yaml.getDouble(itemBase + "sell-price"),
                        yaml.getInt(itemBase + "stock"),
                        yaml.getBoolean(itemBase + "unlimited", false),
                        yaml.getBoolean(itemBase + "auto-restock", true)));
            }
        }
        // The shop becomes visible only after all of its fields and items are set.
        shops.put(shop.getId(), shop);
    }

    /**
     * Builds a fresh configuration from the in-memory maps on each call, so shops deleted in
     * memory disappear from the file on the next save.
     */
    private YamlConfiguration buildSnapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (PlayerShop shop : shops.values()) {
            String base = "shops." + shop.getId() + ".";
            yaml.set(base + "owner", shop.getOwnerUUID().toString());
            yaml.set(base + "owner-name", shop.getOwnerName());
            yaml.set(base + "name", shop.getDisplayName());
            yaml.set(base + "open", shop.isOpen());
            yaml.set(base + "revenue", shop.getRevenue());
            yaml.set(base + "created-at", shop.getCreatedAt());
            // Container fields are written only for linked shops, which loadShop reads back as
            // unlinked when the world is absent.
            if (shop.hasContainer()) {
                yaml.set(base + "container.world", shop.getContainerWorld());
                yaml.set(base + "container.x", shop.getContainerX());
                yaml.set(base + "container.y", shop.getContainerY());
                yaml.set(base + "container.z", shop.getContainerZ());
            }
            for (ShopItem item : shop.getItems()) {
                String itemBase = base + "items." + item.getId() + ".";
                yaml.set(itemBase + "item", item.getItem());
                yaml.set(itemBase + "buy-price", item.getBuyPrice());
                yaml.set(itemBase + "sell-price", item.getSellPrice());
                yaml.set(itemBase + "stock", item.getStock());
                yaml.set(itemBase + "unlimited", item.isUnlimited());
                yaml.set(itemBase + "auto-restock", item.isAutoRestock());
            }
        }
        return yaml;
    }

    /**
     * Never throws: any unparseable input yields a new random UUID.
     */
    private UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (Exception ignored) {
            return UUID.randomUUID();
        }
    }

    /**
     * Accepts any Number (truncating decimals) or a numeric string; null becomes the text "null",
     * fails to parse and returns the default.
     */
    private int parseInt(Object value, int def) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return def;
        }
    }
}
