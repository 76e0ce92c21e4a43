/*
 * Routes click, drag and close events from one viewer of a trade session's shared inventory.
 * Clicks and drags on the viewer's own slots go through. A task queued for the next tick then
 * resets confirmations and re-renders, after the change has landed. Other top slots act as cancel,
 * confirm and money buttons, and a shift-click from the viewer's inventory copies the stack into
 * their first empty slot. Once both sides confirm, the trade manager's result decides what both
 * players are told, and closing the menu cancels a session that is still active.
 */
package dev.crown.economy.gui.trade;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.menu.Menu;
import dev.crown.economy.trade.TradeManager;
import dev.crown.economy.trade.TradeSession;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Per-viewer GUI handler for trade sessions.
 *
 * Rules enforced here:
 *  - Clicks on the top inventory slots owned by this viewer are allowed.
 *  - Other top inventory slots act as buttons: cancel, confirm, or the
 *    viewer's own money slot.
 *  - Clicks in the lower player inventory are allowed, but shift-clicks are
 *    intercepted and staged into our slots.
 *  - Double clicks and clicks outside the inventory are cancelled.
 *  - Drags touching any non-owned slot are cancelled.
 */
public class TradeMenu extends Menu {

    /**
     * Holds the state this menu reads and changes; its inventory is the one given to the base
     * menu, so every size check against inventory refers to the session's top inventory.
     */
    private final TradeSession session;

    public TradeMenu(CrownEconomy plugin, Player player, TradeSession session) {
        super(plugin, player, session.getInventory());
        this.session = session;
    }

    @Override
    public void refresh() {
        session.render();
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        if (!session.isActive()) {
            event.setCancelled(true);
            return;
        }
        int rawSlot = event.getRawSlot();
        // A negative raw slot means the click landed outside the slot grid. Double clicks are
        // cancelled because they gather matching items from every slot, including the other
        // side's.
        if (rawSlot < 0 || event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
            return;
        }
        // Raw slots below the top size belong to the trade inventory and higher ones to the
        // viewer's own inventory; with a 54-slot trade inventory, raw slot 60 is in the player's
        // inventory.
        boolean inTopInventory = rawSlot < inventory.getSize();

        if (inTopInventory) {
            if (session.ownsSlot(player, rawSlot)) {
                // Allow normal item manipulation, persist after the click resolves.
                scheduleSync();
                // The event stays uncancelled so the server applies the move, which is why the
                // sync waits a tick: the contents only change after this handler returns.
                return;
            }
            // Cancelled before the button logic runs, so a button or foreign item never moves;
            // slots that match no button end here with nothing else done.
            event.setCancelled(true);
            handleButton(rawSlot, event.getClick());
            return;
        }

        // Player's own inventory click: allow shift-click staging into our slots.
        if (event.isShiftClick()) {
            // The normal shift-click would push the stack into any free top slot, including ones
            // owned by the other side, so staging is done by hand.
            event.setCancelled(true);
            ItemStack stack = event.getCurrentItem();
            if (stack != null && !stack.getType().isAir()) {
                if (stageItem(stack)) {
                    // The source slot is cleared only when a copy was placed, so a full side
                    // leaves the item where it was.
                    event.setCurrentItem(null);
                    scheduleSync();
                }
            }
        }
    }

    @Override
    public void handleDrag(InventoryDragEvent event) {
        if (!session.isActive()) {
            event.setCancelled(true);
            return;
        }
        // A single non-owned top slot cancels the whole drag; slots in the viewer's own inventory
        // are not checked.
        for (int rawSlot : event.getRawSlots()) {
            // Drags touching the top inventory must stay inside our slots.
            if (rawSlot < inventory.getSize() && !session.ownsSlot(player, rawSlot)) {
                event.setCancelled(true);
                return;
            }
        }
        scheduleSync();
    }

    @Override
    public void handleClose() {
        if (session.isActive()) {
            // Closing an active trade cancels it for both sides; an already ended session is left
            // alone.
            plugin.getTradeManager().cancelSession(session, player);
        }
    }

    private void handleButton(int slot, ClickType click) {
        // Slots come from config with these defaults, and the money slot depends on whether the
        // viewer started the trade (47 initiator, 51 partner), so each viewer can only change
        // their own offer.
        int cancelSlot = slot("trade.buttons.cancel.slot", 45);
        int confirmSlot = slot("trade.buttons.confirm.slot", 49);
        int ownMoneySlot = slot(session.isInitiator(player) ? "trade.initiator-money-slot" : "trade.partner-money-slot",
                session.isInitiator(player) ? 47 : 51);

        if (slot == cancelSlot) {
            plugin.getTradeManager().cancelSession(session, player);
            return;
        }
        if (slot == confirmSlot) {
            session.toggleConfirmed(player);
            // The toggle comes first so this click can be the one that completes both; if only one
            // side is confirmed, the render just shows the flag.
            if (session.bothConfirmed()) {
                completeTrade();
            } else {
                session.render();
            }
            return;
        }
        if (slot == ownMoneySlot) {
            adjustMoney(click);
        }
    }

