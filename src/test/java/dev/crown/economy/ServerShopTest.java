/*
 * Drives the server shop through console lines as players would: they open the main menu, section
 * menus and the quantity menu, click slots with mouse buttons, and run /servershop and /sell. The
 * tests then read the printed chat and menu lines. Several tests first write their own shop.yml or
 * config.yml keys, so section layout, prices, permissions, tax, multipliers and the enabled switch
 * can each be checked against worked money totals. Each test starts a fresh server through the
 * base class. Later assertions in a test rely on the balances and inventories left by its earlier
 * steps.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ServerShopTest extends ServerTestBase {

    /** Writes shop.yml into the data folder (before the start, or before a reload). */
    private void shopYml(String text) {
        // The parent folders are created first so this can run before the first start, when the
        // plugin folder does not exist yet. An existing file is overwritten, so a reload after
        // this call sees only the new sections.
        try {
            dataFile("shop.yml").getParentFile().mkdirs();
            Files.writeString(dataFile("shop.yml").toPath(), text);
        } catch (IOException exception) {
            // The checked exception is rethrown unchecked so the test methods calling this need no
            // throws clause.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Builds one item entry at the depth sections.<name>.items expects: the id at six spaces and
     * its keys at eight. The extra text must carry its own eight-space indent and trailing
     * newline; item("a", "STICK", "        sell-price: 1\n") gives entry a with material STICK and
     * sell-price 1.
     */
    private static String item(String id, String material, String extra) {
        return "      " + id + ":\n        material: " + material + "\n" + extra;
    }

    @Test
    void mainMenuShowsPermittedSectionsAndButtonsAndOpensAClickedSection() {
        start();
        // With the default shop, slots 10 and 12 hold sections, 49 shows the balance and 53 is the
        // sell-all button. VIP stays hidden until its section permission is granted.
        List<String> out = run("join Alice", "Alice /servershop", "view Alice");
        assertTrue(printed(out, "10: GRASS_BLOCK x1 \"Blocks\""), out.toString());
        assertTrue(printed(out, "12: WHEAT x1 \"Farming\""), out.toString());
        assertFalse(printed(out, "\"VIP\""), out.toString());
        assertTrue(printed(out, "49: SUNFLOWER x1 \"Balance: $0.00\""), out.toString());
        assertTrue(printed(out, "53: HOPPER x1 \"Sell All\""), out.toString());

        // The grant is followed by a fresh /servershop, so the newly built menu is the one viewed.
        out = run("perm Alice crowneconomy.shop.section.vip true", "Alice /servershop", "view Alice");
        assertTrue(printed(out, "13: NETHER_STAR x1 \"VIP\""), out.toString());

        // Slot 11 is not checked in the main menu above; clicking it opens Ores, whose first item,
        // Coal, sits in slot 0.
        out = run("click Alice 11", "view Alice");
        assertTrue(printed(out, "Alice views \"Ores\""), out.toString());
        assertTrue(printed(out, "0: COAL x1 \"Coal\""), out.toString());
    }

    @Test
    void sectionMenuClicksBuyAndSellAndTheQuantityMenuTradesTheChosenUnits() {
        start();
        // The balance starts at 100; the default blocks section has Stone in slot 0 and
        // Cobblestone in slot 1.
        run("join Alice", "vault Alice deposit 100", "Alice /servershop blocks");
        List<String> out = run("click Alice 0 LEFT", "click Alice 1 SHIFT_LEFT", "click Alice 1 SHIFT_LEFT");
        assertTrue(printed(out, "[Alice] [Crown] Bought 1x Stone for $2.00."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Bought 64x Cobblestone for $64.00."), out.toString());
        // LEFT buys one unit and SHIFT_LEFT buys 64. After 100 - 2.00 - 64.00 only 34.00 is left,
        // short of the second 64.00, so that buy is refused.
        assertTrue(printed(out, "[Alice] [Crown] You need $64.00 to buy 64x Cobblestone."), out.toString());

        // Only one Stone was bought, so the second RIGHT finds none. SHIFT_RIGHT sells 64
        // Cobblestone at 0.25 each, and the balance traces as 34.00 + 0.50 + 16.00 = 50.50.
        out = run("click Alice 0 RIGHT", "click Alice 0 RIGHT", "click Alice 1 SHIFT_RIGHT", "vault Alice balance");
        assertTrue(printed(out, "[Alice] [Crown] Sold 1x Stone for $0.50."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You don't have 1x Stone."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Sold 64x Cobblestone for $16.00."), out.toString());
        assertTrue(printed(out, "balance Alice: 50.5"), out.toString());

        // MIDDLE on slot 2 opens the quantity menu for Dirt; the next three clicks set the amount
        // that slot 38 then offers, here 48.
        out = run("click Alice 2 MIDDLE", "click Alice 13", "click Alice 14", "click Alice 29", "view Alice");
        assertTrue(printed(out, "Alice views \"Dirt\""), out.toString());
        assertTrue(printed(out, "38: EMERALD x1 \"Buy 48\""), out.toString());
        // Buying 48 at 1.00 each and selling them back at 0.10 each leaves the inventory empty, so
        // both trades moved exactly the chosen units.
        out = run("click Alice 38", "click Alice 42", "inv Alice");
        assertTrue(printed(out, "[Alice] [Crown] Bought 48x Dirt for $48.00."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Sold 48x Dirt for $4.80."), out.toString());
        assertTrue(printed(out, "(empty)"), out.toString());

        // Thirty-six stacks fill every storage slot of a player inventory. The balance (50.50 -
        // 48.00 + 4.80 = 7.30) still covers one Dirt, so the refusal below comes from lack of
        // room, not money.
        for (int i = 0; i < 36; i++) {
            run("give Alice STONE 64");
        }
        out = run("Alice /servershop blocks", "click Alice 2 LEFT");
        assertTrue(printed(out, "[Alice] [Crown] Your inventory doesn't have room for that."), out.toString());
    }

    @Test
    void sellCommandsAndButtonsPayWithTaxAndMultiplierButKeepRenamedItems() {
        // Every sale in this test loses 10 % to tax: 10 Wheat at 1.00 pays 9.00.
        start("server-shop.sell-tax-percent: 10");
        // The first /sell runs with an empty main hand and is refused before any wheat is held.
        List<String> out = run("join Alice", "Alice /sell", "hold Alice WHEAT 10", "Alice /sell");
        assertTrue(printed(out, "[Alice] [Crown] Hold the item you want to sell in your main hand."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Sold 10x Wheat for $9.00."), out.toString());

        // The misspelt section is rejected by both /sell all and /servershop sellall. The farming
        // sale takes only the 5 Wheat (4.50) and leaves the diamonds. A whole-inventory sale then
        // takes the diamonds for 108.00, which is 2 x 60.00 less 10 %, and the other
        // whole-inventory sale finds nothing.
        out = run("give Alice WHEAT 5", "give Alice DIAMOND 2", "Alice /sell all farmng", "Alice /servershop sellall farmng",
                "Alice /servershop sellall vip", "Alice /sell all farming", "inv Alice", "Alice /sell inventory", "Alice /sell all");
        assertTrue(out.stream().filter(line -> line.contains("There is no shop section farmng.")).count() == 2, out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You don't have permission to do that."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Sold 5 items for $4.50."), out.toString());
        assertTrue(printed(out, "DIAMOND x2"), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Sold 2 items for $108.00."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You have nothing the shop buys."), out.toString());

        // 10 coal at 2.00, times 1.5, minus 10 %.
        out = run("perm Alice crowneconomy.shop.multiplier.1_5 true", "give Alice COAL 10", "give Alice WHEAT 1",
                "Alice /servershop sellall ores", "inv Alice");
        assertTrue(printed(out, "[Alice] [Crown] Sold 10 items for $27.00."), out.toString());
        // The ores sale leaves the Wheat in place because it only sells items from the ores
        // section.
        assertTrue(printed(out, "WHEAT x1"), out.toString());

        // Slot 50 in the farming menu sells that section's holdings: 1 Wheat x 1.5 less 10 % =
        // 1.35. Slot 53 in the main menu sells the rest: 4 Coal x 2.00 x 1.5 less 10 % = 10.80.
        out = run("give Alice COAL 4", "Alice /servershop farming", "click Alice 50",
                "Alice /servershop", "click Alice 53", "inv Alice");
        assertTrue(printed(out, "[Alice] [Crown] Sold 1 items for $1.35."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Sold 4 items for $10.80."), out.toString());
        assertTrue(printed(out, "(empty)"), out.toString());

        run("close Alice", "give Alice WHEAT 3");
        // The inventory was empty, so the given Wheat lands in slot 0, where it is renamed and
        // written back.
        PlayerInventory inventory = server.getPlayerExact("Alice").getInventory();
        ItemStack wheat = inventory.getItem(0);
        ItemMeta meta = wheat.getItemMeta();
        meta.setDisplayName("Lucky wheat");
        wheat.setItemMeta(meta);
        inventory.setItem(0, wheat);
        // With a display name set, the stack no longer counts as a shop item for either /sell all
        // or /sell, so all three stay in slot 0.
        out = run("Alice /sell all", "Alice /sell", "inv Alice");
        assertTrue(printed(out, "[Alice] [Crown] You have nothing the shop buys."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] The shop doesn't buy"), out.toString());
        assertTrue(printed(out, "0: WHEAT x3"), out.toString());
    }

    @Test
    void servershopCommandOpensSectionsHelpsReloadsAndHonoursDisabled() {
        start();
        // Covers a section opened by name, an unknown name, a section the player lacks permission
        // for, and the help text.
        List<String> out = run("join Alice", "Alice /servershop ores", "view Alice",
                "Alice /servershop nope", "Alice /servershop vip", "Alice /servershop help");
        assertTrue(printed(out, "Alice views \"Ores\""), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] There is no shop section nope."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You don't have permission to do that."), out.toString());
        assertTrue(printed(out, "[Alice] /servershop sellall [section] - Sell everything the shop buys"), out.toString());

        // Replaces the default shop with two sections holding three items. The reload count and
        // the now-unknown ores section show that the old sections are gone.
        shopYml("sections:\n  tools:\n    items:\n" + item("a", "STICK", "        sell-price: 1\n")
                + item("b", "FLINT", "        buy-price: 1\n") + "  food:\n    items:\n"
                + item("c", "BREAD", "        buy-price: 1\n"));
        out = run("console /servershop reload", "Alice /servershop ores");
        assertTrue(printed(out, "[console] [Crown] Server shop reloaded: 2 sections, 3 items."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] There is no shop section ores."), out.toString());

        // The flag is set in config.yml directly because restart passes no config lines, so
        // writeConfig leaves this edited file as it is.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        config.set("server-shop.enabled", false);
        try {
            config.save(dataFile("config.yml"));
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        restart(Set.of("Vault"));
        // Players must join again after the restart. Both commands answer with the disabled
        // message, and no menu is opened.
        out = run("join Alice", "Alice /servershop", "Alice /sell all", "view Alice");
        assertTrue(out.stream().filter(line -> line.contains("The server shop is disabled.")).count() == 2, out.toString());
        assertFalse(printed(out, "views"), out.toString());
    }

    @Test
    void sectionsPageTheirItemsUnlessAnItemHasItsOwnSlot() {
        // Fifty items with buy-price i + 1 and materials cycling through ten, so item i has
        // material materials[i % 10].
        StringBuilder yml = new StringBuilder("sections:\n  big:\n    items:\n");
        String[] materials = {"STONE", "DIRT", "SAND", "GLASS", "COAL", "FLINT", "STICK", "BREAD", "APPLE", "BONE"};
        for (int i = 0; i < 50; i++) {
            yml.append(item("i" + i, materials[i % 10], "        buy-price: " + (i + 1) + "\n"));
        }
        yml.append("  fixed:\n    items:\n").append(item("a", "STONE", "        buy-price: 1\n        slot: 20\n"))
                .append(item("b", "DIRT", "        buy-price: 2\n"));
        shopYml(yml.toString());
        start();
        List<String> out = run("join Alice", "Alice /servershop big", "view Alice");
        // A page holds 45 items in slots 0 to 44: item 44 is COAL (44 % 10 = 4) at 45.00, and the
        // first page shows only a Next arrow.
        assertTrue(printed(out, "44: COAL x1 \"Coal\" lore=[Amount: 1 | Buy: $45.00"), out.toString());
        assertTrue(printed(out, "51: ARROW x1 \"Next Page\""), out.toString());
        assertFalse(printed(out, "Previous Page"), out.toString());

        // Page two holds items 45 to 49; slot 4 is item 49, BONE at 50.00, bought after the
        // deposit.
        out = run("click Alice 51", "view Alice", "vault Alice deposit 1000", "click Alice 4 LEFT");
        assertTrue(printed(out, "4: BONE x1 \"Bone\" lore=[Amount: 1 | Buy: $50.00"), out.toString());
        assertTrue(printed(out, "47: ARROW x1 \"Previous Page\" lore=[Page 2 of 2]"), out.toString());
        assertFalse(printed(out, "Next Page"), out.toString());
        assertTrue(printed(out, "Bought 1x Bone for $50.00."), out.toString());

        // The Previous arrow in slot 47 returns to page one, where slot 0 is item 0 at 1.00.
        out = run("click Alice 47", "view Alice");
        assertTrue(printed(out, "0: STONE x1 \"Stone\" lore=[Amount: 1 | Buy: $1.00"), out.toString());

        // Item a takes its configured slot 20, while item b, which has no slot, appears nowhere in
        // the output.
        out = run("Alice /servershop fixed", "view Alice", "click Alice 20 LEFT");
        assertTrue(printed(out, "20: STONE x1"), out.toString());
        assertFalse(printed(out, "DIRT"), out.toString());
        assertTrue(printed(out, "Bought 1x Stone for $1.00."), out.toString());
    }

    @Test
    void unitsOfSeveralItemsItemPermissionsAndRefusals() {
        // Cobblestone trades in units of 16, the diamond needs test.gem, raw iron can only be sold
        // to the shop and glass can only be bought.
        shopYml("sections:\n  main:\n    items:\n"
                + item("cobble", "COBBLESTONE", "        amount: 16\n        buy-price: 4\n        sell-price: 2\n")
                + item("gem", "DIAMOND", "        buy-price: 10\n        sell-price: 10\n        permission: test.gem\n")
                + item("ore", "RAW_IRON", "        sell-price: 3\n")
                + item("glass", "GLASS", "        buy-price: 3\n"));
        // Turning allow-sell-all off removes the HOPPER button and makes /sell all refuse.
        start("server-shop.allow-sell-all: false");
        // With the diamond hidden, the later items move up, so slot 1 is Raw Iron and slot 2 is
        // Glass. SHIFT_LEFT buys four units: 64 items for 4 x 4.00.
        List<String> out = run("join Alice", "vault Alice deposit 100", "Alice /servershop main", "view Alice",
                "click Alice 0 SHIFT_LEFT", "click Alice 1 LEFT", "click Alice 2 RIGHT");
        assertTrue(printed(out, "0: COBBLESTONE x16 \"Cobblestone\" lore=[Amount: 16 | Buy: $4.00 | Sell: $2.00"), out.toString());
        assertFalse(printed(out, "DIAMOND"), out.toString());
        assertFalse(printed(out, "HOPPER"), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Bought 64x Cobblestone for $16.00."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] Raw Iron is not for sale."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] The shop doesn't buy Glass."), out.toString());

        // 40 held with 16 per unit: two units go, 8 stay.
        out = run("close Alice", "hold Alice COBBLESTONE 40", "Alice /sell", "inv Alice", "Alice /sell",
                "hold Alice DIAMOND 3", "Alice /sell", "Alice /sell all", "console /sell");
        assertTrue(printed(out, "[Alice] [Crown] Sold 32x Cobblestone for $4.00."), out.toString());
        assertTrue(printed(out, "0: COBBLESTONE x8"), out.toString());
        // The 8 left are fewer than one 16-item unit, so the second /sell is refused.
        assertTrue(printed(out, "[Alice] [Crown] You don't have 16x Cobblestone."), out.toString());
        // Without test.gem the held diamond is refused as if the shop did not buy it at all.
        assertTrue(printed(out, "[Alice] [Crown] The shop doesn't buy Diamond."), out.toString());
        assertTrue(printed(out, "[Alice] [Crown] You don't have permission to do that."), out.toString());
        assertTrue(printed(out, "[console] [Crown] Only players can use this command."), out.toString());

        // The balance traces as 100 - 16 + 4 + 30 = 118.
        out = run("perm Alice test.gem true", "Alice /sell", "vault Alice balance");
        assertTrue(printed(out, "[Alice] [Crown] Sold 3x Diamond for $30.00."), out.toString());
        assertTrue(printed(out, "balance Alice: 118.0"), out.toString());
    }
}
