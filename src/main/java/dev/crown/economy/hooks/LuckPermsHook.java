package dev.crown.economy.hooks;

import dev.crown.economy.CrownEconomy;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Facade over the active {@link MetaSource} that adds permission-based
 * resolution helpers for limits and multipliers.
 */
public class LuckPermsHook {

    private final CrownEconomy plugin;
    private MetaSource metaSource;

    public LuckPermsHook(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    public void setup() {
        // Cleared first so that a repeated setup never keeps a source whose plugin is gone.
        metaSource = null;
        // Checked before constructing the source, so the LuckPerms API classes are never touched
        // when the plugin is absent.
        if (plugin.getServer().getPluginManager().getPlugin("LuckPerms") == null) {
            return;
        }
        try {
            metaSource = new LuckPermsMetaSource();
            plugin.getLogger().info("LuckPerms detected: meta based limits and multipliers are active.");
        } catch (Throwable throwable) {
            metaSource = null;
            plugin.getLogger().warning("LuckPerms was found but its API is unavailable: " + throwable.getMessage());
        }
    }

    public boolean isAvailable() {
        return metaSource != null;
    }

    public String getProviderName() {
        return metaSource == null ? "Bukkit permissions" : metaSource.getName();
    }

    public Optional<String> getMeta(Player player, String key) {
        return metaSource == null ? Optional.empty() : metaSource.getMetaValue(player, key);
    }

    public Optional<String> getPrimaryGroup(Player player) {
        return metaSource == null ? Optional.empty() : metaSource.getPrimaryGroup(player);
    }

    /**
     * Resolves an integer limit for a player using the following priority:
     * <ol>
     *     <li>LuckPerms meta ({@code metaKey}) when the provider is available.</li>
     *     <li>The highest numeric suffix among {@code permissionPrefix} permissions
     *     (e.g. {@code <prefix>.50} -> 50).</li>
     *     <li>The supplied default.</li>
     * </ol>
     */
    public int resolveLimit(Player player, String metaKey, String permissionPrefix, int fallback) {
        Optional<String> meta = getMeta(player, metaKey);
        if (meta.isPresent()) {
            try {
                // Valid meta wins even when a permission suffix is higher. Negative values become
                // 0, and invalid meta falls through to permissions.
                return Math.max(0, Integer.parseInt(meta.get().trim()));
            } catch (NumberFormatException ignored) {
                plugin.getLogger().warning("Invalid integer in LuckPerms meta " + metaKey + " for " + player.getName());
            }
        }
        int highest = highestNumericPermission(player, permissionPrefix);
        // A permission suffix of 0 counts as found. Only -1 means none.
        return highest >= 0 ? highest : fallback;
    }

    /**
     * Same resolution chain as {@link #resolveLimit} but for decimal values.
     * In permission suffixes an underscore stands for the decimal point,
     * e.g. {@code <prefix>.1_5} meaning 1.5.
     */
    public double resolveMultiplier(Player player, String metaKey, String permissionPrefix, double fallback) {
        Optional<String> meta = getMeta(player, metaKey);
        if (meta.isPresent()) {
            try {
                // Negative meta becomes 0. Unparsable meta falls through to the permission lookup.
                return Math.max(0D, Double.parseDouble(meta.get().trim()));
            } catch (NumberFormatException ignored) {
                plugin.getLogger().warning("Invalid number in LuckPerms meta " + metaKey + " for " + player.getName());
            }
        }
        double highest = highestNumericPermissionAsDouble(player, permissionPrefix);
        return highest >= 0D ? highest : fallback;
    }

    /**
     * Returns the highest integer suffix found among the player's effective
     * permissions starting with {@code prefix}, or -1 when none was found.
     */
    public int highestNumericPermission(Player player, String prefix) {
        double value = highestNumericPermissionAsDouble(player, prefix);
        // The fraction is truncated. Example: ".2_9" gives 2.
        return value < 0D ? -1 : (int) value;
    }

    public double highestNumericPermissionAsDouble(Player player, String prefix) {
        if (player == null || prefix == null || prefix.isBlank()) {
            return -1D;
        }
        // The dot is appended so that "crown.shops" does not match "crown.shopsx.5".
        String normalizedPrefix = prefix.endsWith(".")
                ? prefix.toLowerCase(Locale.ROOT)
                : prefix.toLowerCase(Locale.ROOT) + ".";
        double best = -1D;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Negated permissions are ignored.
            if (!info.getValue()) {
                continue;
            }
            String permission = info.getPermission().toLowerCase(Locale.ROOT);
            if (!permission.startsWith(normalizedPrefix)) {
                continue;
            }
            String suffix = permission.substring(normalizedPrefix.length());
            if (suffix.equals("*")) {
                continue;
            }
            try {
                // Example: "crown.sell.1_5" parses as 1.5. The highest match wins, whatever the
                // order.
                best = Math.max(best, Double.parseDouble(suffix.replace('_', '.')));
            } catch (NumberFormatException ignored) {
                // not a numeric suffix
            }
        }
        return best;
    }
}
