package dev.crown.economy.auction;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.YamlStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Read-only view of the auction listings stored in auctions.yml. The auction house itself is not
 * part of this plug-in; this only counts the listings that have not expired yet.
 *
 * <pre>
 *   listings:
 *     &lt;listing id&gt;:
 *       seller: &lt;seller uuid&gt;
 *       expires-at: &lt;epoch millis&gt;   (0 or absent: never expires)
 * </pre>
 */
public class AuctionHouseManager {

    private final CrownEconomy plugin;
    private final Map<String, Listing> listings = new ConcurrentHashMap<>();

    public AuctionHouseManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    public void load() {
        listings.clear();
        YamlConfiguration yaml = new YamlStorage(plugin, new File(plugin.getDataFolder(), "auctions.yml")).load();
        ConfigurationSection section = yaml.getConfigurationSection("listings");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String base = "listings." + key + ".";
            try {
                // A listing without a readable seller is logged and skipped.
                UUID seller = UUID.fromString(yaml.getString(base + "seller", ""));
                listings.put(key, new Listing(seller, yaml.getLong(base + "expires-at", 0L)));
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load auction listing " + key + ": " + e.getMessage());
            }
        }
    }

    public int getTotalActiveListingCount() {
        long now = System.currentTimeMillis();
        int count = 0;
        for (Listing listing : listings.values()) {
            if (listing.isActive(now)) {
                count++;
            }
        }
        return count;
    }

    /** The ids of the player's listings that have not expired. */
    public List<String> getPlayerListings(Player player) {
        List<String> result = new ArrayList<>();
        if (player == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Listing> entry : listings.entrySet()) {
            Listing listing = entry.getValue();
            if (listing.seller().equals(player.getUniqueId()) && listing.isActive(now)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private record Listing(UUID seller, long expiresAt) {

        boolean isActive(long now) {
            return expiresAt <= 0 || expiresAt > now;
        }
    }
}
