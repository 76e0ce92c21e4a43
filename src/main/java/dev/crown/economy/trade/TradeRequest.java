/*
 * Holds one pending trade invitation with an absolute expiry time in epoch milliseconds;
 * getSecondsLeft rounds down and never goes below zero.
 */
package dev.crown.economy.trade;

import java.util.UUID;

public record TradeRequest(UUID senderUUID, String senderName, UUID targetUUID, long expiresAt) {

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public long getSecondsLeft() {
        return Math.max(0L, (expiresAt - System.currentTimeMillis()) / 1000L);
    }
}
