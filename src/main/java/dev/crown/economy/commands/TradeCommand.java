/*
 * Handles the /trade command and its tab completion for players, turning each subcommand into a
 * call on the plugin's TradeManager and each result into a configured message. onCommand rejects
 * non-players and answers help before any other check. It then requires trading to be enabled and
 * the crowneconomy.trade.use permission before dispatching. Any first argument that is not a known
 * subcommand is treated as the name of a player to send a request to. Tab completion reads the
 * same manager's pending requests, so the names it suggests after accept or deny are the senders
 * on the caller's request list.
 */
package dev.crown.economy.commands;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.trade.TradeManager;
import dev.crown.economy.trade.TradeRequest;
import dev.crown.economy.trade.TradeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TradeCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("accept", "deny", "cancel", "list", "help");

    private final CrownEconomy plugin;

    public TradeCommand(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get the player-only message; the pattern binding supplies the
        // Player used by every handler below.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.player-only"));
            return true;
        }

        // Help, "?" and an empty argument list are answered here, before the enabled and
        // permission checks, so a player can read the help even when trading is off or they lack
        // permission.
        if (args.length == 0 || args[0].equalsIgnoreCase("help") || args[0].equals("?")) {
            sendHelp(player);
            return true;
        }

        if (!plugin.getTradeManager().isEnabled()) {
            player.sendMessage(plugin.getConfigManager().getMessage("trading.disabled"));
            return true;
        }

        if (!player.hasPermission("crowneconomy.trade.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }

        // Subcommand words win over player names: a player named accept, deny, decline, cancel or
        // list cannot be targeted with /trade <name>, because the switch picks the subcommand
        // first. Matching is case-insensitive through the root locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "accept" -> handleAccept(player, args);
            case "deny", "decline" -> handleDeny(player, args);
            case "cancel" -> handleCancel(player);
            case "list" -> handleList(player);
            default -> handleRequest(player, args[0]);
        }
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.title"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.request"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.accept"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.deny"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.cancel"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.list"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.note"));
        player.sendMessage(plugin.getConfigManager().getMessage("trading.help.footer"));
    }

    /**
     * Looks up the target by exact name among online players, asks the manager to create the
     * request, and maps the result to messages; only SENT notifies both players.
     */
    private void handleRequest(Player player, String targetName) {
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || !target.isOnline()) {
            player.sendMessage(plugin.getConfigManager().getMessage("trading.player-not-found",
                    Map.of("{player}", targetName)));
            return;
        }
        TradeManager.RequestResult result = plugin.getTradeManager().request(player, target);
        // Placeholders shared by all result messages; the distance is truncated to an int, so a
        // max distance of 7.5 shows as 7.
        Map<String, String> ph = Map.of(
                "{player}", target.getName(),
                "{sender}", player.getName(),
                "{seconds}", String.valueOf(plugin.getTradeManager().getRequestTimeoutSeconds()),
                "{distance}", String.valueOf((int) plugin.getTradeManager().getMaxDistance()));
        switch (result) {
            case SENT -> {
                player.sendMessage(plugin.getConfigManager().getMessage("trading.request-sent", ph));
                target.sendMessage(plugin.getConfigManager().getMessage("trading.request-received", ph));
            }
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("trading.disabled"));
            case SELF -> player.sendMessage(plugin.getConfigManager().getMessage("trading.self-trade"));
            case ALREADY_TRADING -> player.sendMessage(plugin.getConfigManager().getMessage("trading.already-trading"));
            case TARGET_TRADING, TARGET_BUSY ->
                    player.sendMessage(plugin.getConfigManager().getMessage("trading.target-busy", ph));
            case TOO_FAR -> player.sendMessage(plugin.getConfigManager().getMessage("trading.too-far", ph));
            // A COOLDOWN result is reported with the request-pending message, using the same
            // placeholders.
            case COOLDOWN ->
                    player.sendMessage(plugin.getConfigManager().getMessage("trading.request-pending", ph));
            // Results not listed above send nothing from this method.
            default -> {
            }
        }
    }

    /**
     * The optional second argument names which sender's request to accept; without it null is
     * passed on, and the choice of request is left to TradeManager.accept.
     */
    private void handleAccept(Player player, String[] args) {
        String senderName = args.length > 1 ? args[1] : null;
        TradeManager.AcceptResult result = plugin.getTradeManager().accept(player, senderName);
        // Map.of rejects null values, so a missing sender name becomes an empty string for the
        // {player} placeholder.
        Map<String, String> ph = Map.of("{player}", senderName == null ? "" : senderName,
                "{distance}", String.valueOf((int) plugin.getTradeManager().getMaxDistance()));
        switch (result) {
            case NO_REQUEST -> player.sendMessage(plugin.getConfigManager().getMessage("trading.no-request"));
            case EXPIRED -> player.sendMessage(plugin.getConfigManager().getMessage("trading.request-expired"));
            case ALREADY_TRADING -> player.sendMessage(plugin.getConfigManager().getMessage("trading.already-trading"));
            case TOO_FAR -> player.sendMessage(plugin.getConfigManager().getMessage("trading.too-far", ph));
            case SENDER_OFFLINE -> player.sendMessage(plugin.getConfigManager().getMessage("trading.player-not-found", ph));
            // Results not listed above produce no message from this method.
            default -> {
            }
        }
    }

    /**
     * As with accept, the second argument is optional; the boolean returned by deny alone chooses
     * between the denied and no-request messages.
     */
    private void handleDeny(Player player, String[] args) {
        String senderName = args.length > 1 ? args[1] : null;
        boolean denied = plugin.getTradeManager().deny(player, senderName);
        player.sendMessage(plugin.getConfigManager().getMessage(
                denied ? "trading.request-denied" : "trading.no-request"));
    }

    /**
     * Only a player with an open session can cancel; the session is fetched by UUID and handed
     * back to the manager together with the player who cancelled it.
     */
    private void handleCancel(Player player) {
        TradeSession session = plugin.getTradeManager().getSession(player.getUniqueId());
        if (session == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("trading.not-trading"));
            return;
        }
        plugin.getTradeManager().cancelSession(session, player);
    }

    /**
     * Prints a header plus one line per pending request with the sender's name and seconds left;
     * an empty list gets the no-request message instead.
     */
    private void handleList(Player player) {
        List<TradeRequest> requests = plugin.getTradeManager().getRequests(player.getUniqueId());
        if (requests.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("trading.no-request"));
            return;
        }
        player.sendMessage(plugin.getConfigManager().getMessage("trading.request-list-header"));
        for (TradeRequest request : requests) {
            player.sendMessage(plugin.getConfigManager().getMessage("trading.request-list-entry", Map.of(
                    "{player}", request.senderName(),
                    "{seconds}", String.valueOf(request.getSecondsLeft()))));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // First argument: subcommands plus the names of every other online player, kept when they
        // start with the typed text case-insensitively, so typing "ac" offers accept and any
        // player whose name starts with Ac.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(SUBCOMMANDS);
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.equals(sender)) {
                    options.add(online.getName());
                }
            }
            return options.stream()
                    .filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Second argument after accept or deny: the senders of the caller's pending requests, not
        // filtered by what was typed; the decline alias gets no suggestions here.
        if (args.length == 2 && (args[0].equalsIgnoreCase("accept") || args[0].equalsIgnoreCase("deny"))
                && sender instanceof Player player) {
            List<String> names = new ArrayList<>();
            for (TradeRequest request : plugin.getTradeManager().getRequests(player.getUniqueId())) {
                names.add(request.senderName());
            }
            return names;
        }
        // Other positions get an empty list rather than null, which suppresses the server's
        // default player-name completion.
        return List.of();
    }
}
