/*
 * Handles the bank command family. Console senders can only force an interest payout. Players pass
 * the help, bank-enabled and permission checks in that order, and then either open the bank GUI or
 * reach a subcommand handler. Most handlers look up the player's selected account through the bank
 * manager and call one manager operation that returns a result enum. They then turn that result
 * into a configured message with placeholders filled in. Tab completion offers subcommand prefixes
 * first, then suggestions for the second argument that depend on the subcommand.
 */
package dev.crown.economy.commands;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.bank.BankAccount;
import dev.crown.economy.bank.BankManager;
import dev.crown.economy.gui.bank.BankAccountsGUI;
import dev.crown.economy.gui.bank.BankGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Bank command family.
 *
 * With no subcommand the bank GUI opens; the subcommands handle transfers,
 * shared accounts and forced interest payouts.
 */
public class BankCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only to complete the first argument. The short aliases accepted by onCommand (bal, dep,
     * with, list) are deliberately absent, so players are only ever offered the full names.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "balance", "deposit", "withdraw", "accounts", "create",
            "invite", "accept", "kick", "leave", "select", "members", "interest"
    );

    private final CrownEconomy plugin;

    public BankCommand(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // Console may force interest payouts; everything else needs a player
        if (args.length > 0 && args[0].equalsIgnoreCase("interest") && !(sender instanceof Player)) {
            return forceInterest(sender);
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.player-only"));
            return true;
        }

        // Help is answered before the enabled and permission checks, so it still works when the
        // bank is disabled or the player lacks crowneconomy.bank.use. The "?" form is matched
        // exactly.
        if (args.length > 0 && (args[0].equalsIgnoreCase("help") || args[0].equals("?"))) {
            sendHelp(player);
            return true;
        }

        if (!plugin.getBankManager().isEnabled()) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.disabled"));
            return true;
        }

        if (!player.hasPermission("crowneconomy.bank.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            new BankGUI(plugin, player).open();
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        // For example, under a Turkish locale "DEPOSIT" would otherwise lowercase with a dotless i
        // and miss the case label.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "balance", "bal" -> handleBalance(player);
            case "deposit", "dep" -> handleDeposit(player, args);
            case "withdraw", "with" -> handleWithdraw(player, args);
            case "accounts", "list" -> new BankAccountsGUI(plugin, player).open();
            case "create" -> handleCreate(player, args);
            case "invite" -> handleInvite(player, args);
            case "accept" -> handleAccept(player, args);
            case "kick" -> handleKick(player, args);
            case "leave" -> handleLeave(player);
            case "select" -> handleSelect(player, args);
            case "members" -> handleMembers(player);
            case "interest" -> forceInterest(player);
            default -> {
                // The unknown-subcommand message echoes the argument exactly as typed, not in its
                // lowercased form.
                player.sendMessage(plugin.getConfigManager().getMessage("bank.unknown-subcommand")
                        .replace("{subcommand}", args[0]));
                sendHelp(player);
            }
        }
        // Always returning true means Bukkit never prints the usage line from the plugin
        // descriptor; every error is reported through configured messages instead.
        return true;
    }

    private void sendHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.title"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.open"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.balance"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.deposit"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.withdraw"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.accounts"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.create"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.invite"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.accept"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.select"));
        player.sendMessage(plugin.getConfigManager().getMessage("bank.help.footer"));
    }

    private void handleBalance(Player player) {
        // Reports three figures: the selected account's balance, the player's wallet from the
        // economy provider, and the interest that account has earned so far.
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        player.sendMessage(plugin.getConfigManager().getMessage("bank.balance", Map.of(
                "{account}", account.getName(),
                "{balance}", plugin.getConfigManager().formatPrice(account.getBalance()),
                "{wallet}", plugin.getConfigManager().formatPrice(plugin.getEconomy().getBalance(player)),
                "{interest-earned}", plugin.getConfigManager().formatPrice(account.getInterestEarned()))));
    }

    private void handleDeposit(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.usage.deposit"));
            return;
        }
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        // "all" (any case) uses the whole current wallet balance. Any other text goes through
        // parseAmount, whose -1 for unparseable input is passed to the manager unchanged, because
        // this method does no range check of its own.
        double amount = args[1].equalsIgnoreCase("all")
                ? plugin.getEconomy().getBalance(player)
                : parseAmount(args[1]);

        sendTransferResult(player, plugin.getBankManager().deposit(player, account, amount), account, amount, true);
    }

    private void handleWithdraw(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.usage.withdraw"));
            return;
        }
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        // For withdrawals, "all" means the selected account's balance, not the wallet.
        double amount = args[1].equalsIgnoreCase("all") ? account.getBalance() : parseAmount(args[1]);

        sendTransferResult(player, plugin.getBankManager().withdraw(player, account, amount), account, amount, false);
    }

    private void sendTransferResult(Player player, BankManager.TransferResult result,
                                    BankAccount account, double amount, boolean deposit) {
        // Math.max(0, amount) makes the -1 returned by parseAmount show as zero rather than as a
        // negative price. The balance is read after the manager call has returned, so {balance}
        // shows the account as it stands after the operation.
        Map<String, String> placeholders = Map.of(
                "{amount}", plugin.getConfigManager().formatPrice(Math.max(0, amount)),
                "{account}", account.getName(),
                "{balance}", plugin.getConfigManager().formatPrice(account.getBalance()));

        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager().getMessage(
                    deposit ? "bank.deposit-success" : "bank.withdraw-success", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("bank.disabled"));
            case INVALID_AMOUNT -> player.sendMessage(plugin.getConfigManager().getMessage("bank.invalid-amount"));
            case NO_ACCESS -> player.sendMessage(plugin.getConfigManager().getMessage("bank.no-access"));
            case NOT_ENOUGH_MONEY -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.not-enough-money", placeholders));
            case NOT_ENOUGH_BANK_FUNDS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.not-enough-bank-funds", placeholders));
            case MAX_BALANCE -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.max-balance", placeholders));
            case ECONOMY_UNAVAILABLE -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.economy-unavailable"));
            // Any result not listed above produces no message at all.
            default -> {
            }
        }
    }

    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.usage.create"));
            return;
        }
        // Joins every remaining argument with spaces, so "/bank create Team Vault" yields the name
        // "Team Vault". The trim removes stray edges.
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        BankManager.AccountResult result = plugin.getBankManager().createSharedAccount(player, name);
        // The limit (default 2) and creation cost (default 0) are read straight from config, for
        // display only. The manager applies its own rules when it decides the result.
        Map<String, String> placeholders = Map.of(
                "{account}", name,
                "{limit}", String.valueOf(plugin.getConfigManager().getConfig()
                        .getInt("bank.shared-accounts.limit", 2)),
                "{cost}", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getConfig()
                        .getDouble("bank.shared-accounts.creation-cost", 0)));

        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.account-created", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("bank.shared-disabled"));
            case LIMIT_REACHED -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.account-limit", placeholders));
            case NAME_TAKEN -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.name-taken", placeholders));
            case NOT_ENOUGH_MONEY -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.creation-cost", placeholders));
            // Every other result, including any the switch does not name, reuses the
            // invalid-amount message.
            default -> player.sendMessage(plugin.getConfigManager().getMessage("bank.invalid-amount"));
        }
    }

    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.usage.invite"));
            return;
        }
        // Only a player who is online and whose full name matches, ignoring case, can be invited;
        // partial names give the not-found message.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.player-not-found", Map.of("{player}", args[1])));
            return;
        }
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        BankManager.AccountResult result = plugin.getBankManager().invite(player, account, target);
        Map<String, String> placeholders = Map.of(
                "{player}", target.getName(),
                "{account}", account.getName(),
                "{owner}", player.getName());

        switch (result) {
            // Both sides receive messages built from the same placeholder map, in which {owner} is
            // the inviter's name. That is not necessarily the account owner, since the manager
            // decides whether the inviter may invite.
            case SUCCESS -> {
                player.sendMessage(plugin.getConfigManager().getMessage("bank.invite-sent", placeholders));
                target.sendMessage(plugin.getConfigManager().getMessage("bank.invite-received", placeholders));
            }
            case NOT_OWNER -> player.sendMessage(plugin.getConfigManager().getMessage("bank.not-account-owner"));
            case ALREADY_MEMBER -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.already-member", placeholders));
            case MEMBER_LIMIT -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.member-limit", placeholders));
            default -> player.sendMessage(plugin.getConfigManager().getMessage("bank.shared-only"));
        }
    }

    private void handleAccept(Player player, String[] args) {
        // The account name is optional, and null is passed to acceptInvite when it is omitted. The
        // placeholder falls back to an empty string because Map.of throws NullPointerException on
        // null values.
        String name = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim() : null;
        BankManager.AccountResult result = plugin.getBankManager().acceptInvite(player, name);
        Map<String, String> placeholders = Map.of("{account}", name == null ? "" : name);

        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.invite-accepted", placeholders));
            case MEMBER_LIMIT -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.member-limit", placeholders));
            // Every result other than SUCCESS and MEMBER_LIMIT is reported as having no invites.
            default -> player.sendMessage(plugin.getConfigManager().getMessage("bank.no-invites"));
        }
    }

    private void handleKick(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.usage.kick"));
            return;
        }
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        // Finds the member by the stored name in the account's member map, ignoring case, and
        // stops at the first match. The target therefore does not need to be online, but must
        // already be listed as a member of the selected account.
        UUID targetUUID = null;
        for (Map.Entry<UUID, String> entry : account.getMembers().entrySet()) {
            if (entry.getValue().equalsIgnoreCase(args[1])) {
                targetUUID = entry.getKey();
                break;
            }
        }
        if (targetUUID == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.not-a-member", Map.of("{player}", args[1])));
            return;
        }
        BankManager.AccountResult result = plugin.getBankManager().kick(player, account, targetUUID);
        // {player} uses the name as typed, so its capitalization may differ from the stored member
        // name.
        Map<String, String> placeholders = Map.of("{player}", args[1], "{account}", account.getName());

        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.member-kicked", placeholders));
            case NOT_OWNER -> player.sendMessage(plugin.getConfigManager().getMessage("bank.not-account-owner"));
            default -> player.sendMessage(plugin.getConfigManager().getMessage("bank.not-a-member", placeholders));
        }
    }

    private void handleLeave(Player player) {
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        // A NOT_OWNER result here means the player owns the account, and owners are told they
        // cannot leave rather than that they lack ownership.
        BankManager.AccountResult result = plugin.getBankManager().leave(player, account);
        Map<String, String> placeholders = Map.of("{account}", account.getName());

        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.account-left", placeholders));
            case NOT_OWNER -> player.sendMessage(plugin.getConfigManager()
                    .getMessage("bank.owner-cannot-leave"));
            default -> player.sendMessage(plugin.getConfigManager().getMessage("bank.shared-only"));
        }
    }

    private void handleSelect(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.usage.select"));
            return;
        }
        String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        // A null result means no account with that name is available to this player. The
        // confirmation shows the stored account name, not the typed text.
        BankAccount account = plugin.getBankManager().findAccountByName(player, name);
        if (account == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.account-not-found", Map.of("{account}", name)));
            return;
        }
        plugin.getBankManager().selectAccount(player, account);
        player.sendMessage(plugin.getConfigManager().getMessage("bank.account-selected",
                Map.of("{account}", account.getName())));
    }

    private void handleMembers(Player player) {
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        // Personal accounts have no member list, so only shared accounts get past this check.
        if (!account.isShared()) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.shared-only"));
            return;
        }
        player.sendMessage(plugin.getConfigManager().getMessage("bank.member-list-header", Map.of(
                "{account}", account.getName(),
                "{owner}", account.getOwnerName())));
        // Prints one line per value in the member map, in that map's iteration order. The owner
        // appears only in the header.
        for (String memberName : account.getMembers().values()) {
            player.sendMessage(plugin.getConfigManager().getMessage("bank.member-list-entry",
                    Map.of("{player}", memberName)));
        }
    }

    /**
     * Reached both from the console branch and from the player switch. The admin permission check
     * here is the only gate on the console path. The returned total is whatever payInterest
     * reports, formatted as a price.
     */
    private boolean forceInterest(CommandSender sender) {
        if (!sender.hasPermission("crowneconomy.bank.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return true;
        }
        double total = plugin.getBankManager().payInterest();
        sender.sendMessage(plugin.getConfigManager().getMessage("bank.interest-forced",
                Map.of("{amount}", plugin.getConfigManager().formatPrice(total))));
        return true;
    }

    /**
     * Commas are stripped before parsing, so "1,000" becomes 1000.0. Double.parseDouble also
     * accepts forms such as "1e3" (1000.0). Any parse exception, including on empty input, yields
     * -1.
     */
    private double parseAmount(String raw) {
        try {
            return Double.parseDouble(raw.replace(",", ""));
        } catch (Exception ignored) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return SUBCOMMANDS.stream().filter(entry -> entry.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && (sub.equals("deposit") || sub.equals("withdraw"))) {
            return List.of("100", "1000", "10000", "all");
        }
        if (args.length == 2 && sub.equals("select")) {
            List<String> names = new ArrayList<>();
            // Suggests the accounts the manager reports as accessible to this player, in the order
            // it returns them.
            for (BankAccount account : plugin.getBankManager().getAccessibleAccounts(player)) {
                names.add(account.getName());
            }
            return names;
        }
        if (args.length == 2 && (sub.equals("invite") || sub.equals("kick"))) {
            List<String> names = new ArrayList<>();
            // For both invite and kick this lists every online player; it is not filtered to
            // account members.
            for (Player online : Bukkit.getOnlinePlayers()) {
                names.add(online.getName());
            }
            return names;
        }
        return List.of();
    }
}
