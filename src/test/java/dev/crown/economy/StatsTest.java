/*
 * Checks economy statistics: bank, server shop, player shop and trade events are counted per
 * player and server-wide. They are logged in a paged, filterable history and ranked on
 * leaderboards. They are also reported through /economystats and /baltop and through
 * PlaceholderAPI placeholders. Most tests start Vault, PlaceholderAPI and LuckPerms together; some
 * restart with fewer hooks to reach the fallback paths or to show that data survives a stop.
 * Expected money values are traced from earlier actions in the same test, so changing one step
 * changes the numbers after it.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

import dev.crown.economy.utils.GuiDecorator;

class StatsTest extends ServerTestBase {

    /**
     * The hooks most tests start together, so placeholders and LuckPerms meta are both available.
     */
    private static final Set<String> ALL = Set.of("Vault", "PlaceholderAPI", "LuckPerms");

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name, the form the placeholder test expects for
     * the joined players. Auction sellers written to disk can therefore refer to players who join
     * later.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Lines of the output that show a filled menu slot. */
    private static List<String> slots(List<String> out) {
        // Filled slots print with the console prefix followed by three spaces, so this keeps them
        // and drops chat and summary lines.
        return out.stream().filter(line -> line.startsWith("[console]   ")).toList();
    }

    private void writeAuctions(String yaml) throws IOException {
        // dataFile("") is the plugin folder; it is created here because auctions are written
        // before the first start.
        dataFile("").mkdirs();
        Files.writeString(dataFile("auctions.yml").toPath(), yaml);
    }

    @Test
    void everyMoneyEventIsCountedAndLogged() {
        start(ALL);
        // Makes one of each money event: a bank deposit, withdrawal and interest, a server shop
        // buy and sell, Alice's diamond shop that Bob both buys from and sells to, and a trade.
        // Two ticks then pass before the history is read.
        run("join Alice", "join Bob", "op Alice", "vault Alice deposit 1000", "vault Bob deposit 500",
                "Alice /bank deposit 200", "Alice /bank withdraw 50", "Alice /bank interest",
                "Alice /servershop", "click Alice 10", "click Alice 0 LEFT", "click Alice 0 RIGHT", "close Alice",
                "Alice /shop create Farm", "hold Alice DIAMOND 10", "Alice /shop add 5 2",
                "Bob /shop", "click Bob 0", "click Bob 0 LEFT", "click Bob 0 RIGHT", "close Bob",
                "Alice /trade Bob", "Bob /trade accept Alice", "click Alice 47 LEFT", "click Alice 49", "click Bob 49",
                "tick 2");
        List<String> history = run("Alice /economystats history", "view Alice");
        for (String kind : List.of("Bank Deposit", "Bank Withdrawal", "Bank Interest", "Server Shop Purchase",
                "Server Shop Sale", "Shop Purchase", "Shop Sale", "Trade")) {
            assertTrue(slots(history).stream().anyMatch(line -> line.contains("\"" + kind + "\"")), kind + " " + history);
        }
        // Eight kinds and eight entries mean each event is logged exactly once.
        assertTrue(printed(history, "Entries: 8"), history.toString());
        // Alice earns 1.50 interest (1% of 150), 0.50 for stone and 5 from her shop; she spends 2 on stone,
        // 2 buying Bob's diamonds into her shop and 100 in the trade.
        List<String> alice = run("console /economystats player Alice");
        assertTrue(printed(alice, "Money earned: $7.00"), alice.toString());
        assertTrue(printed(alice, "Money spent: $104.00"), alice.toString());
        assertTrue(printed(alice, "Trades: 1"), alice.toString());
        assertTrue(printed(alice, "Bank interest earned: $1.50"), alice.toString());
        List<String> bob = run("console /economystats player Bob");
        // Bob's 102.00 equals what Alice is counted as paying him: 2.00 for diamonds plus 100.00
        // in the trade. His 10 items each way are the diamonds traded with her shop.
        assertTrue(printed(bob, "Money earned: $102.00"), bob.toString());
        assertTrue(printed(bob, "Items sold: 10 | bought: 10"), bob.toString());
        // Selling to a player shop counts as a shop sale, as selling to the server shop does.
        List<String> board = run("console /economystats top shop-sales");
        assertTrue(printed(board, "#1 Alice - 2") && printed(board, "#2 Bob - 1"), board.toString());
    }

    @Test
    void statsMenuOpensBoardAndHistory() {
        start(ALL);
        // Alice sells 4 Wheat for 4.00, since no tax is set. Bob's deposit reaches the history but
        // the server transaction count stays at 1.
        run("join Alice", "join Bob", "give Alice WHEAT 4", "Alice /sell all", "vault Bob deposit 100",
                "Bob /bank deposit 10");
        List<String> menu = run("Alice /economystats", "view Alice");
        assertTrue(printed(menu, "\"Server Stats\" lore=[Players: 2 | Transactions: 1"), menu.toString());
        assertTrue(printed(menu, "\"Alice\" lore=[Earned: $4.00"), menu.toString());

        // Slot 15 opens the board on Money Earned. Slot 49 cycles the category, and nobody has
        // spent money yet.
        List<String> board = run("click Alice 15", "view Alice");
        assertTrue(printed(board, "10: PLAYER_HEAD x1 \"#1 Alice\" lore=[Money Earned: $4.00]"), board.toString());
        board = run("click Alice 49", "view Alice");
        assertTrue(printed(board, "\"Category: Money Spent\" lore=[Click to show: Items Sold]"), board.toString());
        assertTrue(printed(board, "\"No entries yet\""), board.toString());
        // Bob's sale happens while the board is open. After the clicks on 49 and 53, the Items
        // Sold view ranks Alice's 4 above Bob's 2.
        run("give Bob WHEAT 2", "Bob /sell all", "click Alice 49");
        board = run("click Alice 53", "view Alice");
        assertTrue(printed(board, "\"#1 Alice\" lore=[Items Sold: 4]"), board.toString());
        assertTrue(printed(board, "\"#2 Bob\" lore=[Items Sold: 2]"), board.toString());

        // After slots 45 and 22 the history lists all three entries. Slot 49 then filters to
        // Alice's own entries, leaving only her sale.
        run("click Alice 45");
        List<String> history = run("click Alice 22", "view Alice");
        assertTrue(printed(history, "\"Filter: Everyone\" lore=[Entries: 3"), history.toString());
        history = run("click Alice 49", "view Alice");
        assertTrue(printed(history, "\"Filter: Only mine\" lore=[Entries: 1"), history.toString());
        assertFalse(printed(history, "Bank Deposit"), history.toString());

        // From the console the command prints text instead of opening a menu.
        List<String> console = run("console /economystats");
        assertTrue(printed(console, "[console] Players tracked: 2"), console.toString());
    }

    @Test
    void commandsForConsoleAndPlayers() {
        start(ALL);
        // The stop command writes the data before the restart, so everything checked below is read
        // back from disk.
        run("join Alice", "join Bob", "vault Alice deposit 300", "give Bob WHEAT 5", "Bob /sell all", "stop");
        restart(ALL);
        // Alice has never traded: she is on the wallet board because she joined.
        run("join Alice");
        List<String> out = run("console /baltop");
        assertTrue(printed(out, "[console] #1 Alice - $300.00"), out.toString());
        // Bob's 5 Wheat at 1.00 give 5 items sold and 5.00 earned, and his sale is still in the
        // history after the restart.
        out = run("console /economystats top items-sold");
        assertTrue(printed(out, "Top players - items-sold:"), out.toString());
        assertTrue(printed(out, "[console] #1 Bob - 5"), out.toString());
        out = run("Alice /economystats top trades", "view Alice");
        assertTrue(printed(out, "\"Category: Trades\""), out.toString());
        out = run("console /economystats player Bob", "console /economystats player Nobody");
        assertTrue(printed(out, "Money earned: $5.00"), out.toString());
        assertTrue(printed(out, "No stats found for Nobody."), out.toString());
        out = run("Alice /economystats history", "view Alice");
        assertTrue(printed(out, "\"Server Shop Sale\" lore=[Player: Bob"), out.toString());
        // Money moved stays at 0.00 because no trades were made. Tab completion lists the
        // subcommands, then the board categories.
        out = run("console /economystats server", "console /economystats help");
        assertTrue(printed(out, "Transactions: 1 | trades: 0 | money moved: $0.00"), out.toString());
        assertTrue(printed(out, "/economystats top [category]"), out.toString());
        out = run("tab Alice /economystats ", "tab Alice /economystats top ");
        assertTrue(printed(out, "completions: help, top, player, history, server"), out.toString());
        assertTrue(printed(out, "bank-balance, wallet-balance"), out.toString());
    }

    @Test
    void disabledStatsAnswerEveryCommandWithTheMessage() {
        // Only Vault runs, and stats are switched off.
        start(Set.of("Vault"), "economy-stats.enabled: false");
        // Both stats commands answer with the disabled message. The sale still goes through but
        // adds nothing to the history.
        List<String> out = run("join Alice", "Alice /economystats help", "console /baltop", "give Alice WHEAT 3",
                "Alice /sell all");
        assertEquals(2, out.stream().filter(line -> line.contains("Economy stats are disabled.")).count(), out.toString());
        assertTrue(plugin().getStatsManager().getHistory().isEmpty());
    }

    @Test
    void placeholdersResolve() throws IOException {
        // One auction listing for Alice with no expiry, written before the start so it is loaded.
        writeAuctions("listings:\n  a1:\n    seller: " + uuid("Alice") + "\n");
        start(ALL);
        // The balance traces as 100 - 40 + 3 = 63. The bank holds 40 and no interest has been paid
        // yet.
        run("join Alice", "join Bob", "vault Alice deposit 100", "Alice /bank deposit 40", "give Alice WHEAT 3",
                "Alice /sell all", "Alice /shop create Farm");
        // Ranks 2 and 3 are empty and give --- and zero values. The money-earned key with a hyphen
        // resolves just as the underscore form does.
        String[][] expected = {
                {"balance", "$63.00"}, {"balance_raw", "63.0"}, {"bank_account", "Alice"}, {"bank_balance", "$40.00"},
                {"bank_interest", "$0.00"}, {"shops", "1"}, {"sell_multiplier", "1.0"}, {"listings", "1"},
                {"stats_earned", "$3.00"}, {"stats_earned_raw", "3.0"}, {"stats_spent", "$0.00"},
                {"stats_spent_raw", "0.0"}, {"stats_trades", "0"}, {"stats_transactions", "1"}, {"stats_sold", "3"},
                {"stats_bought", "0"}, {"stats_listings", "0"},
                {"provider", "CrownEconomy"}, {"currency", "$"}, {"server_listings", "1"}, {"server_shops", "1"},
                {"server_sections", "4"}, {"server_bank_total", "$40.00"}, {"server_bank_total_raw", "40.0"},
                {"server_accounts", "1"}, {"server_transactions", "1"}, {"server_trades", "0"},
                {"server_money_moved", "$0.00"},
                {"top_money_earned_1_name", "Alice"}, {"top_money-earned_1_value", "$3.00"},
                {"top_items_sold_1_formatted", "3"}, {"top_money_earned_1_raw", "3.0"},
                {"top_money_earned_1_uuid", uuid("Alice").toString()}, {"leaderboard_items_sold_1_name", "Alice"},
                {"top_money_earned_2_name", "---"}, {"top_money_earned_2_value", "$0.00"},
                {"top_trades_3_value", "0"}, {"top_trades_3_raw", "0"}};
        // All placeholders go into one papi line, and the expected values are joined in the same
        // order with single spaces.
        StringBuilder line = new StringBuilder("papi Alice");
        StringBuilder want = new StringBuilder("[console] papi Alice:");
        for (String[] pair : expected) {
            line.append(" %crowneconomy_").append(pair[0]).append('%');
            want.append(' ').append(pair[1]);
        }
        List<String> out = run(line.toString());
        assertTrue(printed(out, want.toString()), out + "\n" + want);
        // An empty rank's uuid is left as the literal placeholder text. The shop item count comes
        // from the default shop.yml.
        out = run("papi Alice %crowneconomy_top_trades_3_uuid% %crowneconomy_server_shop_items%");
        assertTrue(printed(out, "papi Alice: %crowneconomy_top_trades_3_uuid% 27"), out.toString());
    }

    @Test
    void luckPermsMetaWinsOverPermissionSuffixes() {
        start(ALL);
        // Alice has both a 2.5 suffix permission and 1.5 meta: 10 Wheat x 1.00 x 1.5 = 15.00 shows
        // that meta wins. Bob's meta is not a number, so his suffix limit of 3 applies and his
        // fourth shop is refused.
        List<String> out = run("join Alice", "perm Alice crowneconomy.shop.multiplier.2_5",
                "meta Alice crowneconomy.sell-multiplier 1.5", "give Alice WHEAT 10", "Alice /sell all",
                "join Bob", "perm Bob crowneconomy.shop.limit.3", "meta Bob crowneconomy.shop-limit many",
                "Bob /shop create A", "Bob /shop create B", "Bob /shop create C", "Bob /shop create D");
        assertTrue(printed(out, "[Alice] [Crown] Sold 10 items for $15.00."), out.toString());
        // Meta that is not a number falls through to the permission suffix.
        assertTrue(printed(out, "Invalid integer in LuckPerms meta crowneconomy.shop-limit for Bob"), out.toString());
        assertTrue(printed(out, "[Bob] [Crown] You can own at most 3 shops."), out.toString());

        // Without LuckPerms only permission suffixes remain: Carol's 2.5 gives 10 x 2.5 = 25.00.
        restart(Set.of("Vault"));
        out = run("join Carol", "perm Carol crowneconomy.shop.multiplier.2_5", "give Carol WHEAT 10", "Carol /sell all",
                "join Dave", "give Dave WHEAT 10", "Dave /sell all", "Dave /shop create A", "Dave /shop create B",
                "Dave /shop create C");
        assertTrue(printed(out, "[Carol] [Crown] Sold 10 items for $25.00."), out.toString());
        // Neither meta nor suffix: config defaults (multiplier 1.0, 2 shops).
        assertTrue(printed(out, "[Dave] [Crown] Sold 10 items for $10.00."), out.toString());
        assertTrue(printed(out, "[Dave] [Crown] You can own at most 2 shops."), out.toString());
    }

    @Test
    void activeAuctionListingsAreCounted() throws IOException {
        long now = System.currentTimeMillis();
        // a1 and b1 expire an hour from now, a2 expired an hour ago, a3 has no expiry and bad
        // names no UUID.
        writeAuctions("listings:\n"
                + "  a1: {seller: " + uuid("Alice") + ", expires-at: " + (now + 3_600_000) + "}\n"
                + "  a2: {seller: " + uuid("Alice") + ", expires-at: " + (now - 3_600_000) + "}\n"
                + "  a3: {seller: " + uuid("Alice") + "}\n"
                + "  b1: {seller: " + uuid("Bob") + ", expires-at: " + (now + 3_600_000) + "}\n"
                + "  bad: {seller: nobody}\n");
        start(ALL);
        List<String> out = run("console /economystats server", "join Alice", "Alice /economystats", "view Alice",
                "papi Alice %crowneconomy_listings% %crowneconomy_server_listings%");
        // Alice has three entries but counts 2, and the server counts 3 of five. The expired a2
        // and the bad seller drop out, while a3, with no expiry, counts.
        assertTrue(printed(out, "Player shops: 0 | auction listings: 3"), out.toString());
        assertTrue(printed(out, "Auction listings: 3 |"), out.toString());
        assertTrue(printed(out, "papi Alice: 2 3"), out.toString());
    }

    @Test
    void guiDecoratorFillsAndPlacesTheBackButton() {
        start(ALL);
        run("join Alice");
        Player alice = Bukkit.getPlayerExact("Alice");
        // A 27-slot inventory has its bottom row at slots 18 to 26, so the diamond at 20 sits in
        // that row.
        Inventory inventory = Bukkit.createInventory(null, 27, "Test");
        inventory.setItem(20, new org.bukkit.inventory.ItemStack(Material.DIAMOND));
        // The back arrow goes to slot 18, and panes fill the rest of the bottom row except the
        // diamond's slot. Slots 0 to 17 get no panes.
        GuiDecorator.apply(plugin(), inventory, alice, Map.of());
        assertEquals(Material.ARROW, inventory.getItem(18).getType());
        assertEquals(Material.DIAMOND, inventory.getItem(20).getType());
        List<Integer> filled = new ArrayList<>();
        for (int slot = 0; slot < 27; slot++) {
            if (inventory.getItem(slot) != null && inventory.getItem(slot).getType() == Material.GRAY_STAINED_GLASS_PANE) {
                filled.add(slot);
            }
        }
        assertEquals(List.of(19, 21, 22, 23, 24, 25, 26), filled);
        assertTrue(GuiDecorator.isBackSlot(plugin(), inventory, 18));
    }

    @Test
    void historyTrimsToTheLimit() {
        start(Set.of("Vault"), "economy-stats.max-history: 3");
        // Four entries (two deposits, a withdrawal and a sale) meet a limit of 3, so the oldest
        // deposit of 10 is dropped and the rest show newest first. Entries without an item show -
        // x0.
        run("join Alice", "vault Alice deposit 100", "Alice /bank deposit 10", "Alice /bank deposit 20",
                "Alice /bank withdraw 5", "give Alice WHEAT 2", "Alice /sell all");
        List<String> out = slots(run("Alice /economystats history", "view Alice"));
        assertTrue(out.get(0).contains("0: HOPPER x1 \"Server Shop Sale\""), out.toString());
        assertTrue(out.get(1).contains("1: RED_DYE x1 \"Bank Withdrawal\""), out.toString());
        assertTrue(out.get(2).contains("2: LIME_DYE x1 \"Bank Deposit\" lore=[Player: Alice | With: Alice | Item: - x0 | Money: $20.00"), out.toString());
        assertTrue(printed(out, "Entries: 3 |"), out.toString());
    }

    @Test
    void historyPagesAndFiltersByActorOrOtherParty() {
        start(Set.of("Vault"));
        // Bob's shop holds one Stone. Alice sells her stone one at a time, 45 times, through
        // Blocks in the server shop, then buys from Bob's shop, making 46 entries in all.
        List<String> lines = new ArrayList<>(List.of("join Alice", "join Bob", "vault Bob deposit 100",
                "Bob /shop create Farm", "hold Bob STONE 1", "Bob /shop add 1 0", "give Alice STONE 64",
                "Alice /servershop", "click Alice 10"));
        for (int i = 0; i < 45; i++) lines.add("click Alice 0 RIGHT");
        lines.addAll(List.of("close Alice", "vault Alice deposit 10", "Alice /shop", "click Alice 0", "click Alice 0 LEFT",
                "close Alice"));
        run(lines.toArray(String[]::new));
        List<String> out = run("Alice /economystats history", "view Alice");
        // With 45 entries to a page, page 2 holds one: the oldest sale. Page 1 holds the purchase
        // and 44 sales.
        assertTrue(printed(out, "51: ARROW x1 \"Next Page\" lore=[Page 1 of 2]"), out.toString());
        out = run("click Alice 51", "view Alice");
        assertTrue(printed(out, "47: ARROW x1 \"Previous Page\" lore=[Page 2 of 2]"), out.toString());
        assertEquals(1, slots(out).stream().filter(line -> line.contains("Server Shop Sale")).count(), out.toString());
        // Bob is the other party of Alice's purchase: "only mine" shows it to him.
        out = run("Bob /economystats history", "click Bob 49", "view Bob");
        assertTrue(printed(out, "0: CHEST x1 \"Shop Purchase\" lore=[Player: Alice | With: Bob"), out.toString());
        assertTrue(printed(out, "\"Filter: Only mine\" lore=[Entries: 1"), out.toString());
    }
}
