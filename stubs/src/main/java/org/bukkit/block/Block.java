// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A block position in a world; equal when world and coordinates are. */
public interface Block {
    Material getType();

    void setType(Material type);

    Location getLocation();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    /** A Container for chests, trapped chests, barrels, shulker boxes, hoppers, dispensers, droppers. */
    BlockState getState();
}
