// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Block getBlock();

    Material getType();

    Location getLocation();

    World getWorld();
}
