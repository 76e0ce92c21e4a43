/*
 * Chooses and fronts the economy backend. setup loads the built-in balances, then uses a Vault
 * economy when Vault is installed, the configured mode is not INTERNAL and the Vault provider sets
 * up; otherwise it falls back to the internal provider. Every EconomyProvider call is forwarded to
 * whichever provider is active, with neutral defaults when none is. When the internal provider is
 * active and Vault is present, it can also be offered to other plugins through Vault's service
 * registry.
 */
package dev.crown.economy.economy;

import dev.crown.economy.CrownEconomy;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;

public class EconomyManager implements EconomyProvider {

    public enum Mode {
        AUTO, VAULT, INTERNAL;

        /**
         * Parses the configured provider name leniently: null, blank or unknown text yields AUTO,
         * so " vault " gives VAULT but "vaults" gives AUTO.
         */
        public static Mode from(String raw) {
            if (raw == null || raw.isBlank()) {
                return AUTO;
            }
            try {
                return Mode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                return AUTO;
            }
        }
    }

    private final CrownEconomy plugin;
    private final InternalEconomyProvider internal;
    private VaultEconomyProvider vault;
    private EconomyProvider active;
    private boolean vaultDetected;
    private boolean registeredWithVault;

    public EconomyManager(CrownEconomy plugin) {
        this.plugin = plugin;
        this.internal = new InternalEconomyProvider(plugin);
    }

    public void setup() {
        // Internal data is loaded even when Vault ends up active, because getTopBalances always
        // reads the internal store and the internal instance is the fallback.
        internal.load();
        Mode mode = Mode.from(plugin.getConfigManager().getConfig().getString("economy.provider", "AUTO"));
        vaultDetected = plugin.getServer().getPluginManager().getPlugin("Vault") != null;

        // AUTO and VAULT behave the same here: both try Vault when it is installed and fall back
        // to the internal provider if its setup fails.
        if (mode != Mode.INTERNAL && vaultDetected) {
            vault = new VaultEconomyProvider(plugin);
            if (vault.setup()) {
                active = vault;
                return;
            }
        }
        active = internal;

        // Registration happens only on the internal path, and the config switch defaults to true.
        if (vaultDetected
                && plugin.getConfigManager().getConfig().getBoolean("economy.internal.register-with-vault", true)) {
            registerWithVault();
        }
    }

    public void shutdown() {
        internal.shutdown();
    }

    /**
     * Saves before setup because setup reloads the internal provider, whose load clears the
     * in-memory maps and rereads the file; unsaved changes would otherwise be lost.
     */
    public void reload() {
        internal.saveNow();
        setup();
    }

    /**
     * Any Throwable is caught and logged, leaving registeredWithVault false so the status key
     * reports the plain internal mode.
     */
    private void registerWithVault() {
        try {
            plugin.getServer().getServicesManager().register(
                    Economy.class,
                    new VaultEconomyBridge(internal),
                    plugin,
                    ServicePriority.Normal);
            registeredWithVault = true;
        } catch (Throwable throwable) {
            plugin.getLogger().warning("Could not register the built-in economy with Vault: " + throwable.getMessage());
        }
    }

    public InternalEconomyProvider getInternal() {
        return internal;
    }

    public boolean isUsingVault() {
        return active == vault;
    }

    public boolean isUsingInternal() {
        return active == internal;
    }

    public boolean isRegisteredWithVault() {
        return registeredWithVault;
    }

    public boolean isVaultDetected() {
        return vaultDetected;
    }

    public String getStatusKey() {
        if (isUsingVault()) {
            return "general.economy-vault";
        }
        return registeredWithVault ? "general.economy-internal-vault" : "general.economy-internal";
    }

    public boolean isEnabled() {
        return active != null && active.isAvailable();
    }

    /**
     * Ranking always comes from the internal store, even when a Vault economy is active.
     */
    public List<Map.Entry<UUID, Double>> getTopBalances(int limit) {
        return internal.getTopBalances(limit);
    }

    /**
     * Moves money in two steps; if the deposit fails after the withdrawal, the amount is deposited
     * back to the sender. Example: sending 50 from a balance of 200 drops it to 150, and a failed
     * deposit restores 200 before returning false.
     */
    public boolean pay(Player sender, OfflinePlayer target, double amount) {
        if (amount <= 0 || target == null || !has(sender, amount)) {
            return false;
        }
        if (!withdraw(sender, amount)) {
            return false;
        }
        if (!deposit(target, amount)) {
            deposit(sender, amount);
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return active == null ? "None" : active.getName();
    }

    @Override
    public boolean isAvailable() {
        return active != null && active.isAvailable();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return active == null ? 0.0 : active.getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return active != null && active.has(player, amount);
    }

    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        return active != null && active.withdraw(player, amount);
    }

    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        return active != null && active.deposit(player, amount);
    }

    @Override
    public boolean setBalance(OfflinePlayer player, double amount) {
        return active != null && active.setBalance(player, amount);
    }

    @Override
    public String format(double amount) {
        return active == null ? String.valueOf(amount) : active.format(amount);
    }
}
