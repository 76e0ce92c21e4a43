/*
 * Starts the plug-in by creating each manager in a fixed order and loading its data, then binding
 * six commands, four listeners and, when PlaceholderAPI is enabled, a placeholder expansion. Each
 * manager and handler receives this plug-in and reaches the others through the getters below, so
 * these fields are the state the whole program shares. On disable, open menus close first, then
 * the trade, stats, shop, bank and economy managers shut down in that order.
 */
package dev.crown.economy;

import dev.crown.economy.auction.AuctionHouseManager;
import dev.crown.economy.bank.BankManager;
import dev.crown.economy.commands.BankCommand;
import dev.crown.economy.commands.EconomyStatsCommand;
import dev.crown.economy.commands.SellCommand;
import dev.crown.economy.commands.ServerShopCommand;
import dev.crown.economy.commands.ShopCommand;
import dev.crown.economy.commands.TradeCommand;
import dev.crown.economy.config.ConfigManager;
import dev.crown.economy.economy.EconomyManager;
import dev.crown.economy.gui.menu.MenuManager;
import dev.crown.economy.gui.menu.SearchInputManager;
import dev.crown.economy.hooks.CrownPlaceholderExpansion;
import dev.crown.economy.hooks.LuckPermsHook;
import dev.crown.economy.listeners.MenuListener;
import dev.crown.economy.listeners.PlayerJoinListener;
import dev.crown.economy.listeners.ShopListener;
import dev.crown.economy.servershop.ServerShopManager;
import dev.crown.economy.shop.ShopManager;
import dev.crown.economy.stats.StatsManager;
import dev.crown.economy.trade.TradeManager;
import dev.crown.economy.utils.MessageUtil;

import java.util.Map;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Start class: creates and loads the managers, wires commands and listeners, and saves everything
 * when the plug-in is disabled.
 */
public class CrownEconomy extends JavaPlugin {

    /**
     * Each field is assigned once in onEnable and stays null until then, or for good when an
     * earlier step throws; the getters hand them out unchanged.
     */
    private ConfigManager configManager;
    private LuckPermsHook luckPerms;
    private EconomyManager economy;
    private BankManager bankManager;
    private ShopManager shopManager;
    private ServerShopManager serverShopManager;
    private StatsManager statsManager;
    private AuctionHouseManager auctionHouseManager;
    private TradeManager tradeManager;
    private SearchInputManager searchInputManager;

    @Override
    public void onEnable() {
        // The configuration comes first: every other manager reads it while loading.
        configManager = new ConfigManager(this);
        configManager.load();

        luckPerms = new LuckPermsHook(this);
        luckPerms.setup();

        economy = new EconomyManager(this);
        economy.setup();

        bankManager = new BankManager(this);
        bankManager.load();

        shopManager = new ShopManager(this);
        shopManager.load();

        serverShopManager = new ServerShopManager(this);
        serverShopManager.load();

        statsManager = new StatsManager(this);
        statsManager.load();

        auctionHouseManager = new AuctionHouseManager(this);
        auctionHouseManager.load();

        tradeManager = new TradeManager(this);
        tradeManager.start();

        // There is no load step here: this one instance keeps the pending chat prompts and is also
        // registered as a listener below, so a prompt and the chat line that answers it meet in
        // the same map.
        searchInputManager = new SearchInputManager(this);

        // Each handler is both executor and tab completer, as the bound on registerCommand
        // requires, and receives this plug-in to reach the managers built above.
        registerCommand("bank", new BankCommand(this));
        registerCommand("economystats", new EconomyStatsCommand(this));
        registerCommand("sell", new SellCommand(this));
        registerCommand("servershop", new ServerShopCommand(this));
        registerCommand("shop", new ShopCommand(this));
        registerCommand("trade", new TradeCommand(this));

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(new MenuListener(this), this);
        pluginManager.registerEvents(new ShopListener(this), this);
        pluginManager.registerEvents(searchInputManager, this);
        pluginManager.registerEvents(new PlayerJoinListener(this), this);

        if (pluginManager.isPluginEnabled("PlaceholderAPI")) {
            new CrownPlaceholderExpansion(this).register();
        }

        // Logs which economy is in use: the message at the economy's status key, with {provider}
        // replaced by its name, and with colour and format codes stripped for the console. It
        // reads the economy only after setup() has run.
        getLogger().info(MessageUtil.strip(configManager.getMessage(economy.getStatusKey(),
                Map.of("{provider}", economy.getName()))));
    }

    @Override
    public void onDisable() {
        // Menus are closed first; their entries are removed before closing, so no close handler
        // runs against managers that are shutting down.
        MenuManager.closeAll();
        // Each step is guarded, because a failed enable can leave later managers unset.
        if (tradeManager != null) {
            tradeManager.shutdown();
        }
        if (statsManager != null) {
            statsManager.shutdown();
        }
        if (shopManager != null) {
            shopManager.shutdown();
        }
        if (bankManager != null) {
            bankManager.shutdown();
        }
        // The economy is saved last, after trades and shops may have moved money back.
        if (economy != null) {
            economy.shutdown();
        }
    }

    private <T extends CommandExecutor & TabCompleter> void registerCommand(String name, T handler) {
        PluginCommand command = getCommand(name);
        // getCommand gives null for a name that plugin.yml does not declare; that command is then
        // logged and skipped, so the remaining commands still register.
        if (command == null) {
            getLogger().warning("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        // The same object is set for both roles, so running and completing a command go through
        // one handler and its state.
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    /**
     * Like the other getters, this returns null before onEnable reaches this manager.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LuckPermsHook getLuckPerms() {
        return luckPerms;
    }

    public EconomyManager getEconomy() {
        return economy;
    }

    public BankManager getBankManager() {
        return bankManager;
    }

    public ShopManager getShopManager() {
        return shopManager;
    }

    public ServerShopManager getServerShopManager() {
        return serverShopManager;
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public AuctionHouseManager getAuctionHouseManager() {
        return auctionHouseManager;
    }

    public TradeManager getTradeManager() {
        return tradeManager;
    }

    public SearchInputManager getSearchInputManager() {
        return searchInputManager;
    }
}
