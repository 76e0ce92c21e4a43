// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The stand-in server: worlds "world", "world_nether" and "world_the_end", players, plug-ins,
 * commands, events and ticks, all in memory. Players (op, permissions, inventory, place) and
 * placed blocks with container contents are kept in players.yml and world.yml in the server folder.
 */
public final class StandInServer implements Server {
    /** What a JavaPlugin constructor takes over from the server loading it. */
    public record PluginSetup(StandInServer server, PluginDescriptionFile description, File dataFolder) {
    }

    private static final ThreadLocal<PluginSetup> SETUP = new ThreadLocal<>();
    private static final String[][] STAND_INS = {
        {"Vault", "standin.plugins.VaultPlugin"},
        {"Economy", "standin.plugins.OutsideEconomyPlugin"},
        {"LuckPerms", "standin.plugins.LuckPermsPlugin"},
        {"PlaceholderAPI", "standin.plugins.PlaceholderApiPlugin"},
    };

    private final File dir;
    private final Thread mainThread = Thread.currentThread();
    private final List<String> output = new ArrayList<>();
    private final Logger logger = createLogger("Server");
    private final Plugins plugins = new Plugins(this);
    private final Services services = new Services();
    private final Scheduler scheduler = new Scheduler(this);
    private final Map<String, WorldImpl> worlds = new LinkedHashMap<>();
    final Map<UUID, PlayerImpl.Data> known = new ConcurrentHashMap<>();
    final Map<UUID, PlayerImpl> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Plugin> loadOrder = new ArrayList<>();
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final Console console = new Console(this);
    private boolean stopped;

