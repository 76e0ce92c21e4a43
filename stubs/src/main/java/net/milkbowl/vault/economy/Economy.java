// Stand-in for Vault's economy API (Economy), written for this project's tests and console.
package net.milkbowl.vault.economy;

import java.util.List;

import org.bukkit.OfflinePlayer;

/**
 * An economy service other plug-ins find through the ServicesManager. Only the members the
 * plug-in calls or overrides, and those the console's {@code vault} line calls.
 */
public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasBankSupport();

    int fractionalDigits();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    /**
     * Vault's own interface also has OfflinePlayer overloads of hasAccount and
     * createPlayerAccount, and player-plus-world overloads of the balance calls, which this one
     * lacks.
     */
    boolean hasAccount(String playerName);

    boolean hasAccount(String playerName, String worldName);

    double getBalance(String playerName);

    double getBalance(String playerName, String world);

    double getBalance(OfflinePlayer player);

    boolean has(String playerName, double amount);

    boolean has(String playerName, String worldName, double amount);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(String playerName, double amount);

    EconomyResponse withdrawPlayer(String playerName, String worldName, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(String playerName, double amount);

    EconomyResponse depositPlayer(String playerName, String worldName, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    boolean createPlayerAccount(String playerName);

    boolean createPlayerAccount(String playerName, String worldName);

    EconomyResponse createBank(String name, String player);

    EconomyResponse deleteBank(String name);

    EconomyResponse bankBalance(String name);

    EconomyResponse bankHas(String name, double amount);

    EconomyResponse bankWithdraw(String name, double amount);

    EconomyResponse bankDeposit(String name, double amount);

    EconomyResponse isBankOwner(String name, String playerName);

    EconomyResponse isBankMember(String name, String playerName);

    List<String> getBanks();
}
