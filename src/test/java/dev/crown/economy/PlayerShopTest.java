/*
 * Exercises player shops through scripted sessions: creating, limiting, toggling and deleting
 * shops, listing items and setting prices through chat prompts, moving stock by hand and through a
 * linked container, buying and selling in the shop browser with tax, and keeping all of it across
 * a restart. Steps within a test depend on the stock, money and containers left by earlier steps,
 * and clicks name menu slots whose effect the expected output shows. Assertions match fragments of
 * printed lines, sometimes counting how many lines match.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PlayerShopTest extends ServerTestBase {

    /**
     * Chat prefix before the plugin's messages, used to tie a message to the player line it was
     * sent to.
     */
    private static final String P = "[Crown] ";

    @Test
    void createListToggleDeleteHelpAndTab() {
        // Each shop costs 100; LuckPerms is loaded so the meta step below can set a shop limit.
        start(Set.of("Vault", "LuckPerms"), "player-shops.creation-cost: 100");
        List<String> out = run("join Alice", "Alice /shop create Alice Goods");
        // With an empty wallet creation is refused.
        assertTrue(printed(out, "[Alice] " + P + "Creating a shop costs $100.00."), out.toString());
        // From 350, Alice Goods and Second cost 100 each, the duplicate name matches whatever the
        // case, and Third hits the default limit, so 150 remains and no refusal was charged.
        out = run("vault Alice deposit 350", "Alice /shop create Alice Goods", "Alice /shop create alice goods",
                "Alice /shop create Second", "Alice /shop create Third", "vault Alice balance");
        assertTrue(printed(out, "[Alice] " + P + "Created the shop Alice Goods."), out.toString());
        assertTrue(printed(out, "You already have a shop named alice goods."), out.toString());
        // shop-limits gives 2 by default; two shops cost 200 of the 350.
        assertTrue(printed(out, "[Alice] " + P + "You can own at most 2 shops."), out.toString());
        assertTrue(printed(out, "balance Alice: 150.0"), out.toString());
        // The limit.3 permission lets Third through; the shop-limit meta of 1 then takes
        // precedence over it and refuses Fourth.
        out = run("perm Alice crowneconomy.shop.limit.3", "Alice /shop create Third",
                "meta Alice crowneconomy.shop-limit 1", "Alice /shop create Fourth");
        assertTrue(printed(out, "[Alice] " + P + "Created the shop Third."), out.toString());
        assertTrue(printed(out, "You can own at most 1 shops."), out.toString());

        out = run("Alice /shop mine", "view Alice");
        assertTrue(printed(out, "CHEST x1 \"Alice Goods\""), out.toString());
        // Finds the menu line for the shop Second and clicks its slot, the number before the colon
        // once any [console] prefix is stripped.
        String second = out.stream().filter(line -> line.contains("CHEST x1 \"Second\"")).findFirst().orElseThrow();
        out = run("click Alice " + second.trim().split(":")[0].replace("[console]", "").trim(), "view Alice", "close Alice");
        assertTrue(printed(out, "views \"Manage: Second\""), out.toString());

        // Toggle without a name is refused while Alice owns several shops; tab completion after
        // toggle offers all her shop names.
        out = run("Alice /shop toggle", "Alice /shop toggle second", "tab Alice /shop t", "tab Alice /shop toggle ",
                "Alice /shop help");
        assertTrue(printed(out, "You own several shops; add the shop's name"), out.toString());
        assertTrue(printed(out, "The shop Second is now closed."), out.toString());
        assertTrue(printed(out, "completions: toggle"), out.toString());
        assertTrue(out.stream().anyMatch(line -> line.contains("completions: ") && line.contains("Alice Goods")
                && line.contains("Second") && line.contains("Third")), out.toString());
        assertTrue(printed(out, "/shop add <buy> [sell] [shop] - Add the item in your hand"), out.toString());

        // Adding moves the 5 held diamonds into Third, leaving the inventory empty, and deleting
        // Third hands them back at slot 0.
        out = run("hold Alice DIAMOND 5", "Alice /shop add 10 5 Third", "inv Alice", "Alice /shop delete Third",
                "inv Alice");
        assertTrue(printed(out, "(empty)"), out.toString());
        assertTrue(printed(out, "Deleted the shop Third."), out.toString());
        assertTrue(printed(out, "0: DIAMOND x5"), out.toString());
    }

    @Test
    void addStockAndManageItems() {
        // A shop may list at most two items.
        start("player-shops.max-items-per-shop: 2");
        run("join Alice", "Alice /shop create Goods");
        // Bedrock is refused, abc and 0 0 are bad prices, diamonds are added, a second diamond
        // listing is refused, iron with only a buy price fills the second place, and gold finds
        // the shop full.
        List<String> out = run("hold Alice BEDROCK 1", "Alice /shop add 10 5", "hold Alice DIAMOND 5",
                "Alice /shop add abc", "Alice /shop add 0 0", "Alice /shop add 10 5", "hold Alice DIAMOND 3",
                "Alice /shop add 10 5", "hold Alice IRON_INGOT 3", "Alice /shop add 1", "hold Alice GOLD_INGOT 3",
                "Alice /shop add 1");
        assertTrue(printed(out, "That item can't be sold in shops."), out.toString());
        assertTrue(out.stream().filter(l -> l.contains("Please enter a valid price.")).count() == 2, out.toString());
        assertTrue(printed(out, "Added Diamond (buy $10.00, sell $5.00)."), out.toString());
        assertTrue(printed(out, "The shop already has Diamond."), out.toString());
        assertTrue(printed(out, "A shop can hold at most 2 items."), out.toString());

        // In the manage menu a left click sets the buy price and a right click the sell price,
        // each read from the next chat line.
        out = run("Alice /shop manage", "click Alice 0 LEFT", "tick", "chat Alice 12", "tick",
                "click Alice 0 RIGHT", "tick", "chat Alice 7", "tick", "view Alice");
        assertTrue(printed(out, "Buy price of Diamond set to $12.00."), out.toString());
        assertTrue(printed(out, "Buy price: $12.00 | Sell price: $7.00 | Stock: 5"), out.toString());

        // Shift-left moves the 4 diamonds from the inventory into stock, 5 + 4 = 9.
        out = run("give Alice DIAMOND 4", "click Alice 0 SHIFT_LEFT", "click Alice 0 MIDDLE", "view Alice");
        assertTrue(printed(out, "Added 4 of Diamond to the stock."), out.toString());
        assertTrue(printed(out, "Stock: 9 | Auto restock: Disabled"), out.toString());
        // Of the 3 iron in stock only 2 fit beside the held 62; the third stays listed.
        out = run("click Alice 0 SHIFT_RIGHT", "give Alice DIRT 2176", "hold Alice IRON_INGOT 62",
                "click Alice 1 DROP", "view Alice");
        // Shift-right took all 9 diamonds out; 2,176 dirt fills 34 slots, so with the diamonds and
        // the 62 held iron every inventory slot is used before the iron listing is dropped.
        assertTrue(printed(out, "Took 9 of Diamond out of the stock."), out.toString());
        assertTrue(printed(out, "Your inventory is full.") && printed(out, "Stock: 1 |"), out.toString());
        // Holding a single iron leaves room for the last stocked one, so the listing is removed
        // and the hand ends with 2.
        out = run("hold Alice IRON_INGOT 1", "click Alice 1 DROP", "inv Alice", "view Alice");
        assertTrue(printed(out, "Removed Iron Ingot from the shop."), out.toString());
        assertTrue(printed(out, "DIAMOND x9") && printed(out, "IRON_INGOT x2"), out.toString());
        assertFalse(printed(out, "\"Iron Ingot\" lore"), out.toString());

        // Slot 48 lists the held item through two chat prompts, buy price then sell price, with
        // ten turned down as a price; the iron's removal left room for gold under the two-item
        // limit.
        out = run("hold Alice GOLD_INGOT 3", "click Alice 48", "tick", "chat Alice ten", "tick", "chat Alice 2",
                "tick", "tick", "click Alice 48", "tick", "chat Alice 4", "tick", "hold Alice GOLD_INGOT 2",
                "chat Alice 2", "tick", "tick", "view Alice");
        assertTrue(printed(out, "Please enter a valid price."), out.toString());
        assertTrue(printed(out, "Added Gold Ingot (buy $4.00, sell $2.00)."), out.toString());
        // Only 2 of the 3 were still held when the second price came: the stock counts those 2.
        assertTrue(printed(out, "1: GOLD_INGOT x3 \"Gold Ingot\"") && printed(out, "Sell price: $2.00 | Stock: 2 |"),
                out.toString());
    }

    @Test
    void linkedChestRestocksOpensAndIsProtected() {
        // Auto-restock runs every 5 seconds, 100 ticks.
        start("player-shops.restock-interval-seconds: 5");
        run("join Alice", "join Bob", "Alice /shop create Goods", "hold Alice DIAMOND 2", "Alice /shop add 10 5",
                "Bob /shop create Bobs", "place 1 64 1 STONE", "place 2 64 2 CHEST");
        // Only chests, trapped chests and barrels can be linked, and a linked container can't be
        // linked to a second shop.
        List<String> out = run("look Alice 1 64 1", "Alice /shop link", "look Alice 2 64 2", "Alice /shop link",
                "look Bob 2 64 2", "Bob /shop link");
        assertTrue(printed(out, "Look at a chest, trapped chest or barrel first."), out.toString());
        assertTrue(printed(out, "Linked world 2, 64, 2 to the shop Goods."), out.toString());
        assertTrue(printed(out, "[Bob] " + P + "That container already belongs to a shop."), out.toString());

        // Only listed items move: restock takes the 10 diamonds and leaves the dirt, slot 50 of
        // the manage menu moves 3 more, and 100 ticks pull in the last 4, so no diamond stays in
        // the chest.
        out = run("put 2 64 2 DIAMOND 10", "put 2 64 2 DIRT 4", "Alice /shop restock", "put 2 64 2 DIAMOND 3",
                "Alice /shop manage", "click Alice 50", "close Alice", "put 2 64 2 DIAMOND 4", "tick 100",
                "container 2 64 2");
        assertTrue(printed(out, "Moved 10 items into Goods."), out.toString());
        assertTrue(printed(out, "Moved 3 items into Goods."), out.toString());
        assertFalse(printed(out, ": DIAMOND x"), out.toString());

        // The chest opens the shop for Bob, with stock 2 + 10 + 3 + 4 = 19, the manage menu for
        // the owner, and the plain chest for the owner while sneaking.
        out = run("interact Bob 2 64 2", "view Bob", "close Bob", "interact Alice 2 64 2", "view Alice",
                "close Alice", "sneak Alice on", "interact Alice 2 64 2", "view Alice", "close Alice");
        assertTrue(printed(out, "Bob views \"Goods\"") && printed(out, "Stock: 19"), out.toString());
        assertTrue(printed(out, "Alice views \"Manage: Goods\""), out.toString());
        assertTrue(printed(out, "Alice views \"Chest\""), out.toString());

        // Bob can't break it, two explosions leave it standing with its contents, and the owner's
        // break unlinks it.
        out = run("break Bob 2 64 2", "explode 2 64 3 3", "explode 2 64 3 3 block", "container 2 64 2",
                "break Alice 2 64 2", "Alice /shop manage", "view Alice");
        assertTrue(printed(out, "This container belongs to the shop Goods of Alice."), out.toString());
        assertTrue(printed(out, "CHEST at 2 64 2 holds:"), out.toString());
        assertTrue(printed(out, "The container of Goods was unlinked."), out.toString());
        assertTrue(printed(out, "Linked: None"), out.toString());
    }

    @Test
    void buyAndSellThroughTheBrowser() {
        // 10% tax on sales to buyers: a 10 purchase pays the owner 9.
        start("player-shops.tax-rate: 10");
        run("join Alice", "join Bob", "Alice /shop create Empty", "Alice /shop create Goods",
                "hold Alice DIAMOND 2", "Alice /shop add 10 5 Goods");
        // The browser leaves out the shop with no items, and Bob, with no money yet, can't buy.
        List<String> out = run("Bob /shop", "view Bob", "click Bob 0", "view Bob", "click Bob 0 LEFT");
        assertTrue(printed(out, "0: DIAMOND x1 \"Goods\""), out.toString());
        assertFalse(printed(out, "\"Empty\""), out.toString());
        assertTrue(printed(out, "Bob views \"Goods\""), out.toString());
        assertTrue(printed(out, "You need $10.00 to buy that."), out.toString());

        // The bundle is the 2 diamonds held when listed: one buy takes both for 10, the second
        // finds none, and selling 2 back costs Alice 5, leaving 9 - 5 = 4.
        out = run("vault Bob deposit 500", "click Bob 0 LEFT", "click Bob 0 LEFT", "click Bob 0 RIGHT",
                "vault Alice balance");
        assertTrue(printed(out, "[Alice] " + P + "Bob bought 2x Diamond from Goods; you got $9.00."), out.toString());
        assertTrue(printed(out, "[Bob] " + P + "Bought 2x Diamond for $10.00 from Goods."), out.toString());
        assertTrue(printed(out, "Diamond is out of stock."), out.toString());
        assertTrue(printed(out, "Sold 2x Diamond for $5.00 to Goods."), out.toString());
        assertTrue(printed(out, "balance Alice: 4.0"), out.toString());

        // Selling 16 is 8 bundles × 5 = 40, more than Alice's 4, so it is refused until she gets
        // 100 more; she can't buy from her own shop, and revenue counts only the 9 from Bob's
        // purchase.
        out = run("give Bob DIAMOND 16", "click Bob 0 SHIFT_RIGHT", "vault Alice deposit 100",
                "click Bob 0 SHIFT_RIGHT", "close Bob", "Alice /shop", "click Alice 0", "click Alice 0 LEFT",
                "close Alice", "Alice /shop manage Goods", "view Alice");
        assertTrue(printed(out, "Alice can't afford to buy that right now."), out.toString());
        assertTrue(printed(out, "Sold 16x Diamond for $40.00 to Goods."), out.toString());
        assertTrue(printed(out, "You can't trade with your own shop."), out.toString());
        assertTrue(printed(out, "Revenue: $9.00"), out.toString());

        // Closing the shop while Bob browses stops his next buy.
        out = run("Bob /shop", "click Bob 0", "Alice /shop toggle Goods", "click Bob 0 LEFT");
        assertTrue(printed(out, "The shop Goods of Alice is closed."), out.toString());
    }

    @Test
    void fullShopWithPartlyFilledChestKeepsEveryItemOnce() {
        // Diamond stock may reach 20, and 2 + 18 fills it; 1,664 dirt fills chest slots 0 to 25
        // beside 63 diamonds, leaving room for one.
        start("player-shops.max-stock-per-item: 20");
        run("join Alice", "join Bob", "Alice /shop create Goods", "hold Alice DIAMOND 2", "Alice /shop add 10 5",
                "give Alice DIAMOND 18", "Alice /shop manage", "click Alice 0 SHIFT_LEFT", "close Alice",
                "place 2 64 2 CHEST", "look Alice 2 64 2", "Alice /shop link",
                "put 2 64 2 DIRT 1664", "put 2 64 2 DIAMOND 63", "vault Alice deposit 100", "give Bob DIAMOND 2");
        // One diamond fits in the chest, the other would go over the stock cap of 20.
        List<String> out = run("interact Bob 2 64 2", "click Bob 0 RIGHT", "close Bob", "inv Bob",
                "container 2 64 2", "vault Alice balance");
        assertTrue(printed(out, "Goods has no room for more Diamond."), out.toString());
        assertTrue(printed(out, "0: DIAMOND x2"), out.toString());
        assertTrue(printed(out, "26: DIAMOND x63"), out.toString());
        assertTrue(printed(out, "balance Alice: 100.0"), out.toString());

        // With room under the cap the same sale splits between chest and stock.
        out = run("Alice /shop manage", "click Alice 0 SHIFT_RIGHT", "close Alice", "interact Bob 2 64 2",
                "click Bob 0 RIGHT", "container 2 64 2", "close Bob", "Alice /shop manage", "view Alice");
        // With all 20 taken out, 1 diamond tops the chest slot up to 64 and the other goes to
        // stock.
        assertTrue(printed(out, "Sold 2x Diamond for $5.00 to Goods."), out.toString());
        assertTrue(printed(out, "26: DIAMOND x64"), out.toString());
        assertTrue(printed(out, "Stock: 1 |"), out.toString());

        // Deleting the shop fills the chest's free room and hands only the rest to the owner.
        out = run("close Alice", "Alice /shop restock", "Alice /shop delete", "container 2 64 2", "inv Alice");
        // Restock moves 19 from the chest, filling stock back to the cap of 20; deleting returns
        // 19 to the chest and gives the last one to Alice, who already held 20.
        assertTrue(printed(out, "Moved 19 items into Goods."), out.toString());
        assertTrue(printed(out, "26: DIAMOND x64") && printed(out, "0: DIAMOND x21"), out.toString());
    }

    @Test
    void shopStockAndLinkedChestSurviveARestart() {
        start();
        // The shop is closed and linked before the restart, so both the closed flag and the link
        // must come back.
        run("join Alice", "Alice /shop create Goods", "hold Alice DIAMOND 3", "Alice /shop add 10 5",
                "place 2 64 2 CHEST", "look Alice 2 64 2", "Alice /shop link", "Alice /shop toggle");
        restart(Set.of("Vault"));
        // The chest is placed again at the same spot, and interacting reaches Goods, first closed,
        // then open with stock 3, and breaking it is still refused.
        List<String> out = run("join Alice", "join Bob", "place 2 64 2 CHEST", "interact Bob 2 64 2",
                "Alice /shop toggle", "interact Bob 2 64 2", "view Bob", "break Bob 2 64 2");
        assertTrue(printed(out, "The shop Goods of Alice is closed."), out.toString());
        assertTrue(printed(out, "Bob views \"Goods\"") && printed(out, "Stock: 3 |"), out.toString());
        assertTrue(printed(out, "This container belongs to the shop Goods of Alice."), out.toString());
    }
}