    private StandInServer(File dir) {
        this.dir = dir;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new WorldImpl(this, name));
        }
    }

    /**
     * Starts a server in serverDir: the stand-in plug-ins named (Vault, Economy, LuckPerms,
     * PlaceholderAPI, enabled in that order), then the plug-in whose plugin.yml pluginLoader finds
     * (none when pluginLoader is null), with its data folder in serverDir/plugins/NAME.
     */
    public static StandInServer start(File serverDir, Set<String> standIns, ClassLoader pluginLoader) {
        StandInServer server = new StandInServer(serverDir);
        Bukkit.setServer(server);
        server.loadState();
        Set<String> wanted = new HashSet<>();
        standIns.forEach(name -> wanted.add(name.toLowerCase(Locale.ROOT)));
        for (String[] standIn : STAND_INS) {
            if (wanted.remove(standIn[0].toLowerCase(Locale.ROOT))) {
                server.instantiate(new PluginDescriptionFile(standIn[0], "stand-in", standIn[1]),
                        StandInServer.class.getClassLoader());
            }
        }
        wanted.forEach(name -> server.logger.warning("No stand-in plug-in is called " + name));
        if (pluginLoader != null) {
            server.loadPlugin(pluginLoader);
        }
        for (Plugin plugin : server.loadOrder) {
            try {
                plugin.onLoad();
            } catch (Throwable throwable) {
                server.logger.log(Level.SEVERE, "Error occurred while loading "
                        + plugin.getDescription().getFullName(), throwable);
            }
        }
        server.loadOrder.forEach(server.plugins::enable);
        return server;
    }

    /** Hands the setup to the JavaPlugin constructor that runs now on this thread. */
    public static PluginSetup takePluginSetup() {
        PluginSetup setup = SETUP.get();
        SETUP.remove();
        return setup;
    }

    public Console console() {
        return console;
    }

    /** The installed plug-in with this name, or null. */
    public Plugin getPlugin(String name) {
        return plugins.getPlugin(name);
    }

    public boolean isEnabled(Plugin plugin) {
        return plugins.isEnabledPlugin(plugin);
    }

    /** Disables the plug-in, then the stand-ins; waits for asynchronous tasks; saves players and blocks. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (int i = loadOrder.size() - 1; i >= 0; i--) {
            plugins.disable(loadOrder.get(i));
        }
        scheduler.shutdown();
        for (PlayerImpl player : List.copyOf(online.values())) {
            player.online = false;
            player.data.location = player.getLocation();
            player.data.player = null;
        }
        online.clear();
        saveState();
    }

    boolean isStopped() {
        return stopped;
    }

    /** A logger printing "[name] LEVEL message" lines to the console output. */
    public Logger createLogger(String name) {
        Logger result = new Logger(name, null) {
        };
        result.setUseParentHandlers(false);
        result.setLevel(Level.INFO);
        result.addHandler(new Handler() {
            private final Formatter formatter = new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return formatMessage(record);
                }
            };

            @Override
            public void publish(LogRecord record) {
                String message = formatter.format(record);
                if (record.getThrown() != null) {
                    message += ": " + record.getThrown();
                    record.getThrown().printStackTrace();
                }
                for (String line : message.split("\n")) {
                    out("[" + name + "] " + record.getLevel().getName() + " " + line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return result;
    }

    public PluginCommand getPluginCommand(String name) {
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }

    // ---- the Server interface ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // This is a copy taken now. Paper returns a live read-only view that follows joins and
            // quits.
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The online player, else the known player, else an unknown one (no name, never played). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        PlayerImpl.Data data = known.get(id);
        return data != null ? data : new PlayerImpl.Data(id, null);
    }

    /** Names map to fixed offline-mode UUIDs; an unknown name gives a player who never played. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (PlayerImpl.Data data : known.values()) {
            if (data.name.equalsIgnoreCase(name)) {
                return data;
            }
        }
        // An unknown name always gets the offline-mode UUID here, while a server in online mode
        // looks the name up for the account's UUID.
        return new PlayerImpl.Data(uuidOf(name), name);
    }

    @Override
    public World getWorld(String name) {
        // The name is matched case-sensitively here, while Paper looks worlds up by the
        // lower-cased name.
        return worlds.get(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 from 9 to 54, not "
                    + size);
        }
        return new InventoryImpl(size, size, title);
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    Plugins plugins() {
        return plugins;
    }

    @Override
    public Services getServicesManager() {
        return services;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    // ---- for the console ----

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    WorldImpl world(String name) {
        return worlds.get(name);
    }

    ConsoleCommandSender consoleSender() {
        return consoleSender;
    }

    Map<String, PluginCommand> commands() {
        synchronized (commands) {
            return new LinkedHashMap<>(commands);
        }
    }

    void tick() {
        scheduler.tick();
    }

    void out(String line) {
        synchronized (output) {
            output.add(line);
        }
    }

    List<String> drainOutput() {
        synchronized (output) {
            List<String> lines = new ArrayList<>(output);
            output.clear();
            return lines;
        }
    }

    /** What a player or the console receives: colour codes stripped, one line per text line. */
    void deliver(String who, String text) {
        for (String line : text.replaceAll("\u00A7.?", "").split("\r?\n")) {
            out("[" + who + "] " + line);
        }
    }

    /** Runs a command line (without the slash) for the sender, as the server's command map does. */
    void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable throwable) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), throwable);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
    }

    // ---- loading ----

    private Plugin instantiate(PluginDescriptionFile description, ClassLoader loader) {
        SETUP.set(new PluginSetup(this, description, new File(dir, "plugins/" + description.getName())));
        try {
            Plugin plugin = (Plugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugins.add(plugin);
            loadOrder.add(plugin);
            return plugin;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            logger.log(Level.SEVERE, "Could not load " + description.getFullName(), exception);
            return null;
        } finally {
            SETUP.remove();
        }
    }

    /** Reads plugin.yml through the loader: main class, commands and permissions. */
    @SuppressWarnings("unchecked")
    private void loadPlugin(ClassLoader loader) {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml found by the plug-in's class loader");
            }
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot read plugin.yml", exception);
        }
        String name = String.valueOf(yml.get("name"));
        Plugin plugin = instantiate(new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main"))), loader);
        if (plugin == null) {
            return;
        }
        Map<String, Object> permissions = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
        // Only each permission's default is kept. Its children, which Paper grants along with the
        // parent, are not read.
        permissions.forEach((permission, details) -> plugins.addPermission(permission,
                String.valueOf(details instanceof Map<?, ?> map && map.get("default") != null ? map.get("default") : "op")));
        Map<String, Object> declared = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
        declared.forEach((commandName, value) -> {
            Map<String, Object> details = value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
            // Only aliases are read from plugin.yml. The description, usage and permission keys
            // that Paper applies to the command are ignored, so the command carries no permission
            // of its own.
            PluginCommand command = new PluginCommand(commandName, plugin);
            Object aliases = details.getOrDefault("aliases", List.of());
            command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : List.of(String.valueOf(aliases)));
            synchronized (commands) {
                commands.put(commandName.toLowerCase(Locale.ROOT), command);
                commands.put(name.toLowerCase(Locale.ROOT) + ":" + commandName.toLowerCase(Locale.ROOT), command);
                // Aliases get no plugin-name prefix here, while Paper's command map also registers
                // each alias as pluginname:alias.
                command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
            }
        });
    }

    /** Reads players.yml and world.yml from the server folder. */
    private void loadState() {
        YamlConfiguration players = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
        for (String key : players.getKeys(false)) {
            PlayerImpl.Data data = new PlayerImpl.Data(UUID.fromString(key), players.getString(key + ".name"));
            data.op = players.getBoolean(key + ".op");
            for (String entry : players.getStringList(key + ".permissions")) {
                int eq = entry.lastIndexOf('=');
                data.permissions.put(entry.substring(0, eq), Boolean.parseBoolean(entry.substring(eq + 1)));
            }
            List<?> place = players.getList(key + ".location");
            if (place != null && worlds.containsKey(String.valueOf(place.get(0)))) {
                data.location = new Location(worlds.get(String.valueOf(place.get(0))),
                        ((Number) place.get(1)).doubleValue(), ((Number) place.get(2)).doubleValue(),
                        ((Number) place.get(3)).doubleValue());
            }
            readSlots(players, key + ".inventory", data.inventory);
            known.put(data.uuid, data);
        }
        YamlConfiguration blocks = YamlConfiguration.loadConfiguration(new File(dir, "world.yml"));
        for (String key : blocks.getKeys(false)) {
            WorldImpl world = worlds.get(blocks.getString(key + ".world"));
            String[] xyz = blocks.getString(key + ".at", "").split(",");
            org.bukkit.Material type = Material.matchMaterial(blocks.getString(key + ".type", ""));
            if (world == null || xyz.length != 3 || type == null) {
                continue;
            }
            WorldImpl.BlockImpl block = (WorldImpl.BlockImpl) world.getBlockAt(Integer.parseInt(xyz[0]),
                    Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            block.setType(type);
            if (block.inventory() != null) {
                readSlots(blocks, key + ".contents", block.inventory());
            }
        }
    }

    private void saveState() {
        YamlConfiguration players = new YamlConfiguration();
        for (PlayerImpl.Data data : known.values()) {
            String key = data.uuid.toString();
            players.set(key + ".name", data.name);
            players.set(key + ".op", data.op);
            players.set(key + ".permissions", data.permissions.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue()).toList());
            if (data.location != null) {
                players.set(key + ".location", List.of(data.location.getWorld().getName(), data.location.getX(),
                        data.location.getY(), data.location.getZ()));
            }
            writeSlots(players, key + ".inventory", data.inventory);
        }
        YamlConfiguration blocks = new YamlConfiguration();
        int index = 0;
        for (WorldImpl world : worlds.values()) {
            for (Map.Entry<String, Material> entry : world.blocks.entrySet()) {
                String key = String.valueOf(index++);
                blocks.set(key + ".world", world.getName());
                blocks.set(key + ".at", entry.getKey());
                blocks.set(key + ".type", entry.getValue().name());
                InventoryImpl contents = world.containers.get(entry.getKey());
                if (contents != null) {
                    writeSlots(blocks, key + ".contents", contents);
                }
            }
        }
        try {
            players.save(new File(dir, "players.yml"));
            blocks.save(new File(dir, "world.yml"));
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save the players and blocks", exception);
        }
    }

    /** Filled slots only, under their slot numbers. */
    private static void writeSlots(YamlConfiguration yaml, String path, InventoryImpl inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                yaml.set(path + "." + slot, contents[slot]);
            }
        }
    }

    private static void readSlots(YamlConfiguration yaml, String path, InventoryImpl inventory) {
        ConfigurationSection section = yaml.getConfigurationSection(path);
        if (section != null) {
            for (String slot : section.getKeys(false)) {
                inventory.setItem(Integer.parseInt(slot), section.getItemStack(slot));
            }
        }
    }

    /** The console as a command sender: an operator; its replies are printed as [console]. */
    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            deliver("console", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of the server console");
        }

        @Override
        public boolean hasPermission(String name) {
            return plugins.hasPermission(true, Map.of(), name);
        }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() {
            return plugins.effectivePermissions(this, true, Map.of());
        }
    }
}
