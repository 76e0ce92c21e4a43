// Stand-in for Vault's economy API (AbstractEconomy), written for this project's tests and console.
package net.milkbowl.vault.economy;

import java.util.List;

import org.bukkit.OfflinePlayer;

/**
 * Base for economies written against player names: the OfflinePlayer and world versions hand on
 * to the name versions, by the player's name; banks are not supported unless overridden.
 */
public abstract class AbstractEconomy implements Economy {

    /**
     * The world argument is dropped here; Vault's AbstractEconomy does not supply these
     * name-and-world overloads and leaves them to each economy.
     */
    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(playerName);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    /**
     * Bank calls here return a NOT_IMPLEMENTED response; Vault's AbstractEconomy leaves the
     * name-based bank methods to each economy instead.
     */
    @Override
    public EconomyResponse createBank(String name, String player) {
        return noBanks();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return noBanks();
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return noBanks();
    }

    @Override
    public List<String> getBanks() {
        return List.of();
    }

    private EconomyResponse noBanks() {
        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, getName() + " has no banks");
    }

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
