/*
 * Starts the plugin with defaults and checks that a player command answers and that stopping
 * writes four data files.
 */
package dev.crown.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {

    @Test
    void enablesAndAnswersAPlayerCommand() {
        start();
        List<String> out = run("join Alice", "Alice /bank balance");
        assertTrue(printed(out, "[Alice] [Crown] Account Alice: $0.00"), out.toString());
        // Stopping through the console is what writes these files.
        run("stop");
        for (String file : List.of("balances.yml", "bank.yml", "shops.yml", "stats.yml")) {
            assertTrue(dataFile(file).isFile(), file);
        }
    }
}
