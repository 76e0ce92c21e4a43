/*
 * Menu listing the bank accounts a player can access, where clicks select an account, delete or
 * leave a shared one, start creation of a shared account from a typed name, or list pending
 * invites. refresh() stores the accessible accounts and draws them into the configured account
 * slots. handleClick() maps a clicked slot back into that stored list by the same index, so both
 * methods must read the same slot list. Each account action ends in reopen() so the icons are
 * redrawn with fresh data.
 */
package dev.crown.economy.gui.bank;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.bank.BankAccount;
import dev.crown.economy.bank.BankManager;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.utils.GuiUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class BankAccountsGUI extends Menu {

    /**
     * Snapshot from the latest refresh(), kept so clicks resolve to the accounts that were
     * actually shown; it starts empty, so a click before any refresh matches no account.
     */
    private List<BankAccount> accounts = List.of();

    public BankAccountsGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "bank.accounts.title", "&8Bank Accounts", "bank.accounts.size", 27);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        accounts = plugin.getBankManager().getAccessibleAccounts(player);
        // Accounts beyond the number of configured slots are not drawn, and unused slots stay
        // empty; the loop stops at the shorter of the two lists.
        List<Integer> slots = slots("bank.accounts.account-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size() && i < accounts.size(); i++) {
            setItem(slots.get(i), buildAccountIcon(accounts.get(i)));
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{accounts}", String.valueOf(accounts.size()));
        // The creation cost comes from the main config and defaults to 0, formatted as a price for
        // the button text.
        placeholders.put("{cost}", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getConfig().getDouble("bank.shared-accounts.creation-cost", 0.0D)));
        placeholders.put("{invites}", String.valueOf(plugin.getBankManager().getInvites(player.getUniqueId()).size()));
        // The default slots 22 and 26 match the defaults that handleClick reads from the ".slot"
        // keys, so the buttons stay clickable when the config omits them.
        setButton("bank.accounts.buttons.create", 22, placeholders);
        setButton("bank.accounts.buttons.invites", 26, placeholders);
        applyLayout(placeholders);
    }

    @Override
    public void onBack() {
        new BankGUI(plugin, player).open();
    }

    private ItemStack buildAccountIcon(BankAccount account) {
        // Compares account ids, so the icon shows as selected whenever its id matches the player's
        // selected account.
        boolean selected = plugin.getBankManager().getSelectedAccount(player).getId().equals(account.getId());
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{account}", account.getName());
        placeholders.put("{balance}", plugin.getConfigManager().formatPrice(account.getBalance()));
        placeholders.put("{owner}", account.getOwnerName());
        placeholders.put("{members}", String.valueOf(account.getMemberCount()));
        placeholders.put("{type}", account.isShared() ? label("bank.labels.shared", "Shared") : label("bank.labels.personal", "Personal"));
        placeholders.put("{status}", selected
            ? label("bank.labels.selected", "&aSelected")
            : label("bank.labels.click-to-select", "&7Click to select"));
        // The config path, default material name and fallback Material all follow the account
        // type: ENDER_CHEST for shared accounts and CHEST for personal ones.
        String path = account.isShared() ? "bank.accounts.shared-item" : "bank.accounts.personal-item";
        Material icon = GuiUtil.parseMaterial(
                plugin.getConfigManager().getGui().getString(path + ".material", account.isShared() ? "ENDER_CHEST" : "CHEST"),
                account.isShared() ? Material.ENDER_CHEST : Material.CHEST);
        return decorate(new ItemStack(icon), path, placeholders);
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Cancelling keeps items from being moved; raw slots outside this inventory, and clicks
        // consumed by the back button, stop here.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize() || handleBack(slot)) {
            return;
        }

        if (slot == slot("bank.accounts.buttons.create.slot", 22)) {
            promptCreate();
            return;
        }
        if (slot == slot("bank.accounts.buttons.invites.slot", 26)) {
            showInvites();
            return;
        }

        // Finds the clicked slot's index in the account slot list and uses that index in the
        // snapshot; a slot whose index has no account is ignored.
        List<Integer> slots = slots("bank.accounts.account-slots", defaultSlots(inventory.getSize(), 1));
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i) == slot && i < accounts.size()) {
                BankAccount account = accounts.get(i);
                // A shift-click on a shared account deletes it if the player owns it, or leaves it
                // otherwise; any other click, including a shift-click on a personal account,
                // selects the account.
                if (event.isShiftClick() && account.isShared()) {
                    if (account.isOwner(player.getUniqueId())) {
                        if (plugin.getBankManager().deleteAccount(player, account)) {
                            message("bank.account-deleted", Map.of("{account}", account.getName()));
                        } else {
                            // A false result from deleteAccount is reported with the
                            // economy-unavailable message.
                            message("bank.economy-unavailable");
                        }
                    } else {
                        plugin.getBankManager().leave(player, account);
                        message("bank.account-left", Map.of("{account}", account.getName()));
                    }
                } else {
                    plugin.getBankManager().selectAccount(player, account);
                    message("bank.account-selected", Map.of("{account}", account.getName()));
                }
                reopen();
                return;
            }
        }
    }

    private void showInvites() {
        // Only the invite values are printed, as account names; the UUID keys are not shown.
        Map<UUID, String> invites = plugin.getBankManager().getInvites(player.getUniqueId());
        if (invites.isEmpty()) {
            message("bank.no-invites");
            return;
        }
        message("bank.invite-list-header");
        for (String name : invites.values()) {
            message("bank.invite-list-entry", Map.of("{account}", name));
        }
    }

    private void promptCreate() {
        if (!plugin.getBankManager().isSharedEnabled()) {
            message("bank.shared-disabled");
            return;
        }
        // The callback runs once the player types a name, and every outcome reopens this menu.
        plugin.getSearchInputManager().promptText(player,
                plugin.getConfigManager().getMessage("bank.name-prompt"),
                input -> {
                    // A null or blank input, or "cancel" in any letter case, aborts without
                    // creating anything.
                    if (input == null || input.isBlank() || input.equalsIgnoreCase("cancel")) {
                        message("bank.creation-cancelled");
                        open();
                        return;
                    }
                    BankManager.AccountResult result = plugin.getBankManager().createSharedAccount(player, input);
                    // The limit (default 2) and cost (default 0) come from the main config so the
                    // result messages can show them.
                    Map<String, String> placeholders = Map.of(
                            "{account}", input,
                            "{limit}", String.valueOf(plugin.getConfigManager().getConfig().getInt("bank.shared-accounts.limit", 2)),
                            "{cost}", plugin.getConfigManager().formatPrice(plugin.getConfigManager().getConfig().getDouble("bank.shared-accounts.creation-cost", 0.0D)));
                    switch (result) {
                        case SUCCESS -> message("bank.account-created", placeholders);
                        case LIMIT_REACHED -> message("bank.account-limit", placeholders);
                        case NOT_ENOUGH_MONEY -> message("bank.creation-cost", placeholders);
                        case NAME_TAKEN -> message("bank.name-taken", placeholders);
                        case DISABLED -> message("bank.shared-disabled");
                        // Any result not matched above is reported with the invalid-amount
                        // message.
                        default -> message("bank.invalid-amount");
                    }
                    open();
                });
    }
}
