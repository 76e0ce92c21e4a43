// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

/** A player the server knows by UUID, online or not. */
public interface OfflinePlayer extends ServerOperator {
    UUID getUniqueId();

    /** Null for a UUID the server has never seen. */
    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
