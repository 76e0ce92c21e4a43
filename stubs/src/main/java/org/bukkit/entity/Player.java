// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isSneaking();

    void updateInventory();

    void playSound(Location location, String sound, float volume, float pitch);

    /** The targeted non-air block within maxDistance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
