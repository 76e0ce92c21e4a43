// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    /** A copy; changing it does not move the entity. */
    Location getLocation();

    World getWorld();
}
