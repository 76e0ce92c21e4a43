package dev.crown.economy.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Helpers for building menu items from the GUI config.
 */
public final class GuiUtil {

    private GuiUtil() {
    }

    /**
     * Case-insensitive lookup through Material.matchMaterial. Null, blank or unknown names give
     * the fallback.
     */
    public static Material parseMaterial(String name, Material fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        Material material = Material.matchMaterial(name.trim());
        return material == null ? fallback : material;
    }

    /**
     * Literal replacement of every key by its value.
     */
    public static String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (placeholders.isEmpty()) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Placeholders are applied first. Every line is coloured and cut to maxLength visible
     * characters, and at most maxLines lines are returned.
     */
    public static List<String> buildLore(List<String> lines, Map<String, String> placeholders, int maxLength, int maxLines) {
        List<String> lore = new ArrayList<>();
        int limit = Math.max(0, maxLines);
        for (String line : lines) {
            if (lore.size() >= limit) {
                return lore;
            }
            lore.add(MessageUtil.truncate(MessageUtil.color(applyPlaceholders(line, placeholders)), maxLength));
        }
        return lore;
    }
}
