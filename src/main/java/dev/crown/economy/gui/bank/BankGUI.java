/*
 * Main bank menu for the player's selected account: an info panel, an accounts button, deposit-all
 * and withdraw-all buttons, and rows of fixed-amount deposit and withdraw items. refresh() and
 * handleClick() read the same configured slot lists and the same amount lists from the bank
 * manager, and pair them by index. A click that maps to a transfer calls the bank manager's
 * deposit or withdraw, then sendResult() plays a sound and sends a message, then reopen() redraws
 * the balances.
 */
package dev.crown.economy.gui.bank;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.bank.BankAccount;
import dev.crown.economy.bank.BankManager;
import dev.crown.economy.gui.menu.Menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class BankGUI extends Menu {

    public BankGUI(CrownEconomy plugin, Player player) {
        super(plugin, player, "bank.main.title", "&8Bank", "bank.main.size", 27);
    }

    @Override
    public void refresh() {
        rebuildIfResized();
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        // Built once per refresh and shared by every button and by the layout.
        Map<String, String> placeholders = buildPlaceholders(account);

        setButton("bank.main.buttons.info", 4, placeholders);
        setButton("bank.main.buttons.accounts", 22, placeholders);
        setButton("bank.main.buttons.interest", 20, placeholders);
        setButton("bank.main.buttons.deposit-all", 12, placeholders);
        setButton("bank.main.buttons.withdraw-all", 14, placeholders);

        List<Integer> depositSlots = slots("bank.main.deposit-slots", List.of(9, 10, 11));
        List<Double> depositAmounts = plugin.getBankManager().getDepositAmounts();
        // Slots and amounts pair by index up to the shorter list, e.g. three slots with two
        // amounts fill only slots 9 and 10.
        for (int i = 0; i < depositSlots.size() && i < depositAmounts.size(); i++) {
            // Each item gets a copy, so its {amount} does not leak into the shared map used by the
            // other items and the layout.
            Map<String, String> amountPlaceholders = new HashMap<>(placeholders);
            amountPlaceholders.put("{amount}", plugin.getConfigManager().formatPrice(depositAmounts.get(i)));
            setItem(depositSlots.get(i), plugin.getConfigManager().createGuiItem("bank.main.deposit-item", amountPlaceholders, player));
        }

        List<Integer> withdrawSlots = slots("bank.main.withdraw-slots", List.of(15, 16, 17));
        List<Double> withdrawAmounts = plugin.getBankManager().getWithdrawAmounts();
        for (int i = 0; i < withdrawSlots.size() && i < withdrawAmounts.size(); i++) {
            Map<String, String> amountPlaceholders = new HashMap<>(placeholders);
            amountPlaceholders.put("{amount}", plugin.getConfigManager().formatPrice(withdrawAmounts.get(i)));
            setItem(withdrawSlots.get(i), plugin.getConfigManager().createGuiItem("bank.main.withdraw-item", amountPlaceholders, player));
        }
        applyLayout(placeholders);
    }

    private Map<String, String> buildPlaceholders(BankAccount account) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{account}", account.getName());
        placeholders.put("{type}", account.isShared() ? label("bank.labels.shared", "Shared") : label("bank.labels.personal", "Personal"));
        placeholders.put("{balance}", plugin.getConfigManager().formatPrice(account.getBalance()));
        // {wallet} is the player's balance from the economy provider, while {balance} is the bank
        // account's balance.
        placeholders.put("{wallet}", plugin.getConfigManager().formatPrice(plugin.getEconomy().getBalance(player)));
        placeholders.put("{owner}", account.getOwnerName());
        placeholders.put("{members}", String.valueOf(account.getMemberCount()));
        // The rate and fee are appended raw with "%" rather than formatted as prices.
        placeholders.put("{interest-rate}", plugin.getBankManager().getInterestRate() + "%");
        placeholders.put("{interest-earned}", plugin.getConfigManager().formatPrice(account.getInterestEarned()));
        placeholders.put("{interval}", String.valueOf(plugin.getBankManager().getInterestIntervalMinutes()));
        placeholders.put("{next-payout}", formatCountdown(plugin.getBankManager().getNextInterestMillis()));
        placeholders.put("{fee}", plugin.getBankManager().getTransactionFeePercent() + "%");
        return placeholders;
    }

    private String formatCountdown(long target) {
        // Clamped at zero so a payout time already in the past shows "0m 0s" instead of negative
        // numbers.
        long remaining = Math.max(0L, target - System.currentTimeMillis());
        // Example: 125500 ms left gives 125500/60000 = 2 minutes and a 5500 ms remainder, which is
        // 5 seconds, so the text is "2m 5s" with the default suffixes.
        long minutes = remaining / 60000L;
        long seconds = (remaining % 60000L) / 1000L;
        return minutes + label("bank.labels.minutes-suffix", "m") + " " + seconds + label("bank.labels.seconds-suffix", "s");
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize() || handleBack(slot)) {
            return;
        }

        // The selected account is looked up again on every click, so a transfer always applies to
        // the account selected at that moment.
        BankAccount account = plugin.getBankManager().getSelectedAccount(player);
        if (slot == slot("bank.main.buttons.accounts.slot", 22)) {
            new BankAccountsGUI(plugin, player).open();
            return;
        }
        if (slot == slot("bank.main.buttons.deposit-all.slot", 12)) {
            // Deposit-all moves the player's whole wallet balance, while withdraw-all moves the
            // account's whole bank balance.
            applyDeposit(account, plugin.getEconomy().getBalance(player));
            return;
        }
        if (slot == slot("bank.main.buttons.withdraw-all.slot", 14)) {
            applyWithdraw(account, account.getBalance());
            return;
        }

        List<Integer> depositSlots = slots("bank.main.deposit-slots", List.of(9, 10, 11));
        List<Double> depositAmounts = plugin.getBankManager().getDepositAmounts();
        // Uses the same bounds as refresh(), so only slots that were drawn with an amount respond
        // to clicks.
        for (int i = 0; i < depositSlots.size() && i < depositAmounts.size(); i++) {
            if (depositSlots.get(i) == slot) {
                applyDeposit(account, depositAmounts.get(i));
                return;
            }
        }

        List<Integer> withdrawSlots = slots("bank.main.withdraw-slots", List.of(15, 16, 17));
        List<Double> withdrawAmounts = plugin.getBankManager().getWithdrawAmounts();
        for (int i = 0; i < withdrawSlots.size() && i < withdrawAmounts.size(); i++) {
            if (withdrawSlots.get(i) == slot) {
                applyWithdraw(account, withdrawAmounts.get(i));
                return;
            }
        }
    }

    /**
     * The bank manager performs the transfer and decides the outcome; this method only reports the
     * result and redraws.
     */
    private void applyDeposit(BankAccount account, double amount) {
        BankManager.TransferResult result = plugin.getBankManager().deposit(player, account, amount);
        sendResult(result, account, amount, true);
        reopen();
    }

    private void applyWithdraw(BankAccount account, double amount) {
        BankManager.TransferResult result = plugin.getBankManager().withdraw(player, account, amount);
        sendResult(result, account, amount, false);
        reopen();
    }

    private void sendResult(BankManager.TransferResult result, BankAccount account, double amount, boolean deposit) {
        // Only SUCCESS plays the "success" sound; every other result plays "error".
        plugin.getConfigManager().playSound(player, result == BankManager.TransferResult.SUCCESS ? "success" : "error");
        // The account balance is read after the transfer call, so the message shows it as of that
        // point.
        Map<String, String> placeholders = Map.of(
                "{amount}", plugin.getConfigManager().formatPrice(amount),
                "{account}", account.getName(),
                "{balance}", plugin.getConfigManager().formatPrice(account.getBalance()));
        // No default branch exists, so a result not listed here sends no message, although its
        // sound has already played.
        switch (result) {
            case SUCCESS -> message(deposit ? "bank.deposit-success" : "bank.withdraw-success", placeholders);
            case NO_ACCESS -> message("bank.no-access");
            case DISABLED -> message("bank.disabled");
            case INVALID_AMOUNT -> message("bank.invalid-amount");
            case NOT_ENOUGH_MONEY -> message("bank.not-enough-money", placeholders);
            case NOT_ENOUGH_BANK_FUNDS -> message("bank.not-enough-bank-funds", placeholders);
            case MAX_BALANCE -> message("bank.max-balance", placeholders);
            case ECONOMY_UNAVAILABLE -> message("bank.economy-unavailable");
        }
    }
}
