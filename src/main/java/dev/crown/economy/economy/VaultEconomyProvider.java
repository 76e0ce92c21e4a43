/*
 * Wraps the Economy service that Vault registers behind the EconomyProvider interface. setup() has
 * to run first: until it succeeds the economy field stays null, isAvailable() is false, and each
 * method returns a fallback instead of calling Vault. getHandle() exposes that same instance, so
 * it is null before a successful setup.
 */
package dev.crown.economy.economy;

import dev.crown.economy.CrownEconomy;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultEconomyProvider implements EconomyProvider {
    private final CrownEconomy plugin;
    private Economy economy;

    public VaultEconomyProvider(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false when the Vault plugin is not loaded, or when no Economy registration or
     * provider exists. The provider is stored only on success, and storing it is what makes
     * isAvailable() true.
     */
    public boolean setup() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }

        RegisteredServiceProvider<Economy> provider =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);

        if (provider == null || provider.getProvider() == null) {
            return false;
        }

        this.economy = provider.getProvider();
        return true;
    }

    public Economy getHandle() {
        return economy;
    }

    @Override
    public String getName() {
        return economy == null ? "Vault" : "Vault (" + economy.getName() + ")";
    }

    @Override
    public boolean isAvailable() {
        return economy != null;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return isAvailable() && player != null ? economy.getBalance(player) : 0.0D;
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return isAvailable() && player != null && economy.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        // Any amount of zero or less returns true, even with no economy or a null player, so it
        // counts as a no-op success; a positive amount with no economy or player returns false,
        // e.g. withdraw(p, 5) before setup gives false.
        if (!isAvailable() || player == null || amount <= 0.0D) {
            return amount <= 0.0D;
        }

        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        // Uses the same guard as withdraw: amounts of zero or less succeed without a transaction,
        // and a positive amount with no economy or player fails.
        if (!isAvailable() || player == null || amount <= 0.0D) {
            return amount <= 0.0D;
        }

        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    @Override
    public boolean setBalance(OfflinePlayer player, double amount) {
        if (!isAvailable() || player == null) {
            return false;
        }

        // Reaches the target through one deposit or withdrawal of the difference: current 100 and
        // target 40 withdraws 60; target 150 deposits 50; an equal target returns true without a
        // transaction.
        double current = economy.getBalance(player);
        if (amount > current) {
            return economy.depositPlayer(player, amount - current).transactionSuccess();
        }
        if (amount < current) {
            return economy.withdrawPlayer(player, current - amount).transactionSuccess();
        }
        return true;
    }

    @Override
    public String format(double amount) {
        // Without an economy the raw double is returned, e.g. 2.5 becomes "2.5".
        return isAvailable() ? economy.format(amount) : String.valueOf(amount);
    }
}
