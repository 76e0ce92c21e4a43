package dev.crown.economy.hooks;

import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Reads permission metadata from a permission provider.
 */
public interface MetaSource {

    String getName();

    /**
     * Empty when no usable value exists. The hook then falls back to permission suffixes.
     */
    Optional<String> getMetaValue(Player player, String key);

    Optional<String> getPrimaryGroup(Player player);
}
