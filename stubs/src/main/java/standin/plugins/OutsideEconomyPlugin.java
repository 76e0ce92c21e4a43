// Stand-in for an outside economy plug-in (one that provides Vault's Economy), written for this
// project's tests and console.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.AbstractEconomy;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A small in-memory economy, registered with Vault's ServicesManager at Normal priority while the
 * plug-in is enabled. Every player starts at 0; withdrawals beyond the balance and negative
 * amounts are refused. No banks.
 */
public class OutsideEconomyPlugin extends JavaPlugin {

    private final OutsideEconomy economy = new OutsideEconomy();

    public OutsideEconomyPlugin() {
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregister(Economy.class, economy);
    }

    /** Balances by player UUID; names are turned into players through Bukkit.getOfflinePlayer. */
    static final class OutsideEconomy extends AbstractEconomy {

        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public boolean isEnabled() {
            // Always true, even after onDisable has unregistered this economy, whereas Vault's
            // Economy.isEnabled is meant to report whether the economy is currently enabled.
            return true;
        }

        @Override
        public String getName() {
            return "OutsideEconomy";
        }

        @Override
        public int fractionalDigits() {
            return 2;
        }

        @Override
        public String format(double amount) {
            return String.format(Locale.ROOT, "%.2f coins", amount);
        }

        @Override
        public String currencyNamePlural() {
            return "coins";
        }

        @Override
        public String currencyNameSingular() {
            return "coin";
        }

        @Override
        public boolean hasAccount(String playerName) {
            UUID id = idOf(playerName);
            return id != null && balances.containsKey(id);
        }

        @Override
        public double getBalance(String playerName) {
            UUID id = idOf(playerName);
            return id == null ? 0.0D : balances.getOrDefault(id, 0.0D);
        }

        @Override
        public boolean has(String playerName, double amount) {
            return getBalance(playerName) >= amount;
        }

        @Override
        public EconomyResponse withdrawPlayer(String playerName, double amount) {
            UUID id = idOf(playerName);
            if (id == null) {
                return new EconomyResponse(0, 0, ResponseType.FAILURE, "Unknown player");
            }
            if (!validAmount(amount)) {
                return new EconomyResponse(0, balanceOf(id), ResponseType.FAILURE, "Invalid amount");
            }
            synchronized (this) {
                double balance = balanceOf(id);
                if (amount > balance) {
                    return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
                }
                double after = balance - amount;
                balances.put(id, after);
                return new EconomyResponse(amount, after, ResponseType.SUCCESS, null);
            }
        }

        @Override
        public EconomyResponse depositPlayer(String playerName, double amount) {
            UUID id = idOf(playerName);
            if (id == null) {
                return new EconomyResponse(0, 0, ResponseType.FAILURE, "Unknown player");
            }
            if (!validAmount(amount)) {
                return new EconomyResponse(0, balanceOf(id), ResponseType.FAILURE, "Invalid amount");
            }
            synchronized (this) {
                double after = balanceOf(id) + amount;
                balances.put(id, after);
                return new EconomyResponse(amount, after, ResponseType.SUCCESS, null);
            }
        }

        @Override
        public boolean createPlayerAccount(String playerName) {
            UUID id = idOf(playerName);
            if (id == null) {
                return false;
            }
            return balances.putIfAbsent(id, 0.0D) == null;
        }

        private double balanceOf(UUID id) {
            return balances.getOrDefault(id, 0.0D);
        }

        /** Negative amounts are refused. */
        private static boolean validAmount(double amount) {
            return amount >= 0;
        }

        private static UUID idOf(String playerName) {
            if (playerName == null || playerName.isBlank()) {
                return null;
            }
            return Bukkit.getOfflinePlayer(playerName).getUniqueId();
        }
    }
}
