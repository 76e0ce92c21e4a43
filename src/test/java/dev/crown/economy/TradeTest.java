/*
 * Drives player-to-player trading end to end. Each test calls start, sometimes with one config
 * line, then feeds console lines to run: joins, player commands, menu clicks, teleports, sleeps
 * and ticks. It then searches the returned output with printed. The tests cover requests, the
 * shared menu's item, money and confirm buttons, the ways a session ends, completions that are
 * refused, and which request accept and deny pick. openAndStage and assertEndedAndReturned go in
 * pairs: the first puts Alice's DIAMOND x5 and Bob's EMERALD x3 on the table, and the second
 * checks that a cancel gave both back.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Trading between two players, driven through the stand-in console. */
class TradeTest extends ServerTestBase {

    /**
     * The view line for a player looking at the Alice–Bob session; the requester is named first,
     * as the Bob & Alice title in the last test shows.
     */
    private static final String MENU = "views \"Trade: Alice & Bob\"";

    /** Alice requests, Bob accepts, and both put their first hotbar stack on their side. */
    private List<String> openAndStage() {
        run("Alice /trade Bob", "Bob /trade accept Alice");
        // Raw slot 81 is the first hotbar slot under a 54-slot menu (54 top slots plus 27 storage
        // slots), which is slot 0 in the inv output, where each given stack sits.
        return run("click Alice 81 SHIFT_LEFT", "click Bob 81 SHIFT_LEFT");
    }

    /**
     * Bob gets the cancel message whoever ended the session, so this also fits when Alice quit;
     * both stacks must be back in slot 0 and neither player may still have a menu open.
     */
    private void assertEndedAndReturned(List<String> out) {
        assertTrue(printed(out, "[Bob] [Crown] The trade was cancelled"), out.toString());
        List<String> after = run("inv Alice", "inv Bob", "view Alice", "view Bob");
        assertTrue(printed(after, "0: DIAMOND x5") && printed(after, "0: EMERALD x3"), after.toString());
        assertTrue(printed(after, "Alice has no open inventory") && printed(after, "Bob has no open inventory"),
                after.toString());
    }

