/*
 * Common set of balance operations that EconomyManager forwards to its active backend, whether the
 * internal store or the Vault-based provider.
 */
package dev.crown.economy.economy;

import org.bukkit.OfflinePlayer;

public interface EconomyProvider {

    String getName();

    boolean isAvailable();

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    boolean withdraw(OfflinePlayer player, double amount);

    boolean deposit(OfflinePlayer player, double amount);

    boolean setBalance(OfflinePlayer player, double amount);

    String format(double amount);
}
