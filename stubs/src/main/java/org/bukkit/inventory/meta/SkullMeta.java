// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** The meta of a player head. */
public interface SkullMeta extends ItemMeta {
    boolean hasOwner();

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
