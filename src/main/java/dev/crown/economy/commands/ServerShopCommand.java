/*
 * Routes the server shop command. A reload subcommand is served first, for any sender holding the
 * admin permission. Players who pass the shop-enabled and open-permission checks then get the main
 * GUI with no arguments, the help lines, a sell-all through ServerShopSellAllHandler, or a single
 * section's GUI. Reserved words are tested before section lookup, so help, ? and sellall always
 * win over a section id of the same text. Tab completion builds its list from the fixed words,
 * reload for admins, and every section id the manager reports.
 */
package dev.crown.economy.commands;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.servershop.ServerShopMainGUI;
import dev.crown.economy.gui.servershop.ServerShopSectionGUI;
import dev.crown.economy.gui.servershop.ServerShopSellAllHandler;
import dev.crown.economy.servershop.ShopSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The player-facing command for the server shop.
 *
 * <pre>
 *   &lt;command&gt;                     open the shop
 *   &lt;command&gt; &lt;section&gt;           open one section directly
 *   &lt;command&gt; sellall [section]   sell the whole inventory
 *   &lt;command&gt; help                show the help
 *   &lt;command&gt; reload              reload the shop (admins)
 * </pre>
 */
public class ServerShopCommand implements CommandExecutor, TabCompleter {

    private final CrownEconomy plugin;

    public ServerShopCommand(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload sits above the sender check so the console can use it too.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("crowneconomy.shop.admin")) {
                sender.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
                return true;
            }
            // Reloading comes before the counts are read, so the message reports the sections and
            // items loaded by this reload.
            plugin.getServerShopManager().reload();
            sender.sendMessage(plugin.getConfigManager().getMessage("server-shop.reloaded", Map.of(
                    "{sections}", String.valueOf(plugin.getServerShopManager().getSectionCount()),
                    "{items}", String.valueOf(plugin.getServerShopManager().getItemCount())
            )));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.player-only"));
            return true;
        }

        // Disabling the shop blocks every player path below, but not the reload above.
        if (!plugin.getServerShopManager().isEnabled()) {
            player.sendMessage(plugin.getConfigManager().getMessage("server-shop.disabled"));
            return true;
        }

        if (!player.hasPermission("crowneconomy.shop.open")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            new ServerShopMainGUI(plugin, player).open();
            return true;
        }

        // The question mark is compared exactly, since it has no case.
        if (args[0].equalsIgnoreCase("help") || args[0].equals("?")) {
            sendHelp(player);
            return true;
        }

        if (args[0].equalsIgnoreCase("sellall")) {
            ShopSection onlySection = args.length > 1
                    ? plugin.getServerShopManager().getSection(args[1]) : null;
            // Same rule as in /sell all: no second argument means every section, and an unmatched
            // one stops with section-not-found.
            if (args.length > 1 && onlySection == null) {
                player.sendMessage(plugin.getConfigManager().getMessage("server-shop.section-not-found",
                        Map.of("{section}", args[1])));
                return true;
            }
            new ServerShopSellAllHandler(plugin, player).sellEverything(onlySection);
            return true;
        }

        // Whatever first argument is left is taken as a section id.
        ShopSection section = plugin.getServerShopManager().getSection(args[0]);
        if (section == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("server-shop.section-not-found",
                    Map.of("{section}", args[0])));
            return true;
        }

        // Passing the general open permission is not enough; each section applies its own access
        // check before its GUI opens.
        if (!section.hasAccess(player)) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }

        new ServerShopSectionGUI(plugin, player, section).open();
        return true;
    }

    /**
     * Sends a fixed sequence of eight configured lines in this order, including lines about
     * selling and player shops.
     */
    private void sendHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.title"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.open"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.section"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.sell"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.sellall"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.player-shops"));
        player.sendMessage(plugin.getConfigManager().getMessage("server-shop.help.footer"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1) {
            return List.of();
        }

        // A mutable copy, because reload and section ids are appended below.
        List<String> options = new ArrayList<>(List.of("help", "sellall"));
        if (sender.hasPermission("crowneconomy.shop.admin")) {
            options.add("reload");
        }
        // Section ids are added without the per-section access check, so a player may be offered a
        // section they cannot open.
        for (ShopSection section : plugin.getServerShopManager().getSections()) {
            options.add(section.getId());
        }

        // Both sides are lowercased here, so a mixed-case id such as Farming matches a typed f.
        return options.stream()
                .filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
    }
}
