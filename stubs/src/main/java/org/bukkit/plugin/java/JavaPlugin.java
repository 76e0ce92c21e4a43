// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.server.StandInServer;

/**
 * The base of a plug-in's main class. Only the stand-in server may construct one: it hands over
 * the description (from plugin.yml), the data folder and the logger.
 */
public abstract class JavaPlugin implements Plugin {
    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;

    public JavaPlugin() {
        StandInServer.PluginSetup setup = StandInServer.takePluginSetup();
        if (setup == null) {
            throw new IllegalStateException("A JavaPlugin can only be created by the server loading it");
        }
        this.server = setup.server();
        this.description = setup.description();
        this.dataFolder = setup.dataFolder();
        this.logger = server.createLogger(description.getName());
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return server.isEnabled(this);
    }

    /** The command this plug-in declares under that name or alias in its plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file packed with the plug-in (through its class loader), or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = getClass().getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a packed file into the data folder; an existing file is kept unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath
                        + "' cannot be found in " + getName());
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + exception);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
