/*
 * Contract for a named source that reports availability and recognizes worlds.
 */
package dev.crown.economy.world;

import org.bukkit.World;

public interface WorldResolver {
    String getName();

    boolean isAvailable();

    boolean isKnownWorld(World world);

    boolean isKnownWorld(String worldName);

    /**
     * A null world maps to an empty name.
     */
    default String getCanonicalWorldName(World world) {
        return world == null ? "" : world.getName();
    }
}
