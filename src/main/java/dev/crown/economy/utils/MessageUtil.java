package dev.crown.economy.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Text helpers shared by messages and menus: colour codes, money and compact numbers, item names.
 */
public final class MessageUtil {

    private static final char COLOR_CHAR = '\u00A7';
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)[\u00A7&][0-9A-FK-ORX]");
    private static final String[] COMPACT_SUFFIXES = {"", "K", "M", "B", "T"};

    private MessageUtil() {
    }

    /**
     * Translates {@code &} colour codes into section-sign codes.
     */
    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Removes both section-sign and {@code &} colour and format codes.
     */
    public static String strip(String text) {
        return COLOR_CODES.matcher(text).replaceAll("");
    }

    /**
     * Grouped, fixed number of decimals, rounded half up: 1234.5 with 2 decimals gives "1,234.50".
     */
    public static String formatPrice(double amount, int decimals) {
        if (!Double.isFinite(amount)) {
            return String.valueOf(amount);
        }
        int places = Math.max(0, decimals);
        BigDecimal value = BigDecimal.valueOf(amount).setScale(places, RoundingMode.HALF_UP);
        DecimalFormat format = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMinimumFractionDigits(places);
        format.setMaximumFractionDigits(places);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Short form for large numbers: 950 gives "950", 1500 gives "1.5K", 2300000 gives "2.3M".
     * Values under a thousand keep up to two decimals, so a multiplier of 1.25 stays "1.25".
     */
    public static String formatCompact(double value) {
        String sign = value < 0 ? "-" : "";
        BigDecimal abs = BigDecimal.valueOf(Math.abs(value));
        BigDecimal thousand = BigDecimal.valueOf(1000);

        if (abs.setScale(2, RoundingMode.HALF_UP).compareTo(thousand) < 0) {
            BigDecimal small = abs.setScale(2, RoundingMode.HALF_UP);
            return small.signum() == 0 ? "0" : sign + plain(small);
        }

        int index = 0;
        BigDecimal scaled = abs;
        while (index < COMPACT_SUFFIXES.length - 1 && scaled.compareTo(thousand) >= 0) {
            scaled = scaled.divide(thousand);
            index++;
        }
        BigDecimal rounded = scaled.setScale(1, RoundingMode.HALF_UP);
        // Rounding can reach the next unit, e.g. 999,960 gives 1000.0K, which is shown as 1M.
        if (rounded.compareTo(thousand) >= 0 && index < COMPACT_SUFFIXES.length - 1) {
            rounded = rounded.divide(thousand).setScale(1, RoundingMode.HALF_UP);
            index++;
        }
        return sign + plain(rounded) + COMPACT_SUFFIXES[index];
    }

    /**
     * The display name without colours when the item has one, otherwise the material name in
     * title case ("DIAMOND_SWORD" gives "Diamond Sword"). Null and air give "Air".
     */
    public static String getItemName(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return "Air";
        }
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return strip(meta.getDisplayName());
            }
        }
        return titleCase(item.getType().name());
    }

    /**
     * Cuts text to at most {@code max} visible characters; colour codes are not counted and are
     * never split from their letter.
     */
    public static String truncate(String text, int max) {
        if (max < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int visible = 0;
        for (int i = 0; i < text.length() && visible < max; i++) {
            char c = text.charAt(i);
            if (c == COLOR_CHAR && i + 1 < text.length()) {
                result.append(c).append(text.charAt(i + 1));
                i++;
                continue;
            }
            result.append(c);
            visible++;
        }
        return result.toString();
    }

    private static String plain(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString();
    }

    private static String titleCase(String raw) {
        StringBuilder builder = new StringBuilder(raw.length());
        for (String word : raw.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }
}
