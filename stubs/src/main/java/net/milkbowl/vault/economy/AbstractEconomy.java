// Stand-in for Vault's economy API (AbstractEconomy), written for this project's tests and console.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Base for economies written against player names: the OfflinePlayer versions hand on to the
 * name versions, by the player's name.
 */
public abstract class AbstractEconomy implements Economy {

    @Override
    public double getBalance(OfflinePlayer player) {
        return getBalance(nameOf(player));
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return has(nameOf(player), amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdrawPlayer(nameOf(player), amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return depositPlayer(nameOf(player), amount);
    }

    private static String nameOf(OfflinePlayer player) {
        return player == null ? null : player.getName();
    }
}
