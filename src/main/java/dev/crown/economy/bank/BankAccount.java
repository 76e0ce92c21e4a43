/*
 * Holds one bank account's state: an owner, a type, a balance floored at zero, accumulated
 * interest, and the players granted access. The owner is kept out of the member map, so hasAccess
 * combines an owner check with a member lookup. Setters for the account name and owner name skip
 * null or blank values.
 */
package dev.crown.economy.bank;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class BankAccount {

    private final UUID id;
    private String name;
    private final UUID ownerUUID;
    private String ownerName;
    private final BankAccountType type;
    /**
     * Never negative, because every write goes through setBalance, which clamps results below zero
     * to 0.
     */
    private double balance;
    private double interestEarned;
    private long lastInterestAt;
    private final long createdAt;
    /**
     * Insertion-ordered map from member UUID to display name; the owner is never added here.
     */
    private final Map<UUID, String> members;

    public BankAccount(UUID ownerUUID, String ownerName, String name, BankAccountType type) {
        this(UUID.randomUUID(), ownerUUID, ownerName, name, type, System.currentTimeMillis());
    }

    /**
     * Fills defaults for null inputs: a fresh random id, "Unknown" for the owner name, the owner
     * name as the account name, and PERSONAL as the type.
     */
    public BankAccount(UUID id,
                       UUID ownerUUID,
                       String ownerName,
                       String name,
                       BankAccountType type,
                       long createdAt) {
        this.members = new LinkedHashMap<>();
        this.id = id == null ? UUID.randomUUID() : id;
        this.ownerUUID = ownerUUID;
        this.ownerName = ownerName == null ? "Unknown" : ownerName;
        // Runs after ownerName is defaulted, so a null owner name plus a blank account name gives
        // an account called Unknown.
        this.name = name == null || name.isBlank() ? this.ownerName : name;
        this.type = type == null ? BankAccountType.PERSONAL : type;
        this.createdAt = createdAt;
        this.lastInterestAt = createdAt;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name != null && !name.isBlank()) {
            this.name = name;
        }
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        if (ownerName != null && !ownerName.isBlank()) {
            this.ownerName = ownerName;
        }
    }

    public BankAccountType getType() {
        return type;
    }

    public boolean isShared() {
        return type == BankAccountType.SHARED;
    }

    public double getBalance() {
        return balance;
    }

    /**
     * Example: a balance of 50 after subtract(80) becomes 0, not -30; the shortfall is dropped.
     */
    public void setBalance(double balance) {
        this.balance = Math.max(0.0, balance);
    }

    public void add(double amount) {
        setBalance(this.balance + amount);
    }

    public void subtract(double amount) {
        setBalance(this.balance - amount);
    }

    public double getInterestEarned() {
        return interestEarned;
    }

    public void setInterestEarned(double interestEarned) {
        this.interestEarned = Math.max(0.0, interestEarned);
    }

    /**
     * A negative amount leaves interestEarned unchanged but is still passed to add, which lowers
     * the balance.
     */
    public void addInterest(double amount) {
        this.interestEarned += Math.max(0.0, amount);
        add(amount);
    }

    public long getLastInterestAt() {
        return lastInterestAt;
    }

    public void setLastInterestAt(long lastInterestAt) {
        this.lastInterestAt = lastInterestAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns a new map on each call, so changes to it do not reach the account.
     */
    public Map<UUID, String> getMembers() {
        return new LinkedHashMap<>(members);
    }

    public int getMemberCount() {
        return members.size();
    }

    /**
     * Null UUIDs and the owner's UUID are ignored; re-adding an existing member replaces the
     * stored name.
     */
    public void addMember(UUID memberUUID, String memberName) {
        if (memberUUID == null || memberUUID.equals(ownerUUID)) {
            return;
        }
        members.put(memberUUID, memberName == null ? "Unknown" : memberName);
    }

    public boolean removeMember(UUID memberUUID) {
        return members.remove(memberUUID) != null;
    }

    public boolean isOwner(UUID uuid) {
        return ownerUUID.equals(uuid);
    }

    public boolean isMember(UUID uuid) {
        return members.containsKey(uuid);
    }

    public boolean hasAccess(UUID uuid) {
        return isOwner(uuid) || isMember(uuid);
    }
}
