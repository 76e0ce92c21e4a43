/*
 * Keeps every bank account in memory, persists them to bank.yml, and runs two repeating scheduler
 * tasks. One task pays interest each configured interval; the other writes a snapshot whenever a
 * change has marked the state dirty. load must run before saves do anything, since storage is
 * created there; load also starts the tasks. Player-facing operations check config and access,
 * move money through the plugin's economy, change the account, then mark state dirty. Selected
 * accounts and pending invites live only in memory and are never written to the file.
 */
package dev.crown.economy.bank;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.YamlStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class BankManager {

    private final CrownEconomy plugin;
    /**
     * All accounts, personal and shared, keyed by account id; the only map written to disk.
     */
    private final Map<UUID, BankAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Player UUID to that player's personal account id, rebuilt from account types on load.
     */
    private final Map<UUID, UUID> personalAccounts = new ConcurrentHashMap<>();
    /**
     * Player UUID to the account they last chose; not persisted, and may still point at an account
     * they can no longer use.
     */
    private final Map<UUID, UUID> selectedAccounts = new ConcurrentHashMap<>();
    /**
     * Invited player UUID to a map of account id to the account name at invite time; kept only in
     * memory.
     */
    private final Map<UUID, Map<UUID, String>> invites = new ConcurrentHashMap<>();

    private YamlStorage storage;
    private BukkitTask interestTask;
    private BukkitTask saveTask;
    /**
     * Set by any change and cleared just before a snapshot is taken; the periodic save task reads
     * it to decide whether to write.
     */
    private volatile boolean dirty;
    /**
     * Epoch milliseconds of the next expected interest run, set when tasks start and after each
     * run.
     */
    private long nextInterestAt;

    public BankManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears and refills the account maps from bank.yml, then restarts the timers; selections and
     * invites are left as they were.
     */
    public void load() {
        accounts.clear();
        personalAccounts.clear();

        storage = new YamlStorage(plugin, new File(plugin.getDataFolder(), "bank.yml"));
        YamlConfiguration cfg = storage.load();
        ConfigurationSection root = cfg.getConfigurationSection("accounts");

        if (root != null) {
            for (String key : root.getKeys(false)) {
                try {
                    // Each account loads on its own, so one malformed entry is logged and skipped
                    // without stopping the rest.
                    loadAccount(cfg, key);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Failed to load bank account " + key + ": " + ex.getMessage());
                }
            }
        }

        startTasks();
    }

    /**
     * Saves first so in-memory changes are not lost when load clears the maps.
     */
    public void reload() {
        saveAll();
        cancelTasks();
        load();
    }

    /**
     * Tasks are cancelled before the final save so no timer can fire during or after it.
     */
    public void shutdown() {
        cancelTasks();
        saveAll();
    }

    /**
     * Does nothing until load has created storage.
     */
    public void saveAll() {
        if (storage == null) return;
        // Cleared before the snapshot is built, so any change marked afterwards sets it again and
        // triggers a later save.
        dirty = false;
        storage.saveNow(buildSnapshot());
    }

    public void saveAsync() {
        if (storage == null) return;
        dirty = false;
        storage.saveAsync(buildSnapshot());
    }

    /**
     * These settings are read from config on every call, so config changes take effect without
     * restarting the tasks.
     */
    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("bank.enabled", true);
    }

    public boolean isSharedEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("bank.shared-accounts.enabled", true);
    }

    /**
     * 0, the default, means no cap; callers enforce the cap only when it is above zero.
     */
    public double getMaxBalance() {
        return Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("bank.max-balance", 0.0));
    }

    public double getInterestRate() {
        return Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("bank.interest.rate", 1.0));
    }

    /**
     * At least one minute, whatever the config holds.
     */
    public int getInterestIntervalMinutes() {
        return Math.max(1, plugin.getConfigManager().getConfig().getInt("bank.interest.interval-minutes", 60));
    }

    public boolean isInterestEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("bank.interest.enabled", true);
    }

    public double getTransactionFeePercent() {
        return Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("bank.transaction-fee-percent", 0.0));
    }

    /**
     * An empty or missing list falls back to 100, 1000 and 10000.
     */
    public List<Double> getDepositAmounts() {
        List<Double> values = plugin.getConfigManager().getConfig().getDoubleList("bank.deposit-amounts");
        return values.isEmpty() ? List.of(100.0, 1000.0, 10000.0) : values;
    }

    public List<Double> getWithdrawAmounts() {
        List<Double> values = plugin.getConfigManager().getConfig().getDoubleList("bank.withdraw-amounts");
        return values.isEmpty() ? List.of(100.0, 1000.0, 10000.0) : values;
    }

    public BankAccount getAccount(UUID id) {
        return id == null ? null : accounts.get(id);
    }

    /**
     * Creates the personal account on first use at the configured starting balance and registers
     * it in both maps; on later calls it refreshes the stored owner name from the player.
     */
    public BankAccount getPersonalAccount(Player player) {
        UUID accountId = personalAccounts.get(player.getUniqueId());
        BankAccount account = accountId == null ? null : accounts.get(accountId);
        if (account != null) {
            account.setOwnerName(player.getName());
            return account;
        }

        account = new BankAccount(
                player.getUniqueId(),
                player.getName(),
                player.getName(),
                BankAccountType.PERSONAL
        );
        account.setBalance(plugin.getConfigManager().getConfig().getDouble("bank.starting-balance", 0.0));
        accounts.put(account.getId(), account);
        personalAccounts.put(player.getUniqueId(), account.getId());
        markDirty();
        return account;
    }

    /**
     * Always includes the player's personal account, creating it if needed, plus every shared
     * account they own or belong to.
     */
    public List<BankAccount> getAccessibleAccounts(Player player) {
        List<BankAccount> result = new ArrayList<>();
        result.add(getPersonalAccount(player));

        for (BankAccount account : accounts.values()) {
            if (account.isShared() && account.hasAccess(player.getUniqueId())) {
                result.add(account);
            }
        }

        // Sorted by BankAccountType declaration order first, then by name ignoring case.
        result.sort(Comparator.comparing(BankAccount::getType).thenComparing(BankAccount::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Falls back to the personal account when no selection exists, the selected account was
     * deleted, or the player lost access.
     */
    public BankAccount getSelectedAccount(Player player) {
        UUID selectedId = selectedAccounts.get(player.getUniqueId());
        BankAccount selected = selectedId == null ? null : accounts.get(selectedId);
        if (selected != null && selected.hasAccess(player.getUniqueId())) {
            return selected;
        }
        return getPersonalAccount(player);
    }

    public void selectAccount(Player player, BankAccount account) {
        if (account == null || !account.hasAccess(player.getUniqueId())) {
            return;
        }
        selectedAccounts.put(player.getUniqueId(), account.getId());
    }

    /**
     * Case-insensitive match over the sorted accessible list, so the first match in that order
     * wins; returns null when nothing matches.
     */
    public BankAccount findAccountByName(Player player, String name) {
        for (BankAccount account : getAccessibleAccounts(player)) {
            if (account.getName().equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Includes the owner's personal account as well as shared ones.
     */
    public List<BankAccount> getAccountsOwnedBy(UUID ownerUUID) {
        List<BankAccount> result = new ArrayList<>();
        for (BankAccount account : accounts.values()) {
            if (account.isOwner(ownerUUID)) {
                result.add(account);
            }
        }
        return result;
    }

    public double getTotalDeposits() {
        double total = 0.0;
        for (BankAccount account : accounts.values()) {
            total += account.getBalance();
        }
        return total;
    }

    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * Checks run in a fixed order, so the first failing condition decides the result; money moves
     * only after all of them pass.
     */
    public TransferResult deposit(Player player, BankAccount account, double amount) {
        if (!isEnabled()) return TransferResult.DISABLED;
        if (account == null || !account.hasAccess(player.getUniqueId())) return TransferResult.NO_ACCESS;
        // NaN fails every comparison, so it needs its own check.
        if (amount <= 0.0 || Double.isNaN(amount)) return TransferResult.INVALID_AMOUNT;
        if (!plugin.getEconomy().isEnabled()) return TransferResult.ECONOMY_UNAVAILABLE;
        if (!plugin.getEconomy().has(player, amount)) return TransferResult.NOT_ENOUGH_MONEY;

        // The fee comes out of the deposited amount: depositing 1000 at a 2% fee charges the
        // player 1000 and credits 980.
        double fee = amount * (getTransactionFeePercent() / 100.0);
        double creditedAmount = Math.max(0.0, amount - fee);
        double maxBalance = getMaxBalance();
        // Checked against the credited amount before any money is taken, so a rejected deposit
        // costs the player nothing.
        if (maxBalance > 0.0 && (account.getBalance() + creditedAmount) > maxBalance) {
            return TransferResult.MAX_BALANCE;
        }

        // A failed withdrawal from the player leaves the account untouched.
        if (!plugin.getEconomy().withdraw(player, amount)) {
            return TransferResult.NOT_ENOUGH_MONEY;
        }

        account.add(creditedAmount);
        markDirty();
        plugin.getStatsManager().recordBankDeposit(player, account, creditedAmount);
        return TransferResult.SUCCESS;
    }

    /**
     * Mirrors deposit, except the account must hold the full requested amount and the fee is taken
     * from what the player receives.
     */
    public TransferResult withdraw(Player player, BankAccount account, double amount) {
        if (!isEnabled()) return TransferResult.DISABLED;
        if (account == null || !account.hasAccess(player.getUniqueId())) return TransferResult.NO_ACCESS;
        if (amount <= 0.0 || Double.isNaN(amount)) return TransferResult.INVALID_AMOUNT;
        if (!plugin.getEconomy().isEnabled()) return TransferResult.ECONOMY_UNAVAILABLE;
        // Compared against the gross amount: withdrawing 500 at a 2% fee needs 500 in the account,
        // removes 500 and pays out 490.
        if (account.getBalance() < amount) return TransferResult.NOT_ENOUGH_BANK_FUNDS;

        double fee = amount * (getTransactionFeePercent() / 100.0);
        double payout = Math.max(0.0, amount - fee);

        // The player is paid before the account is debited, so a failed payment leaves the balance
        // unchanged.
        if (!plugin.getEconomy().deposit(player, payout)) {
            return TransferResult.ECONOMY_UNAVAILABLE;
        }

        account.subtract(amount);
        markDirty();
        plugin.getStatsManager().recordBankWithdraw(player, account, payout);
        return TransferResult.SUCCESS;
    }

    /**
     * Checks run in order: feature flags, the per-owner limit, a name clash, then the creation
     * cost.
     */
    public AccountResult createSharedAccount(Player player, String name) {
        if (!isEnabled()) return AccountResult.DISABLED;
        if (!isSharedEnabled()) return AccountResult.DISABLED;

        // A limit of 0 disables the cap; only shared accounts the player owns count towards it.
        int limit = Math.max(0, plugin.getConfigManager().getConfig().getInt("bank.shared-accounts.limit", 2));
        long ownedCount = accounts.values().stream()
                .filter(account -> account.isShared() && account.isOwner(player.getUniqueId()))
                .count();
        if (limit > 0 && ownedCount >= limit) {
            return AccountResult.LIMIT_REACHED;
        }

        // Names clash only with accounts this player can access, including their personal one. A
        // null or blank name passes this check, and the constructor then names the account after
        // the owner.
        if (findAccountByName(player, name) != null) {
            return AccountResult.NAME_TAKEN;
        }

        double cost = Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("bank.shared-accounts.creation-cost", 0.0));
        if (cost > 0.0) {
            if (!plugin.getEconomy().isEnabled() || !plugin.getEconomy().has(player, cost)) {
                return AccountResult.NOT_ENOUGH_MONEY;
            }
            plugin.getEconomy().withdraw(player, cost);
        }

        BankAccount account = new BankAccount(player.getUniqueId(), player.getName(), name, BankAccountType.SHARED);
        accounts.put(account.getId(), account);
        // The new account becomes the creator's selected account.
        selectedAccounts.put(player.getUniqueId(), account.getId());
        markDirty();
        return AccountResult.SUCCESS;
    }

    /**
     * Records a pending invite only; the target gains access once acceptInvite succeeds.
     */
    public AccountResult invite(Player owner, BankAccount account, Player target) {
        if (account == null || !account.isShared()) return AccountResult.NOT_FOUND;
        if (!account.isOwner(owner.getUniqueId())) return AccountResult.NOT_OWNER;
        // Covers the owner too, since hasAccess includes the owner check.
        if (account.hasAccess(target.getUniqueId())) return AccountResult.ALREADY_MEMBER;

        // Members are counted without the owner, and the limit is at least 1.
        int max = Math.max(1, plugin.getConfigManager().getConfig().getInt("bank.shared-accounts.max-members", 8));
        if (account.getMemberCount() >= max) return AccountResult.MEMBER_LIMIT;

        // A repeat invite to the same account replaces the stored name instead of adding a second
        // entry.
        invites.computeIfAbsent(target.getUniqueId(), uuid -> new ConcurrentHashMap<>())
                .put(account.getId(), account.getName());
        return AccountResult.SUCCESS;
    }

    /**
     * Matches the invite by the account name stored when it was sent, not by the account's current
     * name.
     */
    public AccountResult acceptInvite(Player player, String accountName) {
        Map<UUID, String> pending = invites.get(player.getUniqueId());
        if (pending == null || pending.isEmpty()) {
            return AccountResult.NOT_FOUND;
        }

        UUID accountId = null;
        for (Map.Entry<UUID, String> entry : pending.entrySet()) {
            // A null or blank name accepts the first pending invite in the map's iteration order,
            // which ConcurrentHashMap does not define.
            if (accountName == null || accountName.isBlank() || entry.getValue().equalsIgnoreCase(accountName)) {
                accountId = entry.getKey();
                break;
            }
        }

        if (accountId == null) return AccountResult.NOT_FOUND;

        BankAccount account = accounts.get(accountId);
        // The invite is consumed before the account is checked, so an invite to a deleted account
        // is dropped and reports NOT_FOUND.
        pending.remove(accountId);
        if (account == null) return AccountResult.NOT_FOUND;

        // Rechecked because members may have joined since the invite was sent; if this fails, the
        // invite has already been removed.
        int max = Math.max(1, plugin.getConfigManager().getConfig().getInt("bank.shared-accounts.max-members", 8));
        if (account.getMemberCount() >= max) return AccountResult.MEMBER_LIMIT;

        account.addMember(player.getUniqueId(), player.getName());
        markDirty();
        return AccountResult.SUCCESS;
    }

    /**
     * Returns an immutable copy, or an empty map when the player has no invites.
     */
    public Map<UUID, String> getInvites(UUID playerUUID) {
        Map<UUID, String> invite = invites.get(playerUUID);
        return invite == null ? Map.of() : Map.copyOf(invite);
    }

    public AccountResult kick(Player owner, BankAccount account, UUID memberUUID) {
        if (account == null || !account.isShared()) return AccountResult.NOT_FOUND;
        if (!account.isOwner(owner.getUniqueId())) return AccountResult.NOT_OWNER;
        // The owner is never in the member map, so trying to kick the owner gives NOT_MEMBER. The
        // kicked player's selection is not cleared here; getSelectedAccount falls back once their
        // access is gone.
        if (!account.removeMember(memberUUID)) return AccountResult.NOT_MEMBER;
        markDirty();
        return AccountResult.SUCCESS;
    }

    public AccountResult leave(Player player, BankAccount account) {
        if (account == null || !account.isShared()) return AccountResult.NOT_FOUND;
        // The owner cannot leave their own account and gets NOT_OWNER back.
        if (account.isOwner(player.getUniqueId())) return AccountResult.NOT_OWNER;
        if (!account.removeMember(player.getUniqueId())) return AccountResult.NOT_MEMBER;
        // Clears the player's selection whether or not it pointed at this account.
        selectedAccounts.remove(player.getUniqueId());
        markDirty();
        return AccountResult.SUCCESS;
    }

    /**
     * Works only on shared accounts and only for their owner; personal accounts cannot be deleted
     * this way.
     */
    public boolean deleteAccount(Player owner, BankAccount account) {
        if (account == null || !account.isShared() || !account.isOwner(owner.getUniqueId())) {
            return false;
        }

        // Remaining funds go to the owner; members' selections fall back once the account is gone.
        // When the funds can't be paid out, the account stays.
        if (account.getBalance() > 0.0
                && (!plugin.getEconomy().isEnabled() || !plugin.getEconomy().deposit(owner, account.getBalance()))) {
            return false;
        }

        // Reached only when the balance was zero or the payout succeeded.
        accounts.remove(account.getId());
        selectedAccounts.remove(owner.getUniqueId());
        markDirty();
        return true;
    }

    /**
     * Pays interest to every account, personal or shared, that passes the filters below, and
     * returns the sum paid in this run.
     */
    public double payInterest() {
        if (!isEnabled() || !isInterestEnabled()) {
            return 0.0;
        }

        double rate = getInterestRate();
        double minimumBalance = Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("bank.interest.min-balance", 0.0));
        double maxPayout = Math.max(0.0, plugin.getConfigManager().getConfig().getDouble("bank.interest.max-payout", 0.0));
        boolean requireOnline = plugin.getConfigManager().getConfig().getBoolean("bank.interest.require-online", false);
        double maxBalance = getMaxBalance();

        double total = 0.0;
        for (BankAccount account : accounts.values()) {
            if (account.getBalance() < minimumBalance) {
                continue;
            }

            // The rate is already floored at 0, so only a zero rate reaches here, and a zero rate
            // skips every account.
            if (rate <= 0.0) {
                continue;
            }

            // Only the owner's presence counts; online members do not qualify the account.
            if (requireOnline && Bukkit.getPlayer(account.getOwnerUUID()) == null) {
                continue;
            }

            // Example: a balance of 10000 at rate 1.0 gives 100; with max-payout 50 it becomes 50;
            // with max-balance 10030 it drops to 30, leaving the balance exactly at the cap.
            double payout = account.getBalance() * (rate / 100.0);
            if (maxPayout > 0.0) {
                payout = Math.min(payout, maxPayout);
            }
            if (maxBalance > 0.0) {
                payout = Math.min(payout, Math.max(0.0, maxBalance - account.getBalance()));
            }

            // An account already at or above the cap gets 0 and is skipped, so its lastInterestAt
            // is not touched.
            if (payout <= 0.0) {
                continue;
            }

            account.addInterest(payout);
            account.setLastInterestAt(System.currentTimeMillis());
            total += payout;

            Player owner = Bukkit.getPlayer(account.getOwnerUUID());
            if (owner != null && owner.isOnline()) {
                owner.sendMessage(plugin.getConfigManager().getMessage("bank.interest-paid", Map.of(
                        "{amount}", plugin.getConfigManager().formatPrice(payout),
                        "{account}", account.getName(),
                        "{balance}", plugin.getConfigManager().formatPrice(account.getBalance())
                )));
            }

            plugin.getStatsManager().recordBankInterest(account, payout);
        }

        if (total > 0.0) {
            markDirty();
        }
        return total;
    }

    /**
     * An estimate: the timer runs in server ticks, so a lagging server fires later than this
     * value.
     */
    public long getNextInterestMillis() {
        return nextInterestAt;
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Bukkit timers count in ticks, 20 per second, so the default 60-minute interval gives 72000
     * ticks for both the first delay and the repeat.
     */
    private void startTasks() {
        // Cancels any running timers first, so calling this twice never leaves duplicate tasks.
        cancelTasks();

        long interestPeriod = 20L * 60L * getInterestIntervalMinutes();
        nextInterestAt = System.currentTimeMillis() + (getInterestIntervalMinutes() * 60_000L);
        interestTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            payInterest();
            // Recomputed from the current config after each run while the timer period stays as
            // set at start, so a changed interval only alters this estimate until the next reload.
            nextInterestAt = System.currentTimeMillis() + (getInterestIntervalMinutes() * 60_000L);
        }, interestPeriod, interestPeriod);

        // At least 30 seconds; the default of 120 seconds is 2400 ticks. Each run saves only when
        // something was marked dirty.
        int saveSeconds = Math.max(30, plugin.getConfigManager().getConfig().getInt("bank.auto-save-seconds", 120));
        saveTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (dirty) {
                saveAsync();
            }
        }, 20L * saveSeconds, 20L * saveSeconds);
    }

    private void cancelTasks() {
        if (interestTask != null) {
            interestTask.cancel();
            interestTask = null;
        }

        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Rebuilds one account from its YAML section. The key and the owner field must be valid UUID
     * strings; a missing owner makes UUID.fromString throw, and load then reports and skips the
     * entry.
     */
    private void loadAccount(YamlConfiguration cfg, String key) {
        String path = "accounts." + key + ".";
        UUID accountId = UUID.fromString(key);
        UUID ownerUUID = UUID.fromString(cfg.getString(path + "owner", ""));
        BankAccountType type = BankAccountType.from(cfg.getString(path + "type", "PERSONAL"));

        BankAccount account = new BankAccount(
                accountId,
                ownerUUID,
                cfg.getString(path + "owner-name", "Unknown"),
                cfg.getString(path + "name", "Account"),
                type,
                cfg.getLong(path + "created-at", System.currentTimeMillis())
        );

        // Goes through setBalance, so a negative stored balance loads as 0.
        account.setBalance(cfg.getDouble(path + "balance", 0.0));
        account.setInterestEarned(cfg.getDouble(path + "interest-earned", 0.0));
        account.setLastInterestAt(cfg.getLong(path + "last-interest", account.getCreatedAt()));

        ConfigurationSection members = cfg.getConfigurationSection(path + "members");
        if (members != null) {
            for (String memberKey : members.getKeys(false)) {
                try {
                    // Member entries whose keys are not UUIDs are dropped silently.
                    account.addMember(UUID.fromString(memberKey), members.getString(memberKey, "Unknown"));
                } catch (Exception ignored) {
                }
            }
        }

        accounts.put(account.getId(), account);
        // If two personal accounts share an owner, whichever loads last is the one mapped.
        if (!account.isShared()) {
            personalAccounts.put(account.getOwnerUUID(), account.getId());
        }
    }

    /**
     * Writes every account in full into a fresh configuration, so accounts removed from memory
     * disappear from the file on the next save.
     */
    private YamlConfiguration buildSnapshot() {
        YamlConfiguration cfg = new YamlConfiguration();

        for (BankAccount account : accounts.values()) {
            String path = "accounts." + account.getId() + ".";
            cfg.set(path + "owner", account.getOwnerUUID().toString());
            cfg.set(path + "owner-name", account.getOwnerName());
            cfg.set(path + "name", account.getName());
            cfg.set(path + "type", account.getType().name());
            cfg.set(path + "balance", account.getBalance());
            cfg.set(path + "interest-earned", account.getInterestEarned());
            cfg.set(path + "last-interest", account.getLastInterestAt());
            cfg.set(path + "created-at", account.getCreatedAt());

            for (Map.Entry<UUID, String> member : account.getMembers().entrySet()) {
                cfg.set(path + "members." + member.getKey(), member.getValue());
            }
        }

        return cfg;
    }

    /**
     * Outcome of deposit and withdraw; only SUCCESS means the account balance changed.
     */
    public enum TransferResult {
        SUCCESS,
        DISABLED,
        INVALID_AMOUNT,
        NO_ACCESS,
        NOT_ENOUGH_MONEY,
        NOT_ENOUGH_BANK_FUNDS,
        MAX_BALANCE,
        ECONOMY_UNAVAILABLE
    }

    /**
     * Outcome of shared-account operations; NOT_OWNER is also returned when an owner tries to
     * leave.
     */
    public enum AccountResult {
        SUCCESS,
        DISABLED,
        LIMIT_REACHED,
        NAME_TAKEN,
        NOT_ENOUGH_MONEY,
        NOT_OWNER,
        MEMBER_LIMIT,
        ALREADY_MEMBER,
        NOT_MEMBER,
        NOT_FOUND
    }
}
