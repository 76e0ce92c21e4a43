package dev.crown.economy.stats;

import java.util.Locale;
import java.util.UUID;

/**
 * One entry of the transaction history. actorUUID may be null; the texts are never null.
 */
public record EconomyTransaction(Kind kind,
                                 UUID actorUUID,
                                 String actorName,
                                 String otherName,
                                 String itemName,
                                 int amount,
                                 double money,
                                 long timestamp) {

    /**
     * key() is the text form used in the GUI config (stats.kinds.&lt;key&gt;,
     * stats.history.icons.&lt;key&gt;): the constant name in lower case, e.g. "shop_bought".
     */
    public enum Kind {
        AUCTION_LISTED,
        AUCTION_BOUGHT,
        AUCTION_SOLD,
        SHOP_BOUGHT,
        SHOP_SOLD,
        SERVER_SHOP_BOUGHT,
        SERVER_SHOP_SOLD,
        TRADE,
        BANK_DEPOSIT,
        BANK_WITHDRAW,
        BANK_INTEREST;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The constant of that name, as stats.yml saves it; null or unknown text gives TRADE.
         */
        public static Kind from(String raw) {
            for (Kind kind : values()) {
                if (kind.name().equals(raw)) {
                    return kind;
                }
            }
            return TRADE;
        }
    }
}
