/*
 * Drives the bank through scripted server sessions and checks the printed replies: the bank and
 * accounts menus, the /bank subcommands, shared accounts and their members, interest payouts, tab
 * completion and error answers. Each test starts the server with its own setting lines, runs
 * player and console steps, then matches fragments of the returned lines through assertPrinted or
 * by counting matching lines. Later steps in a test build on the balances, selections and accounts
 * left by earlier ones, so the steps of a test only hold in the order written.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BankTest extends ServerTestBase {

    /**
     * Fails on the first text that no output line contains, and puts the whole output in the
     * message so the missing line can be found.
     */
    private void assertPrinted(List<String> out, String... texts) {
        for (String text : texts) {
            assertTrue(printed(out, text), "missing '" + text + "' in " + out);
        }
    }

    @Test
    void bankMenuButtonsMoveMoneyAndRedraw() {
        start();
        // Alice gets 5,000 in her wallet and opens the bank menu; slot 9 deposits $100, so the
        // redrawn GOLD_INGOT lore at slot 4 must show 100 in the account and 4,900 in the wallet.
        run("join Alice", "vault Alice deposit 5000", "Alice /bank");
        List<String> out = run("click Alice 9", "view Alice");
        assertPrinted(out, "[Alice] (sound entity.experience_orb.pickup)",
                "[Alice] [Crown] Deposited $100.00 into Alice. Balance: $100.00",
                "4: GOLD_INGOT x1 \"Alice\" lore=[Type: Personal | Owner: Alice | Members: 0 | Balance: $100.00 | Wallet: $4,900.00]",
                "20: CLOCK x1 \"Interest\" lore=[Rate: 1.0% every 60 minutes | Next payout in: 59m",
                "15: RED_DYE x1 \"Withdraw $100.00\"", "10: LIME_DYE x1 \"Deposit $1,000.00\"");
        // Slot 12 deposits the whole wallet, 4,900, bringing the account to 5,000, and slot 15
        // takes 100 back, so the Withdraw All button at slot 14 then reads $4,900.00.
        out = run("click Alice 12", "click Alice 15", "view Alice");
        assertPrinted(out, "Deposited $4,900.00 into Alice. Balance: $5,000.00",
                "Withdrew $100.00 from Alice. Balance: $4,900.00",
                "14: DISPENSER x1 \"Withdraw All\" lore=[Withdraw the whole balance: $4,900.00]");
        // Withdraw All empties the account; slot 17 then withdraws from a zero balance and must
        // answer with the refusal sound and message.
        out = run("click Alice 14", "click Alice 17");
        assertPrinted(out, "Withdrew $4,900.00 from Alice. Balance: $0.00",
                "[Alice] (sound entity.villager.no)", "[Alice] [Crown] Alice only holds $0.00.");
        // Slot 11 asks for $10,000 while the wallet holds 4,900 and is refused; slot 22 opens the
        // Bank Accounts menu one tick later, with the personal account at slot 0.
        out = run("click Alice 11", "click Alice 22", "tick", "view Alice");
        assertPrinted(out, "[Alice] [Crown] You don't have $10,000.00 in your wallet.",
                "Alice views \"Bank Accounts\"", "0: CHEST x1 \"Alice\"");
    }

    @Test
    void bankCommandsMoveMoneyWithFeeAndCap() {
        // A 5% fee comes off both ways: depositing 250 credits 237.50, 1,000 credits 950 for
        // 1,187.50, and withdrawing 100 leaves 1,087.50 but puts only 95 in the wallet, so the
        // wallet is 5,000 - 250 - 1,000 + 95 = 3,845.
        start("bank.transaction-fee-percent: 5", "bank.max-balance: 2000");
        run("join Alice", "vault Alice deposit 5000");
        List<String> out = run("Alice /bank deposit 250", "Alice /bank deposit 1,000", "Alice /bank deposit abc",
                "Alice /bank withdraw 100", "Alice /bank deposit 1000", "Alice /bank balance");
        // The second deposit of 1,000 would credit 950 and reach 2,037.50, over the 2,000 cap, so
        // it is refused and nothing moves.
        assertPrinted(out, "Deposited $250.00 into Alice. Balance: $237.50",
                "Deposited $1,000.00 into Alice. Balance: $1,187.50",
                "[Alice] [Crown] Please enter a valid amount.",
                "Withdrew $100.00 from Alice. Balance: $1,087.50",
                "[Alice] [Crown] That would put Alice over the maximum bank balance.",
                "Account Alice: $1,087.50 | Wallet: $3,845.00");
        out = run("Alice /bank withdraw all", "Alice /bank deposit all", "Alice /bank balance");
        // 3845 + 1087.50 * 0.95 = 4878.125 in the wallet, over the cap of 2000 once credited
        assertPrinted(out, "Withdrew $1,087.50 from Alice. Balance: $0.00",
                "over the maximum bank balance", "Account Alice: $0.00 | Wallet: $4,878.13");
    }

    @Test
    void sharedAccountCommandsAndMembers() {
        // Creating costs 100 and each player may own one shared account, so Alice's 150 covers
        // exactly one and leaves 50 in the wallet.
        start("bank.shared-accounts.creation-cost: 100", "bank.shared-accounts.limit: 1");
        run("join Alice", "join Bob", "vault Alice deposit 150");
        List<String> out = run("Alice /bank create Team Vault", "Alice /bank create Other", "Alice /bank balance",
                "Alice /bank invite Carl", "Alice /bank invite Bob", "Bob /bank accept",
                "Bob /bank select team vault", "Bob /bank members", "Bob /bank deposit 0");
        // Carl never joined, so inviting him fails; selecting by name matches team vault whatever
        // the case, and the member list shows Bob under a header naming Alice as owner.
        assertPrinted(out, "[Alice] [Crown] Created the shared account Team Vault.",
                "[Alice] [Crown] You can own at most 1 shared accounts.",
                "Account Team Vault: $0.00 | Wallet: $50.00",
                "[Alice] [Crown] Player Carl is not online.",
                "[Bob] [Crown] Alice invited you to the shared account Team Vault.",
                "[Bob] [Crown] Invite accepted.", "[Bob] [Crown] Selected the account Team Vault.",
                "[Bob] Members of Team Vault (owner: Alice):", "[Bob] - Bob");
        out = run("Alice /bank leave", "Alice /bank kick bob", "Alice /bank members", "Bob /bank balance",
                "Bob /bank leave");
        // The owner may not leave; kick matches bob whatever the case, the kicked member falls
        // back to his personal account, and leave from there is refused.
        assertPrinted(out, "[Alice] [Crown] The owner can't leave the account",
                "[Alice] [Crown] Removed bob from Team Vault.", "[Bob] [Crown] Account Bob: $0.00",
                "[Bob] [Crown] Select a shared account first.");
        // After the kick Bob no longer appears in the member list.
        assertFalse(printed(run("Alice /bank members"), "- Bob"));
    }

    @Test
    void accountsMenuSelectsDeletesLeavesCreatesAndListsInvites() {
        start();
        // Alice funds Team Vault with 300 and invites Bob, who opens the accounts menu while the
        // invite is still pending.
        run("join Alice", "join Bob", "vault Alice deposit 1000", "Alice /bank create Team Vault",
                "Alice /bank deposit 300", "Alice /bank invite Bob", "Bob /bank accounts");
        // Slot 26 of Bob's menu lists pending invites in chat; after accepting, shift-left on slot
        // 1 leaves the shared account, and shared accounts show as ENDER_CHEST, so none may remain
        // in his redrawn menu.
        List<String> out = run("click Bob 26", "close Bob", "Bob /bank accept", "Bob /bank accounts",
                "click Bob 1 SHIFT_LEFT", "view Bob");
        assertPrinted(out, "[Bob] Pending bank invites:", "[Bob] - Team Vault", "[Bob] [Crown] You left Team Vault.");
        assertFalse(printed(out, "ENDER_CHEST"), out.toString());

        run("Alice /bank accounts");
        // Clicking slot 0 selects the personal account, whose lore then ends with Selected.
        out = run("click Alice 0", "view Alice");
        assertPrinted(out, "[Alice] [Crown] Selected the account Alice.",
                "0: CHEST x1 \"Alice\" lore=[Type: Personal | Balance: $0.00 |  | Selected]");
        // Slot 22 starts a chat prompt for a name; typing cancel ends it and brings back the Bank
        // Accounts menu.
        out = run("click Alice 22", "tick", "chat Alice cancel", "tick", "view Alice");
        assertPrinted(out, "Type a name for the new shared account in chat",
                "[Alice] [Crown] Account creation cancelled.", "Alice views \"Bank Accounts\"");
        // A real name creates the account, shown as an ENDER_CHEST at slot 1.
        out = run("click Alice 22", "tick", "chat Alice Second", "tick", "view Alice");
        assertPrinted(out, "[Alice] [Crown] Created the shared account Second.", "1: ENDER_CHEST x1 \"Second\"");
        // Shift-left on slot 2 deletes Team Vault; the 300 it held comes back and the wallet is at
        // 1,000 again, and the account's item must be gone from the menu.
        out = run("click Alice 2 SHIFT_LEFT", "view Alice", "Alice /bank balance");
        assertPrinted(out, "[Alice] [Crown] Deleted the shared account Team Vault.", "Wallet: $1,000.00");
        assertFalse(printed(out, "\"Team Vault\""), out.toString());
    }

    @Test
    void interestTimerPaysByTheRulesAndAdminForces() {
        // Interest every minute, paid only on balances of at least 500, at most 15 a payout, and
        // only to players online.
        start("bank.interest.interval-minutes: 1", "bank.interest.min-balance: 500",
                "bank.interest.max-payout: 15", "bank.interest.require-online: true");
        run("join Alice", "join Bob", "join Carl");
        for (String name : List.of("Alice", "Bob", "Carl")) {
            run("vault " + name + " deposit 5000");
        }
        // Alice holds 2,000, whose 1% of 20 is capped to 15; Bob's 100 is under the minimum, and
        // Carl's 1,000 goes offline before the first payout.
        run("Alice /bank deposit 2000", "Bob /bank deposit 100", "Carl /bank deposit 1000", "quit Carl");
        // 1,100 ticks stay short of the one-minute interval; 100 more reach 1,200 ticks, 60
        // seconds at 20 ticks a second, and pay Alice alone.
        List<String> out = run("tick 1100");
        assertFalse(printed(out, "Interest paid"), out.toString());
        out = run("tick 100");
        assertPrinted(out, "[Alice] [Crown] Interest paid: $15.00 into Alice. Balance: $2,015.00");
        assertFalse(printed(out, "[Bob]"), out.toString());

        // The console and then Bob, once given crowneconomy.bank.admin, force a payout each, 15 to
        // Alice every time: 2,000 + 3 × 15 = 2,045, while Carl was offline for all of them and
        // still holds 1,000.
        out = run("console /bank interest", "Bob /bank interest", "perm Bob crowneconomy.bank.admin true",
                "Bob /bank interest", "join Carl", "Carl /bank balance", "Bob /bank balance");
        assertPrinted(out, "[console] [Crown] Paid $15.00 in interest.",
                "[Bob] [Crown] You don't have permission to do that.", "[Bob] [Crown] Paid $15.00 in interest.",
                "Account Carl: $1,000.00", "Account Bob: $100.00", "Balance: $2,045.00");
    }

    @Test
    void helpTabCompletionAndDisabledBank() {
        // With the bank disabled, /bank and its subcommands are refused but help still prints, and
        // the console is refused because it is not a player.
        start("bank.enabled: false");
        run("join Alice", "join Bob");
        List<String> out = run("Alice /bank", "Alice /bank deposit 10", "Alice /bank help", "console /bank balance");
        assertPrinted(out, "[Alice] [Crown] The bank is disabled.", "[Alice] /bank deposit <amount|all> - Deposit money",
                "[Alice] /bank select <account> - Select an account", "[console] [Crown] Only players can use this command.");
        // Completions give every subcommand for an empty argument, prefix matches, suggested
        // amounts after deposit, online names after invite, and Alice's own accounts after select.
        out = run("tab Alice /bank ", "tab Alice /bank wi", "tab Alice /bank deposit ", "tab Alice /bank invite ",
                "tab Alice /bank select ");
        assertPrinted(out, "completions: help, balance, deposit, withdraw, accounts, create, invite, accept, kick, leave, select, members, interest",
                "completions: withdraw", "completions: 100, 1000, 10000, all", "completions: Alice, Bob",
                "completions: Alice");
    }

    @Test
    void interestHonoursMaxBalanceAndSharedAccounts() {
        // The cap of 1,005 holds Alice's 1% payout on 1,000 down to 5, while Team Vault's 300 gets
        // its full 3, 8 in total.
        start("bank.max-balance: 1005");
        run("join Alice", "vault Alice deposit 5000", "Alice /bank deposit 1000", "Alice /bank create Team Vault",
                "Alice /bank deposit 300");
        // On the second forced payout Alice is already at the cap and gets nothing; Team Vault
        // earns 1% of 303, which is 3.03.
        List<String> out = run("console /bank interest", "console /bank interest");
        assertPrinted(out, "Interest paid: $5.00 into Alice. Balance: $1,005.00",
                "Interest paid: $3.00 into Team Vault. Balance: $303.00", "[console] [Crown] Paid $8.00 in interest.",
                "Interest paid: $3.03 into Team Vault. Balance: $306.03", "[console] [Crown] Paid $3.03 in interest.");
        out = run("Alice /bank select Alice", "Alice /bank balance");
        // The wallet is 5,000 - 1,000 - 300 = 3,700, and the balance line adds the running total
        // of interest earned.
        assertPrinted(out, "Account Alice: $1,005.00 | Wallet: $3,700.00 | Interest earned: $5.00");
    }

    @Test
    void transferAndAccountErrorsChangeNothing() {
        start("bank.shared-accounts.creation-cost: 500");
        // Setup leaves 200 in the account and 100 in the wallet, below the 500 that a shared
        // account costs.
        run("join Alice", "join Bob", "vault Alice deposit 300", "Alice /bank deposit 200");
        // Every step here must fail: too large a withdrawal and deposit, a name that differs from
        // a personal account only in case, an account Alice can't pay for, shared-only commands on
        // a personal account, an invite that never reached Bob, an unknown account, a kick of a
        // non-member, a missing amount, an unknown subcommand, and the amounts NaN, Infinity and
        // 1e400.
        List<String> out = run("Alice /bank withdraw 250", "Alice /bank deposit 150", "Alice /bank create alice",
                "Alice /bank create Team", "Alice /bank leave", "Alice /bank members", "Alice /bank invite Bob",
                "Bob /bank accept", "Alice /bank select Nope", "Alice /bank kick Bob", "Alice /bank deposit",
                "Alice /bank frobnicate", "Alice /bank deposit NaN", "Alice /bank deposit Infinity",
                "Alice /bank withdraw 1e400", "Alice /bank balance");
        assertFalse(printed(out, "internal error"), out.toString());
        // The last expected line shows the account and wallet still at 200 and 100 after all the
        // failures.
        assertPrinted(out, "[Alice] [Crown] Alice only holds $200.00.", "[Alice] [Crown] Please enter a valid amount.",
                "[Alice] [Crown] You don't have $Infinity in your wallet.",
                "[Alice] [Crown] You don't have $150.00 in your wallet.",
                "[Alice] [Crown] The name alice is already taken.",
                "[Alice] [Crown] A shared account costs $500.00.",
                "[Bob] [Crown] You have no pending invites.",
                "[Alice] [Crown] You have no account named Nope.",
                "[Alice] [Crown] Bob is not a member of this account.",
                "[Alice] [Crown] Usage: /bank deposit <amount|all>",
                "[Alice] [Crown] Unknown subcommand: frobnicate",
                "Account Alice: $200.00 | Wallet: $100.00");
        // leave, members and invite each need a selected shared account, so that refusal appears
        // exactly three times.
        assertTrue(out.stream().filter(line -> line.contains("Select a shared account first.")).count() == 3, out.toString());
    }

    @Test
    void memberLimitAndOwnerOnlyRules() {
        // Each shared account may hold one member besides its owner.
        start("bank.shared-accounts.max-members: 1");
        run("join Alice", "join Bob", "join Carl", "Alice /bank create Team", "Alice /bank invite Bob",
                "Alice /bank invite Carl");
        // Bob takes the only place; Carl's accept and Alice's second invite to Carl both hit the
        // limit, which the count of two checks, and Bob, a member but not the owner, may not
        // invite.
        List<String> out = run("Bob /bank accept Team", "Carl /bank accept", "Alice /bank invite Bob",
                "Alice /bank invite Carl", "Bob /bank select Team", "Bob /bank invite Carl");
        assertPrinted(out, "[Bob] [Crown] Invite accepted.", "[Carl] [Crown] That account has reached its member limit.",
                "[Alice] [Crown] Bob is already a member of Team.", "[Bob] [Crown] Only the account owner can do that.");
        assertTrue(out.stream().filter(line -> line.contains("reached its member limit")).count() == 2, out.toString());
        // Bob, the one member, may not kick a member (himself).
        assertPrinted(run("Bob /bank kick Bob"), "[Bob] [Crown] Only the account owner can do that.");
    }
}
