package dev.crown.economy.gui.menu;

import dev.crown.economy.CrownEconomy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Chat prompts for menus: the player's next chat line is taken as the answer instead of being
 * broadcast. At most one prompt per player is pending; a new prompt replaces the old one.
 */
public class SearchInputManager implements Listener {

    private final CrownEconomy plugin;
    private final Map<UUID, Consumer<String>> pending = new ConcurrentHashMap<>();

    public SearchInputManager(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Closes the open menu, sends the prompt and waits for the next chat line. The callback runs
     * on the main thread with the trimmed line; handling "cancel" is up to the caller.
     */
    public void promptText(Player player, String prompt, Consumer<String> callback) {
        pending.put(player.getUniqueId(), callback);
        if (prompt != null && !prompt.isEmpty()) {
            player.sendMessage(prompt);
        }
        // Prompts are usually started from a click handler, where closing the view must wait for
        // the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                player.closeInventory();
            }
        });
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removed before the callback runs, so a callback may start the next prompt.
        Consumer<String> callback = pending.remove(player.getUniqueId());
        if (callback == null) {
            return;
        }
        event.setCancelled(true);
        String input = event.getMessage() == null ? "" : event.getMessage().trim();
        // Chat events may arrive off the main thread; the answer is handled on it.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                callback.accept(input);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pending.remove(event.getPlayer().getUniqueId());
    }
}
