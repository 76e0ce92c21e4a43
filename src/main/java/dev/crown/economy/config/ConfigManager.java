package dev.crown.economy.config;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.GuiUtil;
import dev.crown.economy.utils.MessageUtil;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Owns config.yml, gui.yml and messages.yml in the data folder: messages with their placeholders,
 * money and date formatting, sounds, and menu items built from gui paths.
 */
public class ConfigManager {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";

    private final CrownEconomy plugin;
    private YamlConfiguration config = new YamlConfiguration();
    private YamlConfiguration gui = new YamlConfiguration();
    private YamlConfiguration messages = new YamlConfiguration();

    public ConfigManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies each bundled file that is missing from the data folder, then reads all three.
     */
    public void load() {
        config = loadFile("config.yml");
        gui = loadFile("gui.yml");
        messages = loadFile("messages.yml");
    }

    private YamlConfiguration loadFile(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    public YamlConfiguration getGui() {
        return gui;
    }

    // ---------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------

    public String getMessage(String path) {
        return getMessage(path, Map.of());
    }

    /**
     * The messages.yml text at the path (the path itself when missing), with {prefix} and the
     * placeholders replaced literally, then coloured.
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        String raw = messages.getString(path);
        if (raw == null) {
            raw = path;
        }
        raw = raw.replace("{prefix}", messages.getString("prefix", ""));
        return MessageUtil.color(GuiUtil.applyPlaceholders(raw, placeholders));
    }

    // ---------------------------------------------------------------------
    // Money, time and sounds
    // ---------------------------------------------------------------------

    public String getCurrencySymbol() {
        return config.getString("currency.symbol", "$");
    }

    public int getDecimalPlaces() {
        return config.getInt("currency.decimal-places", 2);
    }

    /** The same text as the built-in economy's format: symbol, then the grouped amount. */
    public String formatPrice(double amount) {
        return getCurrencySymbol() + MessageUtil.formatPrice(amount, getDecimalPlaces());
    }

    /**
     * Epoch millis in the configured date-format and the system time zone.
     */
    public String formatTimestamp(long millis) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(config.getString("date-format", DEFAULT_DATE_FORMAT));
        return formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Plays the sound named at sounds.&lt;key&gt; when sounds are enabled and one is set.
     */
    public void playSound(Player player, String key) {
        if (player == null || !config.getBoolean("sounds.enabled", true)) {
            return;
        }
        String sound = config.getString("sounds." + key);
        if (sound == null || sound.isBlank()) {
            return;
        }
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }

    // ---------------------------------------------------------------------
    // Menus
    // ---------------------------------------------------------------------

    public int getMaxNameLength() {
        return Math.max(1, gui.getInt("settings.max-name-length", 64));
    }

    public int getMaxLoreLines() {
        return gui.getInt("settings.max-lore-lines", 20);
    }

    public boolean isFillerEnabled() {
        return gui.getBoolean("filler.enabled", true);
    }

    /** Upper case; "ALL" fills every empty slot, anything else only the bottom row. */
    public String getFillerMode() {
        return gui.getString("filler.mode", "BOTTOM").trim().toUpperCase(Locale.ROOT);
    }

    /** A negative slot means no back button for menus of this size. */
    public int getBackSlot(int size) {
        return gui.getInt("back-button.slots." + size, -1);
    }

    /** The gui.yml text at the path, coloured; the fallback (also coloured) when it is absent. */
    public String getGuiLabel(String path, String fallback) {
        String label = gui.getString(path);
        return MessageUtil.color(label == null ? fallback : label);
    }

    public ItemStack createGuiItem(String path, Map<String, String> placeholders) {
        return createGuiItem(path, placeholders, null);
    }

    /**
     * Builds the item at a gui path: material (BARRIER when missing or unknown), name and lore
     * with placeholders. A player head shows the viewer's skin when a viewer is given.
     */
    public ItemStack createGuiItem(String path, Map<String, String> placeholders, Player viewer) {
        Material material = GuiUtil.parseMaterial(gui.getString(path + ".material"), Material.BARRIER);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        String name = gui.getString(path + ".name");
        if (name != null) {
            meta.setDisplayName(MessageUtil.truncate(
                    MessageUtil.color(GuiUtil.applyPlaceholders(name, placeholders)), getMaxNameLength()));
        }
        List<String> lore = gui.getStringList(path + ".lore");
        if (!lore.isEmpty()) {
            meta.setLore(GuiUtil.buildLore(lore, placeholders, getMaxNameLength(), getMaxLoreLines()));
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        if (material == Material.PLAYER_HEAD && viewer != null && meta instanceof SkullMeta skull) {
            skull.setOwningPlayer(viewer);
        }
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack createBackButton(Map<String, String> placeholders, Player viewer) {
        return createGuiItem("back-button", placeholders, viewer);
    }

    public ItemStack createFillerItem() {
        Material material = GuiUtil.parseMaterial(gui.getString("filler.material"), Material.GRAY_STAINED_GLASS_PANE);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.setDisplayName(MessageUtil.color(gui.getString("filler.name", " ")));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return item;
    }

    // ---------------------------------------------------------------------
    // Player shops
    // ---------------------------------------------------------------------

    /** Material names from player-shops.blacklisted-materials, as written. */
    public List<String> getBlacklistedMaterials() {
        return config.getStringList("player-shops.blacklisted-materials");
    }
}
