// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired when a player has joined. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }
}