    @Test
    void requestsAreSentListedDeniedAcceptedAndExpire() {
        start("trading.request-timeout-seconds: 1");
        run("join Alice", "join Bob", "join Carol");

        List<String> out = run("Alice /trade help", "Alice /trade Alice", "Alice /trade Bob", "Alice /trade Bob",
                "Bob /trade list");
        assertTrue(printed(out, "[Alice] /trade accept [player] - Accept a request"), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You can't trade with yourself."), out.toString());
        // The timeout is never below 5 seconds.
        assertTrue(printed(out, "[Alice] [Crown] Trade request sent to Bob. It expires in 5s."), out.toString());
        assertTrue(printed(out, "[Bob] [Crown] Alice wants to trade with you. Type /trade accept Alice"), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You already sent Bob a trade request."), out.toString());
        // Only the start of the list entry is matched, so the text after the open bracket is left
        // unchecked.
        assertTrue(printed(out, "[Bob] - Alice ("), out.toString());

        out = run("Bob /trade deny Alice", "Bob /trade list");
        assertTrue(printed(out, "[Bob] [Crown] Trade request denied."), out.toString());
        assertTrue(printed(out, "[Bob] [Crown] You have no pending trade requests."), out.toString());

        out = run("Alice /trade Bob", "Bob /trade accept Alice", "view Alice", "view Bob", "Carol /trade Alice",
                "Alice /trade Carol");
        assertTrue(printed(out, "Alice " + MENU) && printed(out, "Bob " + MENU), out.toString());
        assertTrue(printed(out, "[Carol] [Crown] Alice is busy trading with someone else."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You are already trading."), out.toString());

        // Cancelling frees Alice first, so Carol's request then fails on distance rather than on
        // Alice being busy.
        out = run("Alice /trade cancel", "tp Carol 100 64 100", "Carol /trade Alice");
        assertTrue(printed(out, "[Carol] [Crown] You are too far away from that player to trade."), out.toString());

        // Carol is brought back so her request goes through; sleeping 6 seconds passes the
        // 5-second floor, so Alice's accept finds it expired and no menu opens.
        run("tp Carol 0 64 0", "Carol /trade Alice", "sleep 6");
        out = run("Alice /trade accept Carol", "view Alice");
        assertTrue(printed(out, "[Alice] [Crown] That trade request has expired."), out.toString());
        assertTrue(printed(out, "Alice has no open inventory"), out.toString());
    }

    @Test
    void menuStagesItemsSetsMoneyAndCompletesTheTrade() {
        start();
        run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Bob EMERALD 3", "vault Alice deposit 1500");
        openAndStage();
        // Clicks on the other side or on buttons move nothing.
        List<String> out = run("click Alice 5 LEFT", "click Alice 51 LEFT", "click Alice 52 LEFT", "view Bob");
        // Alice's side starts at slot 0 and Bob's at slot 5; Alice's click on 51, Bob's money
        // button, left Bob's amount at $0.00.
        assertTrue(printed(out, "0: DIAMOND x5") && printed(out, "5: EMERALD x3"), out.toString());
        assertTrue(printed(out, "\"Bob: $0.00\""), out.toString());

        // Slot 47 is Alice's amount: LEFT adds $100, SHIFT_LEFT $1,000, RIGHT takes $100 and
        // SHIFT_RIGHT $1,000, so it goes 0 to 100 to 1,100 to 1,000 to 0.
        out = run("click Alice 47 LEFT", "view Bob");
        assertTrue(printed(out, "\"Alice: $100.00\""), out.toString());
        out = run("click Alice 47 SHIFT_LEFT", "view Bob");
        assertTrue(printed(out, "\"Alice: $1,100.00\""), out.toString());
        out = run("click Alice 47 RIGHT", "view Bob");
        assertTrue(printed(out, "\"Alice: $1,000.00\""), out.toString());
        out = run("click Alice 47 SHIFT_RIGHT", "view Bob");
        assertTrue(printed(out, "\"Alice: $0.00\""), out.toString());
        // MIDDLE leaves the offer at Alice's whole $1,500 balance, so the LEFT step to $1,600 is
        // refused and the offer stays at $1,500.
        out = run("click Alice 47 MIDDLE", "click Alice 47 LEFT", "view Bob");
        assertTrue(printed(out, "[Alice] [Crown] You don't have $1,600.00."), out.toString());
        assertTrue(printed(out, "\"Alice: $1,500.00\""), out.toString());

        // A change after a confirmation clears it.
        out = run("click Alice 49", "click Bob 51 SHIFT_RIGHT", "view Bob");
        // Status: Waiting on Alice's entry in Bob's view shows that her confirm at slot 49 was
        // dropped.
        assertTrue(printed(out, "\"Alice\" lore=[Status: Waiting"), out.toString());

        out = run("click Alice 49", "click Bob 49", "inv Alice", "inv Bob", "vault Alice balance", "vault Bob balance",
                "console /economystats player Bob", "Bob /economystats history", "view Bob");
        assertTrue(printed(out, "[Alice] [Crown] Trade with Bob completed. You got $0.00 and 1 item stacks; you gave $1,500.00 and 1."),
                out.toString());
        assertTrue(printed(out, "[Bob] [Crown] Trade with Alice completed. You got $1,500.00"), out.toString());
        assertTrue(printed(out, "0: EMERALD x3") && printed(out, "0: DIAMOND x5"), out.toString());
        assertTrue(printed(out, "balance Alice: 0.0") && printed(out, "balance Bob: 1500.0"), out.toString());
        assertTrue(printed(out, "Trades: 1"), out.toString());
        // From Bob's side 3 emeralds went out and 5 diamonds came in, and the item line counts the
        // 8 that changed hands.
        assertTrue(printed(out, "Items sold: 3 | bought: 5") && printed(out, "Item: - x8"), out.toString());
    }

    @Test
    void everyWayOfEndingCancelsAndGivesItemsBack() throws Exception {
        // Asking for 1 second leaves the 30-second floor in force, which the sleep 31 step relies
        // on.
        start("trading.session-timeout-seconds: 1");
        run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Bob EMERALD 3");

        openAndStage();
        // Slot 46 is the cancel button.
        assertEndedAndReturned(run("click Alice 46"));
        openAndStage();
        assertEndedAndReturned(run("Bob /trade cancel"));
        openAndStage();
        assertEndedAndReturned(run("close Alice"));
        openAndStage();
        // Alice rejoins so that her inventory can be read.
        List<String> out = run("quit Alice", "join Alice");
        assertEndedAndReturned(out);
        openAndStage();
        // Ticks are advanced after the teleport, and after the sleep below, before anything is
        // checked, so the session checks get a chance to run.
        assertEndedAndReturned(run("tp Bob 100 64 100", "tick 20"));
        // Bob is brought back, or the next request would fail on distance.
        run("tp Bob 0 64 0");
        openAndStage();
        // The session timeout is never below 30 seconds.
        assertEndedAndReturned(run("sleep 31", "tick 20"));

        // A three-row menu with the side slots as shipped: those past its size are left out.
        server.stop();
        YamlConfiguration gui = YamlConfiguration.loadConfiguration(dataFile("gui.yml"));
        gui.set("trade.size", 27);
        gui.save(dataFile("gui.yml"));
        start();
        // Under a 27-slot menu the first hotbar slot is raw slot 54 (27 top plus 27 storage); Bob
        // stages nothing, so his emeralds never leave slot 0.
        run("join Alice", "join Bob", "Alice /trade Bob", "Bob /trade accept Alice", "click Alice 54 SHIFT_LEFT");
        assertEndedAndReturned(run("close Alice"));
    }

    @Test
    void aBlockedCompletionNamesTheSideAndMovesNothing() {
        start();
        run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Bob EMERALD 3", "vault Alice deposit 300");
        openAndStage();
        // Alice offers $100, then withdraws all $300, so at confirmation she holds $0 against a
        // $100 offer.
        List<String> out = run("click Alice 47 LEFT", "vault Alice withdraw 300", "click Alice 49", "click Bob 49",
                "view Bob", "vault Bob balance");
        assertTrue(printed(out, "[Bob] [Crown] Alice doesn't have the money they offered."), out.toString());
        assertTrue(printed(out, "\"Alice\" lore=[Status: Waiting") && printed(out, "\"Bob\" lore=[Status: Waiting"),
                out.toString());
        assertTrue(printed(out, "balance Bob: 0.0"), out.toString());

        run("click Alice 47 SHIFT_RIGHT");
        // Bob's emeralds sit in the menu, so his 36 inventory slots are empty; 36 stacks of 64
        // stone fill them and leave no room for the diamonds.
        for (int i = 0; i < 36; i++) {
            run("give Bob STONE 64");
        }
        out = run("click Alice 49", "click Bob 49", "view Alice");
        assertTrue(printed(out, "[Alice] [Crown] Bob's inventory is too full for this trade."), out.toString());
        assertTrue(printed(out, "0: DIAMOND x5") && printed(out, "5: EMERALD x3"), out.toString());
        assertFalse(printed(out, "completed"), out.toString());
    }

    @Test
    void acceptAndDenyPickTheRightRequestAndUseItUp() {
        start();
        // Carol's request is sent after Bob's, so it is the newer of Alice's two.
        run("join Alice", "join Bob", "join Carol", "Bob /trade Alice", "Carol /trade Alice");
        // A named accept takes that sender's request, not the newest.
        List<String> out = run("Alice /trade accept Bob", "view Bob", "Alice /trade cancel", "Alice /trade list");
        assertTrue(printed(out, "Bob views \"Trade: Bob & Alice\""), out.toString());
        assertTrue(printed(out, "[Alice] - Carol (") && !printed(out, "[Alice] - Bob ("), out.toString());

        // A request that fails on distance is used up.
        out = run("tp Carol 100 64 100", "Alice /trade accept", "Alice /trade accept Carol");
        // With only Carol's request left, the unnamed accept takes it and fails on distance; the
        // named accept then finds nothing pending.
        assertTrue(printed(out, "[Alice] [Crown] You are too far away from that player to trade."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You have no pending trade requests."), out.toString());

        // Deny without a name clears every request; a quitting sender's request is dropped.
        out = run("tp Carol 0 64 0", "Bob /trade Alice", "Carol /trade Alice", "Alice /trade deny", "Alice /trade list",
                "Bob /trade Alice", "quit Bob", "Alice /trade accept", "Alice /trade deny Nobody");
        assertTrue(printed(out, "[Alice] [Crown] Trade request denied."), out.toString());
        // No list header after the unnamed deny means both requests were cleared.
        assertFalse(printed(out, "[Alice] Pending trade requests:"), out.toString());
    }
}
