package dev.crown.economy.bank;

import java.util.Locale;

/**
 * The order of the constants is the sort order of accounts: the personal account comes first.
 */
public enum BankAccountType {
    PERSONAL,
    SHARED;

    /**
     * Case-insensitive and trimmed. Null, blank or unknown text gives PERSONAL.
     */
    public static BankAccountType from(String raw) {
        if (raw == null || raw.isBlank()) {
            return PERSONAL;
        }
        try {
            return valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PERSONAL;
        }
    }
}
