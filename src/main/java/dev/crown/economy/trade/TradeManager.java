/*
 * Coordinates player-to-player trades: requests wait in per-target inboxes keyed by sender, and
 * accepting one opens a shared TradeSession registered under both players' UUIDs. Completing or
 * cancelling a session removes both entries and moves the offered items and money. A repeating
 * watchdog, started by start, removes expired requests and cancels sessions whose players went
 * offline, ran past the session timeout or moved out of range. Limits are read from config on
 * every call, so config changes take effect without restarting the manager. Callers invoke
 * handleQuit on disconnect and shutdown on disable so that offered items go back to their owners.
 */
package dev.crown.economy.trade;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.trade.TradeMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public class TradeManager {

    private final CrownEconomy plugin;
    /**
     * The outer key is the target's UUID and the inner key is the sender's, so each sender has at
     * most one pending request per target; inner maps are created lazily and removed only when the
     * target quits or on shutdown.
     */
    private final Map<UUID, Map<UUID, TradeRequest>> requests = new ConcurrentHashMap<>();
    /**
     * Each session is stored twice, once under each participant, so a lookup by either player
     * finds it; every path that ends a session removes both keys.
     */
    private final Map<UUID, TradeSession> sessions = new ConcurrentHashMap<>();
    /**
     * Holds the repeating tick task, or null while the watchdog is not running.
     */
    private BukkitTask watchdog;

    public TradeManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Stopping first means that calling start twice never leaves two timers running.
        stop();
        // Both the delay and the period are 20 ticks, which is one second at the normal 20 ticks
        // per second.
        watchdog = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public void stop() {
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
    }

    public void shutdown() {
        stop();
        // The values are copied because cancelSession removes entries during the loop; each
        // session appears twice in the copy, and the second call returns at cancelSession's state
        // guard.
        for (TradeSession session : new ArrayList<>(sessions.values())) {
            cancelSession(session, null);
        }
        requests.clear();
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().getConfig().getBoolean("trading.enabled", true);
    }

    public TradeSession getSession(UUID uuid) {
        return sessions.get(uuid);
    }

    public boolean isTrading(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public double getMaxDistance() {
        // A negative setting becomes 0, which withinRange treats as no distance limit.
        return Math.max(0, plugin.getConfigManager().getConfig().getDouble("trading.max-distance", 15.0));
    }

    public int getRequestTimeoutSeconds() {
        // The value is floored at 5 seconds, so a configured 2 gives 5.
        return Math.max(5, plugin.getConfigManager().getConfig().getInt("trading.request-timeout-seconds", 60));
    }

    public int getSessionTimeoutSeconds() {
        // The value is floored at 30 seconds, so a configured 10 gives 30.
        return Math.max(30, plugin.getConfigManager().getConfig().getInt("trading.session-timeout-seconds", 300));
    }

    public RequestResult request(Player sender, Player target) {
        // The checks run in a fixed order, and the first one that fails decides the result.
        if (!isEnabled()) return RequestResult.DISABLED;
        if (sender.getUniqueId().equals(target.getUniqueId())) return RequestResult.SELF;
        if (isTrading(sender.getUniqueId())) return RequestResult.ALREADY_TRADING;
        if (isTrading(target.getUniqueId())) return RequestResult.TARGET_TRADING;
        if (!withinRange(sender, target)) return RequestResult.TOO_FAR;

        Map<UUID, TradeRequest> inbox = requests.computeIfAbsent(target.getUniqueId(), key -> new ConcurrentHashMap<>());
        TradeRequest existing = inbox.get(sender.getUniqueId());
        // An unexpired request from the same sender blocks a new one; an expired request falls
        // through and is overwritten, which restarts its timer.
        if (existing != null && !existing.isExpired()) {
            return RequestResult.COOLDOWN;
        }
        // The expiry is an absolute time: a 60-second timeout gives now plus 60000 ms, and the
        // 1000L literal keeps the multiplication in long arithmetic.
        inbox.put(sender.getUniqueId(), new TradeRequest(sender.getUniqueId(), sender.getName(), target.getUniqueId(),
                System.currentTimeMillis() + getRequestTimeoutSeconds() * 1000L));
        return RequestResult.SENT;
    }

    public List<TradeRequest> getRequests(UUID targetUUID) {
        // Expired requests are only filtered out here, not removed; tick deletes them.
        Map<UUID, TradeRequest> inbox = requests.get(targetUUID);
        if (inbox == null) return List.of();
        List<TradeRequest> active = new ArrayList<>();
        for (TradeRequest request : inbox.values()) {
            if (!request.isExpired()) {
                active.add(request);
            }
        }
        return active;
    }

    public AcceptResult accept(Player target, String senderName) {
        Map<UUID, TradeRequest> inbox = requests.get(target.getUniqueId());
        if (inbox == null || inbox.isEmpty()) return AcceptResult.NO_REQUEST;

        // Pick the matching request that expires last, i.e. the most recent one
        TradeRequest match = null;
        for (TradeRequest request : inbox.values()) {
            // A null or blank name matches every sender; otherwise names are compared
            // case-insensitively.
            if (senderName != null && !senderName.isBlank()
                    && !request.senderName().equalsIgnoreCase(senderName)) {
                continue;
            }
            if (match == null || request.expiresAt() > match.expiresAt()) {
                match = request;
            }
        }
        if (match == null) return AcceptResult.NO_REQUEST;
        // The request is removed before the remaining checks, so one that fails the expiry,
        // offline, busy or range check is still used up and the sender must ask again.
        inbox.remove(match.senderUUID());
        if (match.isExpired()) {
            return AcceptResult.EXPIRED;
        }
        Player sender = Bukkit.getPlayer(match.senderUUID());
        if (sender == null || !sender.isOnline()) {
            return AcceptResult.SENDER_OFFLINE;
        }
        // This is rechecked because either player may have joined another trade since the request
        // was sent.
        if (isTrading(sender.getUniqueId()) || isTrading(target.getUniqueId())) {
            return AcceptResult.ALREADY_TRADING;
        }
        if (!withinRange(sender, target)) {
            return AcceptResult.TOO_FAR;
        }
        startSession(sender, target);
        return AcceptResult.STARTED;
    }

    public boolean deny(Player target, String senderName) {
        Map<UUID, TradeRequest> inbox = requests.get(target.getUniqueId());
        if (inbox == null || inbox.isEmpty()) return false;
        // A null or blank name clears the whole inbox; otherwise every request whose sender name
        // matches case-insensitively is removed, and false means none matched.
        if (senderName == null || senderName.isBlank()) {
            inbox.clear();
            return true;
        }
        return inbox.values().removeIf(request -> request.senderName().equalsIgnoreCase(senderName));
    }

    public void startSession(Player initiator, Player partner) {
        TradeSession session = new TradeSession(plugin, initiator, partner);
        // Both keys are registered before rendering and opening the menus, so isTrading is already
        // true for both players when either menu opens.
        sessions.put(initiator.getUniqueId(), session);
        sessions.put(partner.getUniqueId(), session);
        session.render();
        new TradeMenu(plugin, initiator, session).open();
        new TradeMenu(plugin, partner, session).open();
    }

    public void cancelSession(TradeSession session, Player canceller) {
        // This guard makes cancellation run once per session and ignores sessions that have
        // already completed.
        if (session == null || session.getState() != TradeSession.State.ACTIVE) return;
        // The state is set first, so any later call to cancelSession for this session, including
        // one during item return or inventory closing, exits at the guard.
        session.setState(TradeSession.State.CANCELLED);
        sessions.remove(session.getInitiator().getUniqueId());
        sessions.remove(session.getPartner().getUniqueId());
        // Items are collected as clones and then the slots are cleared, so afterwards each stack
        // exists only in its owner's inventory or on the ground.
        returnItems(session.getInitiator(), session.collectItems(true));
        returnItems(session.getPartner(), session.collectItems(false));
        session.clearSide(true);
        session.clearSide(false);

        Map<String, String> placeholders = new HashMap<>();
        // A null canceller covers automatic cancels (offline, timeout, range, shutdown) and
        // selects the message that has no player name.
        placeholders.put("{player}", canceller == null ? "" : canceller.getName());
        String path = canceller == null ? "trading.cancelled" : "trading.cancelled-by";
        for (Player viewer : List.of(session.getInitiator(), session.getPartner())) {
            if (viewer.isOnline()) {
                viewer.sendMessage(plugin.getConfigManager().getMessage(path, placeholders));
                viewer.closeInventory();
            }
        }
    }

    /**
     * All checks (economy available, balances, free slots) run before any money moves, so every
     * failure result leaves the session ACTIVE with its items still in the grid; if the partner's
     * withdrawal fails, the initiator's withdrawal is refunded.
     */
    public CompleteResult complete(TradeSession session) {
        if (session == null || !session.bothConfirmed() || session.getState() != TradeSession.State.ACTIVE) {
            return CompleteResult.NOT_CONFIRMED;
        }
        Player initiator = session.getInitiator();
        Player partner = session.getPartner();
        List<ItemStack> initiatorItems = session.collectItems(true);
        List<ItemStack> partnerItems = session.collectItems(false);
        double initiatorMoney = session.getMoney(initiator);
        double partnerMoney = session.getMoney(partner);

        if ((initiatorMoney > 0 || partnerMoney > 0) && !plugin.getEconomy().isEnabled()) {
            return CompleteResult.ECONOMY_UNAVAILABLE;
        }
        if (initiatorMoney > 0 && !plugin.getEconomy().has(initiator, initiatorMoney)) {
            return CompleteResult.NOT_ENOUGH_MONEY_INITIATOR;
        }
        if (partnerMoney > 0 && !plugin.getEconomy().has(partner, partnerMoney)) {
            return CompleteResult.NOT_ENOUGH_MONEY_PARTNER;
        }
        // This counts empty storage slots against the number of stacks and ignores merging into
        // partial stacks; for example, 3 free slots and 4 incoming stacks returns
        // INVENTORY_FULL_INITIATOR even if some stacks would merge.
        if (countFreeSlots(initiator) < partnerItems.size()) {
            return CompleteResult.INVENTORY_FULL_INITIATOR;
        }
        if (countFreeSlots(partner) < initiatorItems.size()) {
            return CompleteResult.INVENTORY_FULL_PARTNER;
        }

        // The balance can change between has and withdraw, so the withdraw result is checked as
        // well.
        if (initiatorMoney > 0 && !plugin.getEconomy().withdraw(initiator, initiatorMoney)) {
            return CompleteResult.NOT_ENOUGH_MONEY_INITIATOR;
        }
        if (partnerMoney > 0 && !plugin.getEconomy().withdraw(partner, partnerMoney)) {
            if (initiatorMoney > 0) {
                plugin.getEconomy().deposit(initiator, initiatorMoney);
            }
            return CompleteResult.NOT_ENOUGH_MONEY_PARTNER;
        }
        // Deposits happen only after both withdrawals have succeeded.
        if (initiatorMoney > 0) plugin.getEconomy().deposit(partner, initiatorMoney);
        if (partnerMoney > 0) plugin.getEconomy().deposit(initiator, partnerMoney);

        // The grid is cleared and the state is set before delivery, so the cloned lists hold the
        // only copies; removing both keys makes isTrading false for both players.
        session.clearSide(true);
        session.clearSide(false);
        session.setState(TradeSession.State.COMPLETED);
        sessions.remove(initiator.getUniqueId());
        sessions.remove(partner.getUniqueId());

        // Each player receives the other's items, and anything that does not fit is dropped at
        // their feet by returnItems.
        returnItems(partner, initiatorItems);
        returnItems(initiator, partnerItems);

        Map<String, String> initiatorPlaceholders = Map.of(
                "{player}", partner.getName(),
                "{received-money}", plugin.getConfigManager().formatPrice(partnerMoney),
                "{sent-money}", plugin.getConfigManager().formatPrice(initiatorMoney),
                "{received-items}", String.valueOf(partnerItems.size()),
                "{sent-items}", String.valueOf(initiatorItems.size()));
        Map<String, String> partnerPlaceholders = Map.of(
                "{player}", initiator.getName(),
                "{received-money}", plugin.getConfigManager().formatPrice(initiatorMoney),
                "{sent-money}", plugin.getConfigManager().formatPrice(partnerMoney),
                "{received-items}", String.valueOf(initiatorItems.size()),
                "{sent-items}", String.valueOf(partnerItems.size()));
        initiator.sendMessage(plugin.getConfigManager().getMessage("trading.completed", initiatorPlaceholders));
        partner.sendMessage(plugin.getConfigManager().getMessage("trading.completed", partnerPlaceholders));
        initiator.closeInventory();
        partner.closeInventory();

        // These totals count individual items through getAmount, unlike the stack counts in the
        // messages: two stacks of 64 record 128 here but show as 2 in {sent-items}.
        plugin.getStatsManager().recordTrade(initiator, partner,
                initiatorMoney, partnerMoney,
                initiatorItems.stream().mapToInt(ItemStack::getAmount).sum(),
                partnerItems.stream().mapToInt(ItemStack::getAmount).sum());
        return CompleteResult.SUCCESS;
    }

    /**
     * The session is cancelled with the leaver named, then the leaver's own inbox is dropped and
     * every request they sent to others is removed.
     */
    public void handleQuit(Player player) {
        TradeSession session = sessions.get(player.getUniqueId());
        if (session != null) {
            cancelSession(session, player);
        }
        requests.remove(player.getUniqueId());
        for (Map<UUID, TradeRequest> inbox : requests.values()) {
            inbox.remove(player.getUniqueId());
        }
    }

    private void tick() {
        for (Map.Entry<UUID, Map<UUID, TradeRequest>> entry : requests.entrySet()) {
            // removeIf on the values view deletes the matching entries from the underlying inbox
            // map.
            entry.getValue().values().removeIf(TradeRequest::isExpired);
        }
        long timeoutMillis = getSessionTimeoutSeconds() * 1000L;
        // The values are copied because cancelling removes entries; the second copy of each
        // session is skipped by the state check.
        for (TradeSession session : new ArrayList<>(sessions.values())) {
            if (session.getState() != TradeSession.State.ACTIVE) continue;
            Player initiator = session.getInitiator();
            Player partner = session.getPartner();
            // The checks run in order (offline, timeout, range), and continue ensures a session is
            // cancelled at most once per tick.
            if (!initiator.isOnline() || !partner.isOnline()) {
                cancelSession(session, null);
                continue;
            }
            // With the default 300 seconds, a session is cancelled once more than 300000 ms have
            // passed since it started.
            if (System.currentTimeMillis() - session.getStartedAt() > timeoutMillis) {
                cancelSession(session, null);
                continue;
            }
            if (!withinRange(initiator, partner)) {
                cancelSession(session, null);
            }
        }
    }

    /**
     * Squared distances avoid a square root: a maximum of 15 compares against 225.
     */
    private boolean withinRange(Player first, Player second) {
        double maxDistance = getMaxDistance();
        // A limit of 0 disables the check completely, including for players in different worlds.
        if (maxDistance <= 0) return true;
        if (!first.getWorld().equals(second.getWorld())) return false;
        return first.getLocation().distanceSquared(second.getLocation()) <= maxDistance * maxDistance;
    }

    /**
     * Null and air entries are skipped; an offline player's items are dropped at their location,
     * and for an online player the stacks addItem could not fit are dropped instead.
     */
    private void returnItems(Player player, List<ItemStack> items) {
        for (ItemStack item : items) {
            if (item == null || item.getType().isAir()) continue;
            if (!player.isOnline()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
                continue;
            }
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            leftover.values().forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
        }
    }

    private int countFreeSlots(Player player) {
        int free = 0;
        // Only the main storage contents are counted, not armor or off-hand slots.
        for (ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType().isAir()) free++;
        }
        return free;
    }

    public enum RequestResult {
        SENT, DISABLED, SELF, ALREADY_TRADING, TARGET_TRADING, TARGET_BUSY, TOO_FAR, COOLDOWN
    }

    public enum AcceptResult {
        STARTED, NO_REQUEST, EXPIRED, ALREADY_TRADING, TOO_FAR, SENDER_OFFLINE
    }

    public enum CompleteResult {
        SUCCESS, NOT_CONFIRMED, INVENTORY_FULL_INITIATOR, INVENTORY_FULL_PARTNER,
        NOT_ENOUGH_MONEY_INITIATOR, NOT_ENOUGH_MONEY_PARTNER, ECONOMY_UNAVAILABLE
    }
}
