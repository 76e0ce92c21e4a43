// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Item dropItemNaturally(Location location, ItemStack item);
}
