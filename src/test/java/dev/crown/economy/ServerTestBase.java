package dev.crown.economy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Starts the stand-in server with the plug-in from the test class path and drives it with console
 * lines, as a server owner would.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path dir;

    protected StandInServer server;

    /**
     * Starts the server with the named stand-in plug-ins; config.yml lines given are applied first.
     * Returns what the start printed.
     */
    protected List<String> start(Set<String> standIns, String... configLines) {
        try {
            writeConfig(configLines);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        server = StandInServer.start(dir.toFile(), standIns, getClass().getClassLoader());
        return server.console().drain();
    }

    protected void start(String... configLines) {
        start(Set.of("Vault"), configLines);
    }

    /** Stops and starts again on the same folder; returns what the start printed. */
    protected List<String> restart(Set<String> standIns) {
        server.stop();
        return start(standIns);
    }

    /** Runs the lines and returns everything they printed. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.console().run(line));
        }
        return out;
    }

    protected CrownEconomy plugin() {
        return (CrownEconomy) server.getPlugin("CrownEconomy");
    }

    protected File dataFile(String name) {
        return new File(dir.toFile(), "plugins/CrownEconomy/" + name);
    }

    protected static boolean printed(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    /** Lines of "key: value" set in config.yml (dotted keys, written before the first start). */
    private void writeConfig(String... configLines) throws IOException {
        if (configLines.length == 0) return;
        File folder = new File(dir.toFile(), "plugins/CrownEconomy");
        folder.mkdirs();
        File config = new File(folder, "config.yml");
        if (!config.exists()) {
            try (var in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                Files.copy(in, config.toPath());
            }
        }
        org.bukkit.configuration.file.YamlConfiguration yaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(config);
        for (String line : configLines) {
            int colon = line.indexOf(": ");
            String value = line.substring(colon + 2);
            Object parsed = value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(value) : value;
            yaml.set(line.substring(0, colon), parsed);
        }
        yaml.save(config);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
