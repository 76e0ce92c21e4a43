/*
 * Fixed set of auction transaction kinds, carrying no data or behaviour.
 */
package dev.crown.economy.auction;

public enum TransactionType {
    LISTED,
    PURCHASED,
    SOLD,
    CANCELLED,
    EXPIRED
}
