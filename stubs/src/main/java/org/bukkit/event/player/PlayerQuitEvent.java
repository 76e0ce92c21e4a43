// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player leaves, after the open inventory was closed; the player is still online. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
