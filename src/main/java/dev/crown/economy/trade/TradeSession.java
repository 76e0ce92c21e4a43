/*
 * Holds the state of one two-player trade: a shared chest inventory split into an initiator slot
 * set and a partner slot set, each side's money offer and confirmation flag, and a lifecycle state
 * that TradeManager moves from ACTIVE to COMPLETED or CANCELLED. Slot positions, title, size and
 * the items drawn for dividers, status, money and buttons come from the GUI config, with built-in
 * defaults. render redraws every decorative slot and pushes the inventory to online viewers, so it
 * must run after an offer changes for the display to match. Changing a money offer clears both
 * confirmations, so both players confirm the final terms.
 */
package dev.crown.economy.trade;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TradeSession {

    public enum State {ACTIVE, COMPLETED, CANCELLED}

    private final CrownEconomy plugin;
    private final UUID id = UUID.randomUUID();
    private final Player initiator;
    private final Player partner;
    private final Inventory inventory;
    /**
     * The manager's watchdog compares this time with the session timeout.
     */
    private final long startedAt = System.currentTimeMillis();

    private double initiatorMoney;
    private double partnerMoney;

    private boolean initiatorConfirmed;
    private boolean partnerConfirmed;

    private State state = State.ACTIVE;

    public TradeSession(CrownEconomy plugin, Player initiator, Player partner) {
        this.plugin = plugin;
        this.initiator = initiator;
        this.partner = partner;
        // The title and size are resolved once here, so later config changes do not resize or
        // rename an open session.
        this.inventory = Bukkit.createInventory(null, resolveSize(), resolveTitle());
    }

    public UUID getId() {
        return id;
    }

    public Player getInitiator() {
        return initiator;
    }

    public Player getPartner() {
        return partner;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isActive() {
        return state == State.ACTIVE;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public boolean isParticipant(UUID uuid) {
        return initiator.getUniqueId().equals(uuid) || partner.getUniqueId().equals(uuid);
    }

    public Player getOther(Player player) {
        // Any player who is not the initiator, whether a participant or not, gets the initiator
        // back.
        return player.getUniqueId().equals(initiator.getUniqueId()) ? partner : initiator;
    }

    public boolean isInitiator(Player player) {
        return player.getUniqueId().equals(initiator.getUniqueId());
    }

    public boolean isConfirmed(Player player) {
        // This method, getMoney, toggleConfirmed and setMoney treat every non-initiator as the
        // partner.
        return isInitiator(player) ? initiatorConfirmed : partnerConfirmed;
    }

    public boolean bothConfirmed() {
        return initiatorConfirmed && partnerConfirmed;
    }

    public void toggleConfirmed(Player player) {
        if (isInitiator(player)) {
            initiatorConfirmed = !initiatorConfirmed;
        } else {
            partnerConfirmed = !partnerConfirmed;
        }
    }

    public void resetConfirmations() {
        initiatorConfirmed = false;
        partnerConfirmed = false;
    }

    public double getMoney(Player player) {
        return isInitiator(player) ? initiatorMoney : partnerMoney;
    }

    public void setMoney(Player player, double amount) {
        // Negative amounts are clamped to zero, so -50 is stored as 0.
        double clamped = Math.max(0D, amount);
        if (isInitiator(player)) {
            initiatorMoney = clamped;
        } else {
            partnerMoney = clamped;
        }
        // Any change to an offer drops both confirmations, so neither player can confirm terms
        // that the other changed afterwards.
        resetConfirmations();
    }

    public List<Integer> getSlots(boolean initiatorSide) {
        String path = initiatorSide ? "trade.initiator-slots" : "trade.partner-slots";
        List<Integer> configured = plugin.getConfigManager().getGui().getIntegerList(path);
        // A configured list replaces the default entirely; the defaults are columns 0-3 and 5-8 of
        // the first four rows, on either side of divider column 4.
        if (!configured.isEmpty()) {
            return configured;
        }
        return initiatorSide
                ? List.of(0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21, 27, 28, 29, 30)
                : List.of(5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26, 32, 33, 34, 35);
    }

    public List<Integer> getSlotsFor(Player player) {
        return getSlots(isInitiator(player));
    }

    public boolean ownsSlot(Player player, int slot) {
        return getSlotsFor(player).contains(slot);
    }

    public List<ItemStack> collectItems(boolean initiatorSide) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot : getSlots(initiatorSide)) {
            // Slots at or beyond the inventory size are skipped, so a 27-slot inventory ignores
            // default slots 27 to 35.
            if (slot >= inventory.getSize()) continue;
            ItemStack stack = inventory.getItem(slot);
            if (stack != null && !stack.getType().isAir()) {
                // Clones keep the returned list unaffected when clearSide later empties the slots.
                items.add(stack.clone());
            }
        }
        return items;
    }

    public void clearSide(boolean initiatorSide) {
        for (int slot : getSlots(initiatorSide)) {
            if (slot >= inventory.getSize()) continue;
            inventory.setItem(slot, null);
        }
    }

    public void render() {
        // Dividers are drawn first, so a status, money or button item configured on a divider slot
        // overwrites it.
        renderDividers();
        renderStatus(true);
        renderStatus(false);
        renderMoney(true);
        renderMoney(false);
        renderButtons();
        updateViews();
    }

    private void renderDividers() {
        List<Integer> dividers = plugin.getConfigManager().getGui().getIntegerList("trade.divider-slots");
        if (dividers.isEmpty()) {
            dividers = List.of(4, 13, 22, 31, 40);
        }
        ItemStack filler = plugin.getConfigManager().createGuiItem("trade.divider-item", Map.of());
        if (filler.getType() == Material.BARRIER) {
            filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        }
        for (int slot : dividers) {
            if (slot >= 0 && slot < inventory.getSize()) {
                inventory.setItem(slot, filler);
            }
        }
    }

    private void renderStatus(boolean initiatorSide) {
        Player side = initiatorSide ? initiator : partner;
        boolean confirmed = initiatorSide ? initiatorConfirmed : partnerConfirmed;
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{player}", side.getName());
        placeholders.put("{status}", confirmed
                ? plugin.getConfigManager().getGuiLabel("trade.labels.confirmed", "&aConfirmed")
                : plugin.getConfigManager().getGuiLabel("trade.labels.waiting", "&eWaiting"));
        placeholders.put("{money}", plugin.getConfigManager().formatPrice(initiatorSide ? initiatorMoney : partnerMoney));
        // This counts stacks, not the total number of items.
        placeholders.put("{items}", String.valueOf(collectItems(initiatorSide).size()));

        String path = confirmed ? "trade.status-confirmed-item" : "trade.status-waiting-item";
        int slot = plugin.getConfigManager().getGui().getInt(
                initiatorSide ? "trade.initiator-status-slot" : "trade.partner-status-slot",
                initiatorSide ? 38 : 42
        );
        // The default status slots are 38 and 42, which lie below each side's item grid in the
        // 54-slot layout.
        setSafely(slot, plugin.getConfigManager().createGuiItem(path, placeholders));
    }

    private void renderMoney(boolean initiatorSide) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{player}", (initiatorSide ? initiator : partner).getName());
        placeholders.put("{money}", plugin.getConfigManager().formatPrice(initiatorSide ? initiatorMoney : partnerMoney));
        placeholders.put("{step}", plugin.getConfigManager().formatPrice(getMoneyStep()));
        placeholders.put("{large-step}", plugin.getConfigManager().formatPrice(getLargeMoneyStep()));
        int slot = plugin.getConfigManager().getGui().getInt(
                initiatorSide ? "trade.initiator-money-slot" : "trade.partner-money-slot",
                initiatorSide ? 47 : 51
        );
        setSafely(slot, plugin.getConfigManager().createGuiItem("trade.money-item", placeholders));
    }

    private void renderButtons() {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("{initiator}", initiator.getName());
        placeholders.put("{partner}", partner.getName());
        placeholders.put("{initiator-money}", plugin.getConfigManager().formatPrice(initiatorMoney));
        placeholders.put("{partner-money}", plugin.getConfigManager().formatPrice(partnerMoney));

        setSafely(plugin.getConfigManager().getGui().getInt("trade.buttons.confirm.slot", 49),
                plugin.getConfigManager().createGuiItem("trade.buttons.confirm", placeholders));
        setSafely(plugin.getConfigManager().getGui().getInt("trade.buttons.cancel.slot", 45),
                plugin.getConfigManager().createGuiItem("trade.buttons.cancel", placeholders));
        setSafely(plugin.getConfigManager().getGui().getInt("trade.buttons.info.slot", 53),
                plugin.getConfigManager().createGuiItem("trade.buttons.info", placeholders));
    }

    private void setSafely(int slot, ItemStack item) {
        // Slots outside the inventory are ignored, so a configured slot beyond a reduced size
        // simply does not appear.
        if (slot >= 0 && slot < inventory.getSize()) {
            inventory.setItem(slot, item);
        }
    }

    public void updateViews() {
        if (initiator.isOnline()) {
            initiator.updateInventory();
        }
        if (partner.isOnline()) {
            partner.updateInventory();
        }
    }

    public double getMoneyStep() {
        // The step is floored at 1.
        return Math.max(1D, plugin.getConfigManager().getConfig().getDouble("trading.money-step", 100D));
    }

    public double getLargeMoneyStep() {
        // The large step never falls below the normal step: a step of 100 with a large step of 50
        // gives 100.
        return Math.max(getMoneyStep(), plugin.getConfigManager().getConfig().getDouble("trading.money-step-large", 1000D));
    }

    private String resolveTitle() {
        String raw = plugin.getConfigManager().getGui().getString("trade.title", "&8Trade: {initiator} & {partner}");
        raw = raw.replace("{initiator}", initiator.getName()).replace("{partner}", partner.getName());
        return MessageUtil.color(raw);
    }

    private int resolveSize() {
        int raw = plugin.getConfigManager().getGui().getInt("trade.size", 54);
        int clamped = Math.max(9, Math.min(54, raw));
        // The size is clamped to 9-54 and then rounded down to whole rows: 50 gives 45, 3 gives 9
        // and 100 gives 54.
        return clamped - (clamped % 9);
    }
}