    private void adjustMoney(ClickType click) {
        double current = session.getMoney(player);
        double step = session.getMoneyStep();
        double largeStep = session.getLargeMoneyStep();
        double updated = current;
        // Left adds the step, shift-left the large step, right subtracts the step, shift-right
        // clears the offer and middle sets it to the whole balance.
        switch (click) {
            case LEFT -> updated += step;
            case SHIFT_LEFT -> updated += largeStep;
            case RIGHT -> updated -= step;
            case SHIFT_RIGHT -> updated = 0D;
            case MIDDLE -> updated = plugin.getEconomy().isEnabled()
                    ? plugin.getEconomy().getBalance(player)
                    : current;
            default -> { }
        }
        // Keeps the offer at zero or more; with current 10 and step 25, a right click gives -15,
        // stored as 0.
        updated = Math.max(0D, updated);
        // Only increases are checked against the balance. With balance 80, current 60 and large
        // step 50, shift-left gives 110, has fails, the message shows 110 and the offer is capped
        // at 80.
        if (updated > current && plugin.getEconomy().isEnabled() && !plugin.getEconomy().has(player, updated)) {
            double balance = plugin.getEconomy().getBalance(player);
            message("trading.not-enough-money", Map.of("{amount}", plugin.getConfigManager().formatPrice(updated)));
            updated = Math.max(0D, Math.min(updated, balance));
        }
        session.setMoney(player, updated);
        session.render();
    }

    private void completeTrade() {
        TradeManager.CompleteResult result = plugin.getTradeManager().complete(session);
        // Results not listed fall to the empty default and get no handling here.
        switch (result) {
            case NOT_CONFIRMED -> session.render();
            case ECONOMY_UNAVAILABLE -> {
                notifyBoth("trading.economy-unavailable");
                // Confirmations are cleared so both players must confirm again once the economy is
                // back.
                session.resetConfirmations();
                session.render();
            }
            case NOT_ENOUGH_MONEY_INITIATOR -> failWith(session.getInitiator(), "trading.side-not-enough-money");
            case NOT_ENOUGH_MONEY_PARTNER -> failWith(session.getPartner(), "trading.side-not-enough-money");
            case INVENTORY_FULL_INITIATOR -> failWith(session.getInitiator(), "trading.side-inventory-full");
            case INVENTORY_FULL_PARTNER -> failWith(session.getPartner(), "trading.side-inventory-full");
            default -> { }
        }
    }

    /**
     * Names the blocking player to whichever participants are online, then clears both
     * confirmations so the trade is only retried after both confirm again.
     */
    private void failWith(Player blocker, String path) {
        Map<String, String> placeholders = Map.of("{player}", blocker.getName());
        for (Player viewer : List.of(session.getInitiator(), session.getPartner())) {
            if (viewer.isOnline()) {
                viewer.sendMessage(plugin.getConfigManager().getMessage(path, placeholders));
            }
        }
        session.resetConfirmations();
        session.render();
    }

    private void notifyBoth(String path) {
        for (Player viewer : List.of(session.getInitiator(), session.getPartner())) {
            if (viewer.isOnline()) {
                viewer.sendMessage(plugin.getConfigManager().getMessage(path));
            }
        }
    }

    /**
     * Stages a whole item stack (shift-click) into the next free item slot of
     * this viewer's side. Returns false (and messages the player) when the
     * side is full.
     */
    private boolean stageItem(ItemStack stack) {
        // Slots are tried in the session's order, and any that fall outside the inventory are
        // skipped; the first empty one gets the copy.
        for (int targetSlot : session.getSlotsFor(player)) {
            if (targetSlot >= inventory.getSize()) continue;
            ItemStack existing = inventory.getItem(targetSlot);
            if (existing == null || existing.getType().isAir()) {
                inventory.setItem(targetSlot, stack.clone());
                return true;
            }
        }
        message("trading.side-full");
        return false;
    }

    private void scheduleSync() {
        // Runs on the main thread one tick later, after the click or drag has changed the
        // inventory.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The session may have ended during the tick, for example when the other side
            // cancelled.
            if (!session.isActive()) {
                return;
            }
            // Any change on either side resets confirmations.
            session.resetConfirmations();
            session.render();
        });
    }
}
