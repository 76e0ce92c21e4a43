/*
 * Base class for chest menus whose title, size, slots and items come from the GUI config. A
 * subclass draws its contents in refresh and reacts in handleClick, using the protected helpers to
 * read slots, build items and finish with the shared filler and back button. Title and size are
 * resolved when the inventory is created and again by rebuildIfResized, which subclasses call at
 * the start of refresh. open draws first, then on a scheduled task shows the inventory and
 * registers the menu with MenuManager so clicks can be routed back to it.
 */
package dev.crown.economy.gui.menu;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.GuiUtil;
import dev.crown.economy.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public abstract class Menu {
    protected final CrownEconomy plugin;
    protected final Player player;
    /**
     * Not final because rebuildIfResized replaces it when the configured size changes, so other
     * code must reach the current inventory through getInventory.
     */
    protected Inventory inventory;

    private final String titlePath;
    private final String sizePath;
    private final String defaultTitle;
    private final int defaultSize;
    /**
     * Keys are literal tokens replaced in the raw title; the map is copied so later changes to the
     * caller's map do not alter titles.
     */
    private final Map<String, String> titlePlaceholders;

    protected Menu(CrownEconomy plugin, Player player, String titlePath, String defaultTitle, String sizePath, int defaultSize) {
        this(plugin, player, titlePath, defaultTitle, sizePath, defaultSize, Map.of());
    }

    protected Menu(CrownEconomy plugin, Player player, String titlePath, String defaultTitle, String sizePath, int defaultSize, Map<String, String> titlePlaceholders) {
        this.plugin = plugin;
        this.player = player;
        this.titlePath = titlePath;
        this.defaultTitle = defaultTitle;
        this.sizePath = sizePath;
        this.defaultSize = defaultSize;
        // A null map becomes an empty one, so resolveTitle can iterate without a null check.
        this.titlePlaceholders = titlePlaceholders == null ? Map.of() : new HashMap<>(titlePlaceholders);
        // This runs inside the base constructor, before any subclass field is assigned, so
        // resolveSize and resolveTitle must depend only on fields of this class.
        this.inventory = Bukkit.createInventory(null, resolveSize(), resolveTitle());
    }

    /**
     * Reuses an existing inventory: the blank size path makes resolveSize return the shared
     * inventory's own size, so rebuildIfResized only clears it and never replaces it.
     */
    protected Menu(CrownEconomy plugin, Player player, Inventory shared) {
        this.plugin = plugin;
        this.player = player;
        this.titlePath = "";
        this.defaultTitle = "";
        this.sizePath = "";
        this.defaultSize = shared.getSize();
        this.titlePlaceholders = Map.of();
        this.inventory = shared;
    }

    public abstract void refresh();

    public abstract void handleClick(InventoryClickEvent event);

    /**
     * Cancelled by default so items cannot be spread into menu slots; subclasses override to allow
     * drags.
     */
    public void handleDrag(InventoryDragEvent event) {
        event.setCancelled(true);
    }

    public void handleClose() {
    }

    /**
     * refresh runs at once on the calling thread; showing the view, registering and the open sound
     * wait for the scheduled task, which does nothing if the player went offline in the meantime.
     */
    public void open() {
        refresh();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            player.openInventory(inventory);
            MenuManager.register(player.getUniqueId(), this);
            player.updateInventory();
            plugin.getConfigManager().playSound(player, "open");
        });
    }

    /**
     * Default back action only closes the view; submenus override it to open their parent menu.
     */
    public void onBack() {
        player.closeInventory();
    }

    /**
     * The back slot depends on the inventory size, and a negative configured value means no back
     * button, so no slot matches.
     */
    protected boolean isBackSlot(int slot) {
        int backSlot = plugin.getConfigManager().getBackSlot(inventory.getSize());
        return backSlot >= 0 && backSlot == slot;
    }

    protected boolean handleBack(int slot) {
        if (!isBackSlot(slot)) return false;
        plugin.getConfigManager().playSound(player, "click");
        onBack();
        return true;
    }

    /**
     * Meant to run at the end of refresh, so filler goes only into slots the subclass left empty
     * and the back button is then set over whatever landed in its slot.
     */
    protected void applyLayout(Map<String, String> placeholders) {
        fillEmptySlots();
        setBackButton(placeholders);
    }

    protected void setBackButton(Map<String, String> placeholders) {
        int backSlot = plugin.getConfigManager().getBackSlot(inventory.getSize());
        // Both bounds are checked because the configured slot may lie outside a smaller menu.
        if (backSlot < 0 || backSlot >= inventory.getSize()) return;
        inventory.setItem(backSlot, plugin.getConfigManager().createBackButton(placeholders == null ? Map.of() : placeholders, player));
    }

    /**
     * Mode "ALL" fills every empty slot; any other mode fills only the bottom row, e.g. size 45
     * gives from = 36 and fills slots 36 to 44, while size 9 fills slots 0 to 8.
     */
    protected void fillEmptySlots() {
        if (!plugin.getConfigManager().isFillerEnabled()) return;

        ItemStack filler = plugin.getConfigManager().createFillerItem();
        String mode = plugin.getConfigManager().getFillerMode();
        int size = inventory.getSize();
        int from = mode.equals("ALL") ? 0 : Math.max(0, size - 9);

        for (int slot = from; slot < size; slot++) {
            ItemStack current = inventory.getItem(slot);
            // Null and air both count as empty, so items already placed are never overwritten.
            if (current == null || current.getType().isAir()) {
                inventory.setItem(slot, filler);
            }
        }
    }

    /**
     * Redraws in place without reopening the view or replaying the open sound; updateInventory
     * pushes the new contents to the client.
     */
    public void reopen() {
        refresh();
        player.updateInventory();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * A new inventory is made only when the size differs, because an inventory's size is fixed; a
     * changed title alone keeps the existing inventory and its old title. Clearing in both cases
     * gives refresh blank slots to draw on.
     */
    protected void rebuildIfResized() {
        int size = resolveSize();
        if (inventory.getSize() != size) {
            inventory = Bukkit.createInventory(null, size, resolveTitle());
        }
        inventory.clear();
    }

    protected String resolveTitle() {
        String raw = plugin.getConfigManager().getGui().getString(titlePath, defaultTitle);
        // Guards a null from the config lookup even though a default was passed.
        if (raw == null) raw = defaultTitle;

        // Plain String.replace per token, in map iteration order; a null value removes the token.
        for (Map.Entry<String, String> entry : titlePlaceholders.entrySet()) {
            raw = raw.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }

        return MessageUtil.color(raw);
    }

    /**
     * Clamps to 9..54 and rounds down to a whole row, e.g. 50 gives 45, 100 gives 54 and 5 gives
     * 9. A blank path returns defaultSize as is, without clamping.
     */
    protected int resolveSize() {
        if (sizePath == null || sizePath.isBlank()) return defaultSize;
        int raw = plugin.getConfigManager().getGui().getInt(sizePath, defaultSize);
        int clamped = Math.max(9, Math.min(54, raw));
        return clamped - (clamped % 9);
    }

    /**
     * Returns the raw configured number with no range check; setItem and setButton drop slots
     * outside the inventory.
     */
    protected int slot(String path, int fallback) {
        return plugin.getConfigManager().getGui().getInt(path, fallback);
    }

    protected List<Integer> slots(String path, List<Integer> fallback) {
        List<Integer> configured = plugin.getConfigManager().getGui().getIntegerList(path);
        // A missing path or an empty configured list both fall back.
        return configured.isEmpty() ? fallback : configured;
    }

    /**
     * The slot is read from path + ".slot" and the item from path itself; an out-of-range slot
     * skips the button silently.
     */
    protected void setButton(String path, int fallbackSlot, Map<String, String> placeholders) {
        int target = slot(path + ".slot", fallbackSlot);
        if (target < 0 || target >= inventory.getSize()) return;
        inventory.setItem(target, plugin.getConfigManager().createGuiItem(path, placeholders == null ? Map.of() : placeholders, player));
    }

    /**
     * Slots outside the inventory, including the -1 callers use for no slot, are ignored.
     */
    protected void setItem(int target, ItemStack item) {
        if (target >= 0 && target < inventory.getSize()) {
            inventory.setItem(target, item);
        }
    }

    /**
     * Works on a clone so the base stack is left unchanged; name and lore are replaced only when
     * configured at path, with the name cut to the max name length and the lore built under the
     * same length and the max line count.
     */
    protected ItemStack decorate(ItemStack base, String path, Map<String, String> placeholders) {
        ItemStack display = base.clone();
        ItemMeta meta = display.getItemMeta();
        // A stack without meta is returned as an undecorated copy.
        if (meta == null) return display;

        String name = plugin.getConfigManager().getGui().getString(path + ".name");
        if (name != null) {
            meta.setDisplayName(MessageUtil.truncate(GuiUtil.applyPlaceholders(name, placeholders), plugin.getConfigManager().getMaxNameLength()));
        }

        List<String> lore = plugin.getConfigManager().getGui().getStringList(path + ".lore");
        if (!lore.isEmpty()) {
            meta.setLore(GuiUtil.buildLore(lore, placeholders, plugin.getConfigManager().getMaxNameLength(), plugin.getConfigManager().getMaxLoreLines()));
        }

        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * Every slot above the reserved bottom rows, e.g. size 54 with 1 reserved row gives 0 to 44;
     * more rows than fit gives an empty list.
     */
    protected List<Integer> defaultSlots(int size, int reservedRows) {
        List<Integer> result = new ArrayList<>();
        int limit = Math.max(0, size - 9 * reservedRows);
        for (int i = 0; i < limit; i++) {
            result.add(i);
        }
        return result;
    }

    /**
     * A new mutable map on each call, so callers can add entries freely.
     */
    protected Map<String, String> placeholders() {
        return new HashMap<>();
    }

    protected String label(String path, String fallback) {
        return plugin.getConfigManager().getGuiLabel(path, fallback);
    }

    protected void message(String path) {
        player.sendMessage(plugin.getConfigManager().getMessage(path));
    }

    protected void message(String path, Map<String, String> placeholders) {
        player.sendMessage(plugin.getConfigManager().getMessage(path, placeholders));
    }
}
