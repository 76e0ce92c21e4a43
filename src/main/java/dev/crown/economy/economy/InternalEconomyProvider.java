/*
 * load reads balances.yml into two UUID-keyed maps, one for amounts and one for last known names,
 * and starts a repeating task that saves only while the dirty flag is set. Every change goes
 * through the maps and touch, which refreshes the stored name and raises the flag; saves clear the
 * flag and hand storage a freshly built YAML snapshot. Reading a balance opens the account on
 * first use, so has and getBalance can add entries. Saves do nothing until load has created
 * storage.
 */
package dev.crown.economy.economy;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.MessageUtil;
import dev.crown.economy.utils.YamlStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Built-in economy backend. Stores player balances in a thread-safe map,
 * persisted to {@code balances.yml}; changed data is saved asynchronously
 * on a periodic timer and synchronously on shutdown.
 */
public class InternalEconomyProvider implements EconomyProvider {

    private final CrownEconomy plugin;
    /**
     * Balance per player UUID; a key being present is what counts as having an account.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    /**
     * Last known name per UUID, saved next to the amount; "Unknown" stands in when no name was
     * ever seen.
     */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private YamlStorage storage;
    private BukkitTask saveTask;
    /**
     * Set by every change and cleared just before a snapshot is built, so a change made after the
     * flag is cleared is picked up by the next timer run.
     */
    private volatile boolean dirty;

    public InternalEconomyProvider(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Clearing first makes load usable as a reload; keys that are not UUIDs are logged and skipped
     * without stopping the rest.
     */
    public void load() {
        balances.clear();
        names.clear();
        storage = new YamlStorage(plugin, new File(plugin.getDataFolder(), "balances.yml"));
        YamlConfiguration config = storage.load();
        ConfigurationSection section = config.getConfigurationSection("balances");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    balances.put(uuid, config.getDouble("balances." + key + ".amount", 0.0));
                    names.put(uuid, config.getString("balances." + key + ".name", "Unknown"));
                } catch (Exception exception) {
                    plugin.getLogger().warning("Failed to load balance for " + key + ": " + exception.getMessage());
                }
            }
        }

        // The interval is at least 30 seconds and is converted to ticks at 20 per second, so the
        // default 120 gives a first delay and period of 2400 ticks. Any earlier timer is cancelled
        // first so repeated loads do not stack timers.
        int autoSave = Math.max(30, plugin.getConfigManager().getConfig().getInt("economy.internal.auto-save-seconds", 120));
        cancelTasks();
        saveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (dirty) {
                saveAsync();
            }
        }, 20L * autoSave, 20L * autoSave);
    }

    public void shutdown() {
        cancelTasks();
        saveNow();
    }

    /**
     * Synchronous save used on shutdown and before reload; does nothing until load has created
     * storage.
     */
    public void saveNow() {
        if (storage == null) {
            return;
        }
        dirty = false;
        storage.saveNow(buildSnapshot());
    }

    public void saveAsync() {
        if (storage == null) {
            return;
        }
        dirty = false;
        storage.saveAsync(buildSnapshot());
    }

    public double getStartingBalance() {
        return Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("economy.internal.starting-balance", 0.0));
    }

    public String getCurrencyNameSingular() {
        return plugin.getConfigManager().getConfig().getString("economy.internal.currency-name-singular", "Coin");
    }

    public String getCurrencyNamePlural() {
        return plugin.getConfigManager().getConfig().getString("economy.internal.currency-name-plural", "Coins");
    }

    public boolean hasAccount(OfflinePlayer player) {
        return player != null && balances.containsKey(player.getUniqueId());
    }

    /**
     * Opens an account only once; new accounts start at the configured starting balance, which
     * getStartingBalance clamps to zero or more.
     */
    public void createAccount(OfflinePlayer player) {
        if (player == null || balances.containsKey(player.getUniqueId())) {
            return;
        }
        balances.put(player.getUniqueId(), getStartingBalance());
        names.put(player.getUniqueId(), player.getName() == null ? "Unknown" : player.getName());
        dirty = true;
    }

    /** Returns the richest accounts, highest balance first, capped at {@code limit}. */
    public List<Map.Entry<UUID, Double>> getTopBalances(int limit) {
        List<Map.Entry<UUID, Double>> entries = new ArrayList<>(balances.entrySet());
        entries.sort(Map.Entry.<UUID, Double>comparingByValue().reversed());
        return entries.size() > limit ? new ArrayList<>(entries.subList(0, limit)) : entries;
    }

    public String getName(UUID uuid) {
        return names.getOrDefault(uuid, "Unknown");
    }

    @Override
    public String getName() {
        return "CrownEconomy";
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Has the side effect of opening an account, so the first lookup for a player with a starting
     * balance of 100 stores and returns 100.
     */
    @Override
    public double getBalance(OfflinePlayer player) {
        if (player == null) {
            return 0.0;
        }
        createAccount(player);
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    /**
     * Because it goes through getBalance, checking a new player also opens their account.
     */
    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    /**
     * Negative amounts fail, and zero succeeds without touching the maps. Example: with 100
     * stored, withdrawing 30 stores 70 and marks data dirty; withdrawing 130 returns false and
     * changes nothing.
     */
    @Override
    public boolean withdraw(OfflinePlayer player, double amount) {
        if (player == null || amount < 0) {
            return false;
        }
        if (amount == 0) {
            return true;
        }
        double current = getBalance(player);
        if (current < amount) {
            return false;
        }
        balances.put(player.getUniqueId(), current - amount);
        touch(player);
        return true;
    }

    /**
     * Adds to the current balance, which getBalance creates first if needed, so a deposit of 25 to
     * a new player with starting balance 100 leaves 125.
     */
    @Override
    public boolean deposit(OfflinePlayer player, double amount) {
        if (player == null || amount < 0) {
            return false;
        }
        if (amount == 0) {
            return true;
        }
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        touch(player);
        return true;
    }

    /**
     * Overwrites the balance without reading it, so no starting balance is applied; negative
     * amounts are refused.
     */
    @Override
    public boolean setBalance(OfflinePlayer player, double amount) {
        if (player == null || amount < 0) {
            return false;
        }
        balances.put(player.getUniqueId(), amount);
        touch(player);
        return true;
    }

    /**
     * Symbol and decimal places are read from the config on every call, so a config reload changes
     * formatting at once.
     */
    @Override
    public String format(double amount) {
        String symbol = plugin.getConfigManager().getCurrencySymbol();
        int decimals = plugin.getConfigManager().getDecimalPlaces();
        return symbol + MessageUtil.formatPrice(amount, decimals);
    }

    /**
     * A null name leaves the stored name as it was, while the dirty flag is still raised.
     */
    private void touch(OfflinePlayer player) {
        if (player.getName() != null) {
            names.put(player.getUniqueId(), player.getName());
        }
        dirty = true;
    }

    private void cancelTasks() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Rebuilds the whole file from the maps on each save, under balances.<uuid>.amount and
     * balances.<uuid>.name, the same paths load reads.
     */
    private YamlConfiguration buildSnapshot() {
        YamlConfiguration configuration = new YamlConfiguration();
        for (Map.Entry<UUID, Double> entry : balances.entrySet()) {
            configuration.set("balances." + entry.getKey() + ".amount", entry.getValue());
            configuration.set("balances." + entry.getKey() + ".name", names.getOrDefault(entry.getKey(), "Unknown"));
        }
        return configuration;
    }
}
