/*
 * Carries out a single buy or sell of a number of item bundles for one player in one section
 * through the server shop manager, then reports the result with a sound and a message. The section
 * menu builds one per trading click.
 */
package dev.crown.economy.gui.servershop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.servershop.ServerShopItem;
import dev.crown.economy.servershop.ServerShopManager;
import dev.crown.economy.servershop.ShopSection;

import java.util.Map;

import org.bukkit.entity.Player;

public class ServerShopTransactions {

    private final CrownEconomy plugin;
    private final Player player;
    private final ShopSection section;

    public ServerShopTransactions(CrownEconomy plugin, Player player, ShopSection section) {
        this.plugin = plugin;
        this.player = player;
        this.section = section;
    }

    /**
     * units counts bundles, not items; the item total is units times the item's amount.
     */
    public void buy(ServerShopItem item, int units) {
        ServerShopManager.BuyResult result = plugin.getServerShopManager().buy(player, section, item, units);
        Map<String, String> placeholders = Map.of(
                "{item}", item.getDisplayName(),
                "{amount}", String.valueOf(units * item.getAmount()),
                "{price}", plugin.getEconomy().format(plugin.getServerShopManager().getBuyPrice(item, units)));
        plugin.getConfigManager().playSound(player, result == ServerShopManager.BuyResult.SUCCESS ? "success" : "error");
        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.buy-success", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.disabled"));
            case NO_PERMISSION -> player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            case NOT_FOR_SALE -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.not-for-sale", placeholders));
            case NOT_ENOUGH_MONEY -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.not-enough-money", placeholders));
            case INVENTORY_FULL -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.inventory-full"));
            case ECONOMY_UNAVAILABLE -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.economy-unavailable"));
            // Results without a case play only the error sound and send no message.
            default -> {
            }
        }
    }

    public void sell(ServerShopItem item, int units) {
        // The payout is read before sell is called, so the message quotes the price as asked for
        // ahead of the sale.
        double payout = plugin.getServerShopManager().getSellPrice(player, item, units);
        ServerShopManager.SellResult result = plugin.getServerShopManager().sell(player, section, item, units);
        Map<String, String> placeholders = Map.of(
                "{item}", item.getDisplayName(),
                "{amount}", String.valueOf(units * item.getAmount()),
                "{price}", plugin.getEconomy().format(payout));
        plugin.getConfigManager().playSound(player, result == ServerShopManager.SellResult.SUCCESS ? "success" : "error");
        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.sell-success", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.disabled"));
            case NO_PERMISSION -> player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            case NOT_BUYING -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.not-buying", placeholders));
            case NOT_ENOUGH_ITEMS -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.not-enough-items", placeholders));
            case NOTHING_TO_SELL -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.nothing-to-sell"));
            case ECONOMY_UNAVAILABLE -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.economy-unavailable"));
            // As with buying, an uncovered result gives the error sound but no message.
            default -> {
            }
        }
    }
}
