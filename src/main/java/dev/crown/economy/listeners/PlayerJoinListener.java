package dev.crown.economy.listeners;

import dev.crown.economy.CrownEconomy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Records every joining player in the stats, so leaderboards and the wallet cache know players who
 * have not traded yet.
 */
public class PlayerJoinListener implements Listener {

    private final CrownEconomy plugin;

    public PlayerJoinListener(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getStatsManager().touchPlayer(event.getPlayer());
    }
}
