/*
 * Checks the money layer under the bank and shops: the built-in wallet economy, its balances.yml
 * and stats.yml across stop and restart, its registration as a Vault provider, the choice between
 * it and an outside Vault economy, and EconomyManager.pay. Each test starts the server with a set
 * of plugin names and setting lines, runs scripted steps, then matches the printed output, the
 * start log or the saved files. Values written on stop must come back after restart, which several
 * tests check by reading them again through Vault or /bank.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import dev.crown.economy.economy.EconomyManager;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

class EconomyTest extends ServerTestBase {

    /**
     * Plugin set with Vault present and no outside economy, so the built-in economy is the one
     * Vault reports.
     */
    private static final Set<String> VAULT = Set.of("Vault");

    /**
     * Returns an empty string for a missing file, so contains checks on it fail rather than throw;
     * an IOException is rethrown unchecked.
     */
    private String read(String file) {
        try {
            return dataFile(file).isFile() ? Files.readString(dataFile(file).toPath()) : "";
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Index of the first line that contains the text, or -1 if none does; used to compare the
     * order of two lines.
     */
    private static int indexOf(List<String> out, String text) {
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).contains(text)) return i;
        }
        return -1;
    }

    // Job 1: starting balance, money moved by bank, shops and a trade, saved on stop and read back.
    @Test
    void builtInEconomyStartsAtStartingBalanceAndKeepsMovesAcrossRestart() throws Exception {
        start(VAULT, "economy.internal.starting-balance: 1000");
        List<String> out = run("join Alice", "join Bob", "Alice /bank balance");
        assertTrue(printed(out, "Wallet: $1,000.00"), out.toString());
        out = run("Alice /bank deposit 250", "give Alice WHEAT 10", "Alice /sell all",
                "Alice /shop create Corner", "hold Alice DIAMOND 5", "Alice /shop add 100",
                "Bob /shop", "click Bob 0", "click Bob 0 LEFT", "close Bob",
                "Alice /trade Bob", "Bob /trade accept Alice", "tick", "click Alice 47", "click Alice 49",
                "click Bob 49", "Alice /bank balance", "Bob /bank balance");
        // 1000 - 250 bank + 10 sold + 100 from Bob's shop purchase - 100 traded to Bob
        assertTrue(printed(out, "[Alice] [Crown] Account Alice: $250.00 | Wallet: $760.00"), out.toString());
        // Bob paid 100 at Alice's shop and received 100 in the trade, so his wallet is back at
        // 1,000.
        assertTrue(printed(out, "[Bob] [Crown] Account Bob: $0.00 | Wallet: $1,000.00"), out.toString());
        run("stop");
        // Stopping wrote the wallet amount 760 to balances.yml.
        assertTrue(read("balances.yml").contains("amount: 760.0"));
        restart(VAULT);
        // After the restart Bob's 1,000 is read through Vault without Bob joining.
        out = run("join Alice", "Alice /bank balance", "vault Bob balance");
        assertTrue(printed(out, "Wallet: $760.00"), out.toString());
        assertTrue(printed(out, "balance Bob: 1000.0"), out.toString());
    }

    // Job 1: the auto-save timer writes balances.yml while the server runs.
    @Test
    void autoSaveTimerWritesBalances() throws Exception {
        // Auto-save every 30 seconds, 600 ticks: after 590 ticks no file may exist yet, and 20
        // more pass the mark.
        start(VAULT, "economy.internal.starting-balance: 40", "economy.internal.auto-save-seconds: 30");
        run("join Alice", "Alice /bank balance", "tick 590");
        assertFalse(dataFile("balances.yml").exists());
        run("tick 20");
        // Polls for up to 250 × 20 ms, five seconds, since the file may appear only after the tick
        // step has returned.
        for (int i = 0; i < 250 && !dataFile("balances.yml").exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(read("balances.yml").contains("amount: 40.0"));
    }

    // Job 2: another plug-in sees and changes the wallet through Vault.
    @Test
    void builtInEconomyServesVault() {
        start(VAULT, "economy.internal.starting-balance: 100");
        // Starting at 100, a 50 deposit makes 150, and a 500 withdrawal fails with Insufficient
        // funds and leaves 150.
        List<String> out = run("join Bob", "vault Bob balance", "vault Bob deposit 50", "vault Bob withdraw 500",
                "Bob /bank balance");
        assertTrue(printed(out, "vault CrownEconomy balance Bob: 100.0"), out.toString());
        assertTrue(printed(out, "deposit Bob 50.0: success=true amount=50.0 balance=150.0"), out.toString());
        assertTrue(printed(out, "withdraw Bob 500.0: success=false amount=0.0 balance=150.0 error=Insufficient funds"),
                out.toString());
        assertTrue(printed(out, "Wallet: $150.00"), out.toString());
    }

    // Rules under jobs 1-2: a bad key in balances.yml is skipped, the rest loads; the Vault view
    // refuses negative amounts and opens accounts at the starting balance on first use.
    @Test
    void balanceFileAndVaultBridgeRules() throws Exception {
        // Writes balances.yml before the start: one key that is not a UUID and one valid entry for
        // Alice holding 42.
        dataFile("").mkdirs();
        Files.writeString(dataFile("balances.yml").toPath(), "balances:\n  not-a-uuid:\n    amount: 5.0\n"
                + "  10920508-d5d8-3eed-93d2-92f193afe7d7:\n    amount: 42.0\n    name: Alice\n");
        // start returns the log lines, where the bad key must be reported as a warning while
        // Alice's entry still loads.
        List<String> log = start(VAULT);
        assertTrue(printed(log, "WARNING Failed to load balance for not-a-uuid"), log.toString());
        // A negative deposit and withdrawal both fail without changing 42, the failed deposit
        // reporting a balance of 0.0; a zero withdrawal succeeds, and Carol, never seen before,
        // reads 0.0.
        List<String> out = run("vault Alice balance", "vault Alice deposit -5", "vault Alice withdraw -5",
                "vault Alice withdraw 0", "vault Carol balance");
        assertTrue(printed(out, "balance Alice: 42.0"), out.toString());
        assertTrue(printed(out, "deposit Alice -5.0: success=false amount=0.0 balance=0.0 error=Deposit failed"),
                out.toString());
        assertTrue(printed(out, "withdraw Alice -5.0: success=false amount=0.0 balance=42.0"), out.toString());
        assertTrue(printed(out, "withdraw Alice 0.0: success=true amount=0.0 balance=42.0"), out.toString());
        assertTrue(printed(out, "balance Carol: 0.0"), out.toString());
        // The file saved on stop gains an entry for Carol and drops the bad key.
        run("stop");
        assertTrue(read("balances.yml").contains("name: Carol"));
        assertFalse(read("balances.yml").contains("not-a-uuid"));
    }

    // Job 3: VAULT with an outside economy routes every move through it.
    @Test
    void vaultProviderUsesOutsideEconomy() {
        start(Set.of("Vault", "Economy"), "economy.provider: VAULT");
        // With provider VAULT the outside economy holds the wallet: 300 - 100 into the bank + 10
        // for the wheat = 210, the same through Vault and through /bank balance.
        List<String> out = run("join Alice", "vault Alice deposit 300", "Alice /bank deposit 100",
                "give Alice WHEAT 10", "Alice /sell all", "vault Alice balance", "Alice /bank balance");
        assertTrue(printed(out, "vault OutsideEconomy balance Alice: 210.0"), out.toString());
        assertTrue(printed(out, "Account Alice: $100.00 | Wallet: $210.00"), out.toString());
        assertTrue(plugin().getEconomy().isUsingVault());
        // Balances live in the outside economy, so balances.yml saved on stop holds no amount
        // entries.
        run("stop");
        assertFalse(read("balances.yml").contains("amount"));
    }

    // Job 3 (other branches): AUTO without Vault, INTERNAL with Vault, register-with-vault false.
    @Test
    void providerChoiceAndVaultRegistration() {
        // AUTO without Vault falls back to the built-in economy, and with no Vault there is
        // nothing to register with.
        start(Set.of("Economy"), "economy.provider: AUTO");
        assertTrue(plugin().getEconomy().isUsingInternal());
        assertFalse(plugin().getEconomy().isRegisteredWithVault());

        // With Vault and an outside economy present the outside one is used and named in getName.
        restart(Set.of("Vault", "Economy"));
        assertTrue(plugin().getEconomy().isUsingVault());
        assertEquals("Vault (OutsideEconomy)", plugin().getEconomy().getName());
        run("stop");

        // INTERNAL with registration turned off leaves Vault with no economy provider at all.
        start(VAULT, "economy.provider: INTERNAL", "economy.internal.register-with-vault: false");
        assertTrue(plugin().getEconomy().isUsingInternal());
        assertFalse(plugin().getEconomy().isRegisteredWithVault());
        assertTrue(printed(run("vault Alice balance"), "no economy"));
        run("stop");

        // With both plugins present and register-with-vault true, the built-in economy is chosen
        // and also registered.
        start(Set.of("Vault", "Economy"), "economy.internal.register-with-vault: true");
        assertTrue(plugin().getEconomy().isUsingInternal());
        assertTrue(plugin().getEconomy().isRegisteredWithVault());
    }

    // Job 4: the start log names the status and provider; stop closes menus.
    @Test
    void startLogsStatusAndStopClosesMenus() {
        // With only Vault present, the start log names the built-in economy and its Vault
        // registration.
        List<String> log = start(VAULT);
        assertTrue(printed(log, "INFO Economy: using the built-in economy (CrownEconomy), registered with Vault."),
                log.toString());
        run("join Alice", "Alice /bank");
        Player alice = Bukkit.getPlayerExact("Alice");
        // Keeps the open bank menu, 27 slots, so the check after stop can see it was replaced.
        Inventory menu = alice.getOpenInventory().getTopInventory();
        assertEquals(27, menu.getSize());
        run("stop");
        assertNotSame(menu, alice.getOpenInventory().getTopInventory());

        // With an outside economy the log names Vault and that provider instead.
        log = restart(Set.of("Vault", "Economy"));
        assertTrue(printed(log, "INFO Economy: using Vault (OutsideEconomy)."), log.toString());
    }

    // Job 5: a player who only joined is known to the stats.
    @Test
    void joinTouchesStats() {
        start(VAULT);
        // Two joins with no money moved are enough for both players to be counted.
        List<String> out = run("join Alice", "join Bob", "console /economystats server");
        assertTrue(printed(out, "Players tracked: 2"), out.toString());
        run("stop");
        // stats.yml written on stop holds the joined player's name.
        assertTrue(read("stats.yml").contains("name: Bob"));
    }

    // Job 6: bank members, shop items (with a renamed item), stats and history survive a restart.
    @Test
    void savedDataSurvivesRestart() {
        start(VAULT, "economy.internal.starting-balance: 1000");
        // Builds a shared-account membership, a shop item and a wheat sale, all of which the
        // restart must keep.
        run("join Alice", "join Bob", "Alice /bank create Team", "Alice /bank invite Bob", "Bob /bank accept Team",
                "Alice /bank select Team", "Alice /bank deposit 100", "Alice /shop create Corner",
                "hold Alice DIAMOND 5");
        // Renames the held diamonds to Shiny, so the restart must keep the item meta and not only
        // the material.
        ItemStack hand = Bukkit.getPlayerExact("Alice").getInventory().getItemInMainHand();
        ItemMeta meta = hand.getItemMeta();
        meta.setDisplayName("Shiny");
        hand.setItemMeta(meta);
        // Lists the 5 held diamonds at buy 10 and sell 5; selling 10 wheat earns the $10 and 10
        // items that the stats lines below expect.
        run("Alice /shop add 10 5", "give Alice WHEAT 10", "Alice /sell all");
        restart(VAULT);
        List<String> out = run("join Alice", "join Bob", "Alice /bank select Team", "Alice /bank members",
                "Bob /shop", "click Bob 0", "view Bob", "console /economystats player Alice",
                "Alice /economystats history", "view Alice");
        assertTrue(printed(out, "[Alice] Members of Team (owner: Alice):"), out.toString());
        assertTrue(printed(out, "[Alice] - Bob"), out.toString());
        assertTrue(printed(out, "0: DIAMOND x5 \"Shiny\" lore=[Bundle: 5 | Buy: $10.00 | Sell: $5.00 | Stock: 5"),
                out.toString());
        assertTrue(printed(out, "Money earned: $10.00") && printed(out, "Items sold: 10"), out.toString());
        // History lists newest first: the later shop sale at slot 0 must come before the earlier
        // bank deposit.
        int sale = indexOf(out, "0: HOPPER x1 \"Server Shop Sale\"");
        int deposit = indexOf(out, "1: LIME_DYE x1 \"Bank Deposit\"");
        assertTrue(sale >= 0 && deposit > sale, out.toString());
        // A second round trip keeps newest-first order.
        restart(VAULT);
        out = run("join Alice", "Alice /economystats history", "view Alice");
        assertTrue(printed(out, "0: HOPPER x1 \"Server Shop Sale\""), out.toString());
    }

    // Job 7: pay moves money, refuses without funds, and gives money back when the deposit fails.
    @Test
    void payMovesRefusesAndRefunds() {
        // Alice and Bob each start with 100.
        start(VAULT, "economy.internal.starting-balance: 100");
        run("join Alice", "join Bob");
        EconomyManager economy = plugin().getEconomy();
        Player alice = Bukkit.getPlayerExact("Alice");
        Player bob = Bukkit.getPlayerExact("Bob");
        // 40 goes through and leaves Alice 60, so 61 is more than she has and fails, 0 fails too,
        // and neither failure moves money, giving 60 and 140.
        assertTrue(economy.pay(alice, bob, 40));
        assertFalse(economy.pay(alice, bob, 61));
        assertFalse(economy.pay(alice, bob, 0));
        List<String> out = run("vault Alice balance", "vault Bob balance");
        assertTrue(printed(out, "balance Alice: 60.0") && printed(out, "balance Bob: 140.0"), out.toString());
    }

    // Job 7: with an outside economy that refuses the deposit, the sender is refunded.
    @Test
    void payRefundsWhenDepositFails() {
        start(Set.of("Vault", "Economy"), "economy.provider: VAULT");
        // Alice holds 50 in the outside economy.
        run("join Alice", "join Bob", "vault Alice deposit 50");
        // Wraps the registered outside economy in a proxy that fails depositPlayer for Bob only
        // and passes every other call through to it.
        Economy outside = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        Economy refusing = (Economy) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Economy.class}, (proxy, method, args) -> {
                    if (method.getName().equals("depositPlayer") && args[0] instanceof org.bukkit.OfflinePlayer p
                            && "Bob".equals(p.getName())) {
                        return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "no");
                    }
                    return method.invoke(outside, args);
                });
        // Registered at Highest so it wins the service lookup, and reload makes the economy
        // manager pick it up.
        Bukkit.getServicesManager().register(Economy.class, refusing, plugin(), ServicePriority.Highest);
        plugin().getEconomy().reload();
        // Paying 30 takes it from Alice and then fails to reach Bob, so pay must return false with
        // Alice back at 50 and Bob still at 0.
        assertFalse(plugin().getEconomy().pay(Bukkit.getPlayerExact("Alice"), Bukkit.getPlayerExact("Bob"), 30));
        List<String> out = run("vault Alice balance", "vault Bob balance");
        assertTrue(printed(out, "balance Alice: 50.0") && printed(out, "balance Bob: 0.0"), out.toString());
    }
}
