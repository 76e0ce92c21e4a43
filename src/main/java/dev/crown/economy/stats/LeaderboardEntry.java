/*
 * Holds one leaderboard row: a player's uuid, name and score.
 */
package dev.crown.economy.stats;

import java.util.UUID;

public record LeaderboardEntry(UUID uuid,
                               String name,
                               double value) {
}
