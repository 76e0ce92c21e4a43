/*
 * Provides meta values and primary groups from the LuckPerms API through its Player adapter,
 * turning missing or blank meta values into empty Optionals so callers can fall back.
 */
package dev.crown.economy.hooks;

import java.util.Optional;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;

import org.bukkit.entity.Player;

/**
 * Reads data from the LuckPerms API.
 */
public class LuckPermsMetaSource implements MetaSource {

    /**
     * Fetched at construction, so creating this object fails when the LuckPerms API is not loaded.
     */
    private final LuckPerms api = LuckPermsProvider.get();

    @Override
    public String getName() {
        return "LuckPerms";
    }

    @Override
    public Optional<String> getMetaValue(Player player, String key) {
        if (player == null || key == null || key.isBlank()) {
            return Optional.empty();
        }
        CachedMetaData meta = api.getPlayerAdapter(Player.class).getMetaData(player);
        String value = meta.getMetaValue(key);
        // A blank value counts as missing, so callers fall back instead of parsing an empty
        // string.
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(value);
    }

    @Override
    public Optional<String> getPrimaryGroup(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(api.getPlayerAdapter(Player.class).getUser(player).getPrimaryGroup());
    }
}
