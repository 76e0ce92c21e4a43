package dev.crown.economy.utils;

import dev.crown.economy.CrownEconomy;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML data file. All writes of this file run one at a time under a lock, whether they were
 * started synchronously or not.
 */
public class YamlStorage {

    private final CrownEconomy plugin;
    private final File file;
    private final Object writeLock = new Object();
    /**
     * Every save takes the next ticket when it is started. A write whose ticket is older than the
     * one already on disk is skipped, so a late async write never replaces a newer snapshot.
     */
    private final AtomicLong tickets = new AtomicLong();
    private long writtenTicket;

    public YamlStorage(CrownEconomy plugin, File file) {
        this.plugin = plugin;
        this.file = file;
    }

    /**
     * An absent file gives an empty configuration.
     */
    public YamlConfiguration load() {
        synchronized (writeLock) {
            if (!file.exists()) {
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(file);
        }
    }

    /**
     * Writes on the calling thread and returns when the file is in place.
     */
    public void saveNow(YamlConfiguration yaml) {
        write(yaml, tickets.incrementAndGet());
    }

    /**
     * Writes off the main thread. The snapshot must not be changed by the caller afterwards.
     */
    public void saveAsync(YamlConfiguration yaml) {
        long ticket = tickets.incrementAndGet();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(yaml, ticket));
    }

    private void write(YamlConfiguration yaml, long ticket) {
        synchronized (writeLock) {
            if (ticket < writtenTicket) {
                return;
            }
            try {
                yaml.save(file);
                writtenTicket = ticket;
            } catch (IOException exception) {
                plugin.getLogger().severe("Could not save " + file.getName() + ": " + exception.getMessage());
            }
        }
    }
}
