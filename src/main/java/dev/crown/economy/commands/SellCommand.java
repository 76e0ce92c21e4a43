/*
 * Runs the sell command for players only. After the shop-enabled and sell-permission checks, a
 * first argument of all or inventory hands the whole inventory to ServerShopSellAllHandler,
 * optionally limited to one section. Anything else sells the main-hand stack through
 * ServerShopManager.sellHand. The summary that sellHand returns carries a result code, amount and
 * payout, and the result code alone picks which configured message the player sees. Tab completion
 * offers only first-argument words.
 */
package dev.crown.economy.commands;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.servershop.ServerShopSellAllHandler;
import dev.crown.economy.servershop.ServerShopManager;
import dev.crown.economy.servershop.ShopSection;
import dev.crown.economy.utils.MessageUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Sells to the server shop from the command line.
 *
 * <pre>
 *   /sell                       sell the item in your main hand
 *   /sell all [section]         sell every sellable item in your inventory
 *   /sell inventory [section]   same as /sell all
 * </pre>
 */
public class SellCommand implements CommandExecutor, TabCompleter {

    private final CrownEconomy plugin;

    public SellCommand(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text;
     * problems are reported through configured messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.player-only"));
            return true;
        }

        if (!plugin.getServerShopManager().isEnabled()) {
            player.sendMessage(plugin.getConfigManager().getMessage("server-shop.disabled"));
            return true;
        }

        if (!player.hasPermission("crowneconomy.shop.sell")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }

        // `/sell all` and `/sell inventory` sell the whole inventory, optionally
        // limited to one section.
        if (args.length > 0
                && (args[0].equalsIgnoreCase("all") || args[0].equalsIgnoreCase("inventory"))) {
            // A null section means all sections. A second argument that names no section gets
            // section-not-found.
            ShopSection onlySection = args.length > 1
                    ? plugin.getServerShopManager().getSection(args[1]) : null;
            // The length test keeps a bare /sell all from being treated as an unknown section, so
            // only a supplied but unmatched name stops the sale.
            if (args.length > 1 && onlySection == null) {
                player.sendMessage(plugin.getConfigManager().getMessage("server-shop.section-not-found",
                        Map.of("{section}", args[1])));
                return true;
            }
            new ServerShopSellAllHandler(plugin, player).sellEverything(onlySection);
            return true;
        }

        // The name is read before sellHand runs, so the message names what was held rather than
        // whatever the hand holds after the sale.
        String itemName = MessageUtil.getItemName(player.getInventory().getItemInMainHand());
        ServerShopManager.SellSummary summary = plugin.getServerShopManager().sellHand(player);

        Map<String, String> placeholders = Map.of(
                "{amount}", String.valueOf(summary.amount()),
                "{price}", plugin.getEconomy().format(summary.payout()),
                "{item}", itemName
        );

        // DISABLED and NO_PERMISSION can still come back from the manager even though both were
        // checked above, and they map to the same messages as those early checks.
        switch (summary.result()) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("server-shop.sell-hand-success", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.disabled"));
            case NO_PERMISSION -> player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            case NOT_BUYING -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("server-shop.not-buying", placeholders));
            case NOT_ENOUGH_ITEMS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("server-shop.not-enough-items", placeholders));
            case NOTHING_TO_SELL -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("server-shop.nothing-in-hand"));
            case ECONOMY_UNAVAILABLE -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("server-shop.economy-unavailable"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Any first argument other than all or inventory, including the suggested hand, falls
        // through to the hand sale. Only the typed text is lowercased, so a typed A becomes a and
        // matches all.
        if (args.length == 1) {
            return List.of("hand", "all").stream()
                    .filter(entry -> entry.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // No section names are suggested for the second argument of /sell all.
        return List.of();
    }
}
