/*
 * Loads the server shop catalogue from shop.yml into sections keyed by lowercase id, and runs buy,
 * sell, sell-hand and sell-all against the player's inventory and the economy. A buy price is the
 * per-unit price times units. A sell payout is further scaled by a per-player multiplier from the
 * LuckPerms hook and reduced by a configured tax. Each transaction checks the enabled flag,
 * permissions, item state and economy in a fixed order before changing anything, and puts items
 * back when a deposit fails. Settings other than the catalogue are read fresh from the main config
 * on every call.
 */
package dev.crown.economy.servershop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.GuiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ServerShopManager {

    private final CrownEconomy plugin;
    /**
     * Sections are kept in the order they were inserted, keyed by lowercase id. getSections
     * re-sorts them by slot, so this order only breaks ties.
     */
    private final Map<String, ShopSection> sections = new LinkedHashMap<>();
    private File shopFile;

    public ServerShopManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // The map is cleared first, so a reload drops sections that were removed from the file.
        sections.clear();
        shopFile = new File(plugin.getDataFolder(), "shop.yml");
        if (!shopFile.exists()) {
            // The bundled default file is copied only when none exists; the false flag keeps an
            // existing file from being overwritten.
            plugin.saveResource("shop.yml", false);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(shopFile);
        ConfigurationSection sectionsSection = config.getConfigurationSection("sections");
        if (sectionsSection == null) {
            plugin.getLogger().warning("shop.yml has no sections, the server shop will be empty.");
            // When the file has no sections key, the map stays empty, so lookups return null and
            // the counts are 0.
            return;
        }

        for (String sectionId : sectionsSection.getKeys(false)) {
            String basePath = "sections." + sectionId + ".";
            // Missing keys fall back as follows: the display name to the id, the icon to chest,
            // the slot to -1, and the size to 54. sanitizeSize then turns the size into a valid
            // chest size.
            ShopSection section = new ShopSection(
                    sectionId,
                    config.getString(basePath + "display-name", sectionId),
                    GuiUtil.parseMaterial(config.getString(basePath + "icon", "CHEST"), Material.CHEST),
                    config.getInt(basePath + "slot", -1),
                    sanitizeSize(config.getInt(basePath + "size", 54)),
                    config.getString(basePath + "permission", ""));

            ConfigurationSection itemsSection = config.getConfigurationSection(basePath + "items");
            if (itemsSection != null) {
                for (String itemId : itemsSection.getKeys(false)) {
                    String itemPath = basePath + "items." + itemId + ".";
                    // AIR is used as the fallback to signal an unknown material name. That item is
                    // skipped with a warning, and the rest of the section still loads.
                    Material material = GuiUtil.parseMaterial(config.getString(itemPath + "material", "STONE"), Material.AIR);
                    if (material == Material.AIR) {
                        plugin.getLogger().warning("Unknown material for shop item " + sectionId + "." + itemId);
                        continue;
                    }
                    section.addItem(new ServerShopItem(
                            itemId,
                            material,
                            config.getInt(itemPath + "amount", 1),
                            config.getDouble(itemPath + "buy-price", 0),
                            config.getDouble(itemPath + "sell-price", 0),
                            config.getString(itemPath + "permission", ""),
                            config.getString(itemPath + "display-name", ""),
                            config.getInt(itemPath + "slot", -1)));
                }
            }
            // Lowercasing makes getSection case-insensitive. Two ids that differ only in case
            // share a key, so the later one in the file replaces the earlier.
            sections.put(sectionId.toLowerCase(Locale.ROOT), section);
        }
    }

    public void reload() {
        load();
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("server-shop.enabled", true);
    }

    /**
     * Returns a new list sorted by slot, so sections left at the default -1 come first. The sort
     * is stable, so sections with equal slots keep their file order.
     */
    public List<ShopSection> getSections() {
        List<ShopSection> result = new ArrayList<>(sections.values());
        result.sort(Comparator.comparingInt(ShopSection::getSlot));
        return result;
    }

    public List<ShopSection> getAccessibleSections(Player player) {
        List<ShopSection> result = new ArrayList<>();
        for (ShopSection section : getSections()) {
            if (section.hasAccess(player)) {
                result.add(section);
            }
        }
        return result;
    }

    public ShopSection getSection(String id) {
        return id == null ? null : sections.get(id.toLowerCase(Locale.ROOT));
    }

    public int getSectionCount() {
        return sections.size();
    }

    public int getItemCount() {
        int count = 0;
        for (ShopSection section : sections.values()) {
            count += section.getItemCount();
        }
        return count;
    }

    /**
     * A missing or empty list falls back to 1, 8, 16, 32 and 64 units.
     */
    public List<Integer> getQuantityOptions() {
        List<Integer> configured = plugin.getConfigManager().getConfig().getIntegerList("server-shop.quantity-options");
        return configured.isEmpty() ? List.of(1, 8, 16, 32, 64) : configured;
    }

    public boolean isSellAllEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("server-shop.allow-sell-all", true);
    }

    /**
     * The tax is clamped only from below. A value above 100 makes gross minus tax negative, and
     * getSellPrice then clamps the payout to 0.
     */
    public double getSellTaxPercent() {
        return Math.max(0, plugin.getConfigManager().getConfig().getDouble("server-shop.sell-tax-percent", 0));
    }

    /**
     * The meta key and permission prefix come from config and are passed to the LuckPerms hook
     * along with the default multiplier. The result is clamped to zero or more.
     */
    public double getSellMultiplier(Player player) {
        double fallback = plugin.getConfigManager().getConfig().getDouble("server-shop.default-sell-multiplier", 1.0);
        String meta = plugin.getConfigManager().getConfig().getString(
                "server-shop.sell-multiplier-meta", "crowneconomy.sell-multiplier");
        String permission = plugin.getConfigManager().getConfig().getString(
                "server-shop.sell-multiplier-permission", "crowneconomy.shop.multiplier");
        return Math.max(0, plugin.getLuckPerms().resolveMultiplier(player, meta, permission, fallback));
    }

    /**
     * Units below 1 are priced as 1 unit. For example, a buy price of 2.5 and 4 units cost 10.0,
     * and each unit is item.getAmount() items.
     */
    public double getBuyPrice(ServerShopItem item, int units) {
        return item.getBuyPrice() * Math.max(1, units);
    }

    /**
     * Example: a sell price of 1.0, 3 units, a multiplier of 1.5 and a 10 percent tax give a gross
     * of 4.5, a tax of 0.45 and a payout of 4.05.
     */
    public double getSellPrice(Player player, ServerShopItem item, int units) {
        double gross = item.getSellPrice() * Math.max(1, units) * getSellMultiplier(player);
        double tax = gross * (getSellTaxPercent() / 100.0);
        return Math.max(0, gross - tax);
    }

    /**
     * Checks run in order and the first failure decides the result. A null section skips the
     * section permission check.
     */
    public BuyResult buy(Player player, ShopSection section, ServerShopItem item, int units) {
        if (!isEnabled()) {
            return BuyResult.DISABLED;
        }
        if (section != null && !section.hasAccess(player)) {
            return BuyResult.NO_PERMISSION;
        }
        if (!item.hasAccess(player) || !player.hasPermission("crowneconomy.shop.buy")) {
            return BuyResult.NO_PERMISSION;
        }
        if (!item.isBuyable()) {
            return BuyResult.NOT_FOR_SALE;
        }
        if (!plugin.getEconomy().isEnabled()) {
            return BuyResult.ECONOMY_UNAVAILABLE;
        }

        // Units multiply the item's amount. For example, 2 units of an item with amount 16 give 32
        // items.
        int total = Math.max(1, units) * item.getAmount();
        double price = getBuyPrice(item, units);
        if (!plugin.getEconomy().has(player, price)) {
            return BuyResult.NOT_ENOUGH_MONEY;
        }
        // Space is checked before the withdrawal, so money is never taken for items that would not
        // fit. giveItems still drops any leftover at the player's location.
        if (countFreeSpace(player.getInventory(), item.getMaterial()) < total) {
            return BuyResult.INVENTORY_FULL;
        }
        // A withdrawal that fails after the balance check passed is also reported as
        // NOT_ENOUGH_MONEY.
        if (!plugin.getEconomy().withdraw(player, price)) {
            return BuyResult.NOT_ENOUGH_MONEY;
        }
        giveItems(player, item.getMaterial(), total);
        plugin.getStatsManager().recordServerShopPurchase(player, item.getDisplayName(), total, price);
        return BuyResult.SUCCESS;
    }

    public SellResult sell(Player player, ShopSection section, ServerShopItem item, int units) {
        if (!isEnabled()) {
            return SellResult.DISABLED;
        }
        if (section != null && !section.hasAccess(player)) {
            return SellResult.NO_PERMISSION;
        }
        if (!item.hasAccess(player) || !player.hasPermission("crowneconomy.shop.sell")) {
            return SellResult.NO_PERMISSION;
        }
        if (!item.isSellable()) {
            return SellResult.NOT_BUYING;
        }
        if (!plugin.getEconomy().isEnabled()) {
            return SellResult.ECONOMY_UNAVAILABLE;
        }

        int total = Math.max(1, units) * item.getAmount();
        // countMatching uses ServerShopItem.matches, so renamed stacks do not count toward the
        // items available to sell.
        if (countMatching(player.getInventory(), item) < total) {
            return SellResult.NOT_ENOUGH_ITEMS;
        }

        double payout = getSellPrice(player, item, units);
        // Items are removed before the deposit. If the deposit fails, they are returned as new
        // stacks of the material through giveItems.
        removeItems(player.getInventory(), item, total);
        if (!plugin.getEconomy().deposit(player, payout)) {
            giveItems(player, item.getMaterial(), total);
            return SellResult.ECONOMY_UNAVAILABLE;
        }
        plugin.getStatsManager().recordServerShopSale(player, item.getDisplayName(), total, payout);
        return SellResult.SUCCESS;
    }

    /**
     * Finds the first sellable entry for the held stack, then sells whole units through sell().
     * The units come from the hand's count but are at least 1. For example, 40 held with an amount
     * of 16 gives 2 units, or 32 items, which removeItems may take from any matching slot, not
     * only the hand.
     */
    public SellSummary sellHand(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            return new SellSummary(SellResult.NOTHING_TO_SELL, 0, 0);
        }
        ServerShopItem item = findSellable(player, hand);
        if (item == null) {
            return new SellSummary(SellResult.NOT_BUYING, 0, 0);
        }
        int amount = hand.getAmount();
        int units = Math.max(1, amount / item.getAmount());
        SellResult result = sell(player, null, item, units);
        // The reported amount is units times the item amount, and the payout is worked out again
        // with getSellPrice, only on success.
        return new SellSummary(result, units * item.getAmount(),
                result == SellResult.SUCCESS ? getSellPrice(player, item, units) : 0);
    }

    /**
     * Sells every whole unit in each storage slot, using any accessible section when restrictTo is
     * null, or only restrictTo. Leftovers smaller than a unit stay in the slot. For example, 40
     * items with an amount of 16 sell 32 and leave 8.
     */
    public SellSummary sellAll(Player player, ShopSection restrictTo) {
        if (!isEnabled()) {
            return new SellSummary(SellResult.DISABLED, 0, 0);
        }
        // A disabled sell-all setting is reported as NO_PERMISSION, the same as a missing
        // permission.
        if (!isSellAllEnabled() || !player.hasPermission("crowneconomy.shop.sell")
                || restrictTo != null && !restrictTo.hasAccess(player)) {
            return new SellSummary(SellResult.NO_PERMISSION, 0, 0);
        }
        if (!plugin.getEconomy().isEnabled()) {
            return new SellSummary(SellResult.ECONOMY_UNAVAILABLE, 0, 0);
        }

        int soldAmount = 0;
        double payout = 0;
        // The sold slots as they were, put back when the payout fails.
        Map<Integer, ItemStack> soldSlots = new LinkedHashMap<>();
        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int index = 0; index < contents.length; index++) {
            ItemStack stack = contents[index];
            if (stack == null || stack.getType().isAir()) {
                continue;
            }
            ServerShopItem item = restrictTo == null ? findSellable(player, stack) : matchIn(restrictTo, player, stack);
            if (item == null) {
                continue;
            }
            // Units are counted per slot and never combined across slots. For example, two slots
            // of 10 with an amount of 16 sell nothing.
            int units = stack.getAmount() / item.getAmount();
            if (units <= 0) {
                continue;
            }
            int consumed = units * item.getAmount();
            payout += getSellPrice(player, item, units);
            soldAmount += consumed;
            // The stack is cloned before its amount changes, so a rollback puts back the original
            // count.
            soldSlots.put(index, stack.clone());
            if (consumed >= stack.getAmount()) {
                player.getInventory().setItem(index, null);
            } else {
                stack.setAmount(stack.getAmount() - consumed);
                player.getInventory().setItem(index, stack);
            }
        }

        if (soldAmount <= 0) {
            return new SellSummary(SellResult.NOTHING_TO_SELL, 0, 0);
        }
        if (!plugin.getEconomy().deposit(player, payout)) {
            // A failed deposit restores each changed slot from its saved clone, and the result
            // reports zero amount and payout.
            soldSlots.forEach(player.getInventory()::setItem);
            return new SellSummary(SellResult.ECONOMY_UNAVAILABLE, 0, 0);
        }
        plugin.getStatsManager().recordServerShopSale(player, "Inventory", soldAmount, payout);
        return new SellSummary(SellResult.SUCCESS, soldAmount, payout);
    }

    /**
     * Returns the first match, checking sections in slot order and skipping those the player
     * cannot access.
     */
    public ServerShopItem findSellable(Player player, ItemStack stack) {
        for (ShopSection section : getSections()) {
            if (!section.hasAccess(player)) {
                continue;
            }
            ServerShopItem item = matchIn(section, player, stack);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only the first entry in the section whose material matches is considered. If that entry is
     * not sellable or not accessible, this section gives null.
     */
    private ServerShopItem matchIn(ShopSection section, Player player, ItemStack stack) {
        ServerShopItem item = section.findMatch(stack);
        if (item != null && item.isSellable() && item.hasAccess(player)) {
            return item;
        }
        return null;
    }

    /**
     * Items are added in chunks of the max stack size, and anything that does not fit is dropped
     * at the player's location. For example, 100 of a material that stacks to 64 are added as 64
     * and then 36.
     */
    private void giveItems(Player player, Material material, int total) {
        int remaining = total;
        while (remaining > 0) {
            int size = Math.min(material.getMaxStackSize(), remaining);
            ItemStack stack = new ItemStack(material, size);
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            leftover.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
            remaining -= size;
        }
    }

    /**
     * Matching stacks are taken in slot order until the total is reached. Callers check
     * countMatching first, so the loop is expected to reach the total.
     */
    private void removeItems(Inventory inventory, ServerShopItem item, int total) {
        int remaining = total;
        ItemStack[] contents = inventory.getStorageContents();
        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack stack = contents[index];
            if (!item.matches(stack)) {
                continue;
            }
            int take = Math.min(stack.getAmount(), remaining);
            if (take >= stack.getAmount()) {
                inventory.setItem(index, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                inventory.setItem(index, stack);
            }
            remaining -= take;
        }
    }

    public int countMatching(Inventory inventory, ServerShopItem item) {
        int total = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (item.matches(stack)) {
                total += stack.getAmount();
            }
        }
        return total;
    }

    /**
     * An empty slot counts as a full max stack. A stack of the same material without item meta
     * counts its remaining room. For example, with a max of 64, one empty slot and one stack of 50
     * give 64 + 14 = 78.
     */
    private int countFreeSpace(Inventory inventory, Material material) {
        int maxStack = material.getMaxStackSize();
        int free = 0;
        for (ItemStack stack : inventory.getStorageContents()) {
            if (stack == null || stack.getType().isAir()) {
                free += maxStack;
            } else if (stack.getType() == material && !stack.hasItemMeta()) {
                free += Math.max(0, maxStack - stack.getAmount());
            }
        }
        return free;
    }

    // Clamps to a valid chest size: a multiple of 9 between 9 and 54.
    private int sanitizeSize(int size) {
        // Examples: 30 clamps to 30 and drops 3 to give 27; 100 gives 54; 0 gives 9.
        int clamped = Math.max(9, Math.min(54, size));
        return clamped - (clamped % 9);
    }

    public enum BuyResult {
        SUCCESS, DISABLED, NO_PERMISSION, NOT_FOR_SALE, NOT_ENOUGH_MONEY, INVENTORY_FULL, ECONOMY_UNAVAILABLE
    }

    public enum SellResult {
        SUCCESS, DISABLED, NO_PERMISSION, NOT_BUYING, NOT_ENOUGH_ITEMS, NOTHING_TO_SELL, ECONOMY_UNAVAILABLE
    }

    /**
     * The amount is a count of items, not units. A failed result carries zero amount and zero
     * payout.
     */
    public record SellSummary(SellResult result, int amount, double payout) {
    }
}
