/*
 * Answers Vault's name-based economy calls by resolving each player name to an OfflinePlayer,
 * calling the internal provider and wrapping the outcome in an EconomyResponse. Per-world
 * overloads ignore the world and delegate to their world-less forms, and every bank operation
 * reports NOT_IMPLEMENTED. EconomyManager registers an instance with Vault's service manager when
 * the internal store is the active backend.
 */
package dev.crown.economy.economy;

import java.util.List;

import net.milkbowl.vault.economy.AbstractEconomy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Vault-side view of {@link InternalEconomyProvider}, allowing other Vault-aware plugins to use
 * the built-in CrownEconomy balances as their economy backend.
 */
public class VaultEconomyBridge extends AbstractEconomy {

    private final InternalEconomyProvider provider;

    public VaultEconomyBridge(InternalEconomyProvider provider) {
        this.provider = provider;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "CrownEconomy";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // Reports two fractional digits as a constant, while format reads its decimal places from
        // the config.
        return 2;
    }

    @Override
    public String format(double amount) {
        return provider.format(amount);
    }

    @Override
    public String currencyNamePlural() {
        return provider.getCurrencyNamePlural();
    }

    @Override
    public String currencyNameSingular() {
        return provider.getCurrencyNameSingular();
    }

    /**
     * A null or blank name resolves to null, which provider.hasAccount answers with false.
     */
    @Override
    public boolean hasAccount(String playerName) {
        return provider.hasAccount(resolve(playerName));
    }

    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(playerName);
    }

    /**
     * Unlike hasAccount, this opens the account for a resolvable name through the provider's
     * getBalance; a null or blank name gives 0.0.
     */
    @Override
    public double getBalance(String playerName) {
        return provider.getBalance(resolve(playerName));
    }

    @Override
    public double getBalance(String playerName, String world) {
        return getBalance(playerName);
    }

    @Override
    public boolean has(String playerName, double amount) {
        return provider.has(resolve(playerName), amount);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return has(playerName, amount);
    }

    /**
     * provider.withdraw returns false both for a short balance and for a negative amount, so both
     * get the insufficient-funds response carrying the unchanged balance. Example: balance 40,
     * withdraw 50 gives FAILURE with 0 moved and 40 reported; withdraw 30 gives SUCCESS with 30
     * moved and 10 reported.
     */
    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        OfflinePlayer player = resolve(playerName);
        if (player == null) {
            return failure(amount, "Unknown player");
        }
        if (!provider.withdraw(player, amount)) {
            return new EconomyResponse(0, provider.getBalance(player), EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        }
        return new EconomyResponse(amount, provider.getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    /**
     * For a resolved player, a negative amount is the case provider.deposit refuses, and it yields
     * the deposit-failed response.
     */
    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        OfflinePlayer player = resolve(playerName);
        if (player == null) {
            return failure(amount, "Unknown player");
        }
        if (!provider.deposit(player, amount)) {
            return failure(amount, "Deposit failed");
        }
        return new EconomyResponse(amount, provider.getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    /**
     * Returns true even when the account already existed, since createAccount skips existing
     * accounts without signalling.
     */
    @Override
    public boolean createPlayerAccount(String playerName) {
        OfflinePlayer player = resolve(playerName);
        if (player == null) {
            return false;
        }
        provider.createAccount(player);
        return true;
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        return unsupported();
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return unsupported();
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return unsupported();
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return unsupported();
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return unsupported();
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return unsupported();
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return unsupported();
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return unsupported();
    }

    @Override
    public List<String> getBanks() {
        return List.of();
    }

    /**
     * Only null or blank names resolve to null; any other name goes to Bukkit's offline-player
     * lookup by name.
     */
    private OfflinePlayer resolve(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return null;
        }
        return Bukkit.getOfflinePlayer(playerName);
    }

    /**
     * Failure responses report zero for both the amount moved and the balance.
     */
    private EconomyResponse failure(double amount, String reason) {
        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, reason);
    }

    /**
     * Shared response for every bank method, consistent with hasBankSupport returning false.
     */
    private EconomyResponse unsupported() {
        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.NOT_IMPLEMENTED, "Banks are not supported");
    }
}
