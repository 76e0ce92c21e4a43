/*
 * Runs a sell-all for one section through the server shop manager and reports the outcome to the
 * player with a sound and a message chosen by the summary's result.
 */
package dev.crown.economy.gui.servershop;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.servershop.ServerShopManager;
import dev.crown.economy.servershop.ShopSection;

import java.util.Map;

import org.bukkit.entity.Player;

public class ServerShopSellAllHandler {

    private final CrownEconomy plugin;
    private final Player player;

    public ServerShopSellAllHandler(CrownEconomy plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public void sellEverything(ShopSection section) {
        ServerShopManager.SellSummary summary = plugin.getServerShopManager().sellAll(player, section);
        // Placeholders are built before the result is checked; a null section yields an empty
        // {section}.
        Map<String, String> placeholders = Map.of(
                "{amount}", String.valueOf(summary.amount()),
                "{price}", plugin.getEconomy().format(summary.payout()),
                "{section}", section == null ? "" : section.getDisplayName());
        // Only SUCCESS plays the success sound; every other result plays the error sound.
        plugin.getConfigManager().playSound(player, summary.result() == ServerShopManager.SellResult.SUCCESS
                ? "success" : "error");
        switch (summary.result()) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.sell-all-success", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.disabled"));
            case NO_PERMISSION -> player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            case NOTHING_TO_SELL -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.nothing-to-sell"));
            case ECONOMY_UNAVAILABLE -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.economy-unavailable"));
            // Any result without its own case reuses the nothing-to-sell message.
            default -> player.sendMessage(plugin.getConfigManager().getMessage("server-shop.nothing-to-sell"));
        }
    }
}
