// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

/**
 * The server console: run(line) runs one line, then one server tick, and returns the lines that
 * were output since the previous run or drain: "[Name] text" for what a player receives,
 * "[console] text" for replies, "[Plugin] LEVEL message" for logs. Block positions are in "world".
 */
public final class Console {
    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    /** A reply to the console line that failed. */
    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message, null, false, false);
        }
    }

    /** The lines output since the previous run or drain, such as the logs of the start. */
    public List<String> drain() {
        return server.drainOutput();
    }

    public List<String> run(String line) {
        String text = line.stripLeading();
        if (text.isEmpty() || text.startsWith("#")) {
            return drain();
        }
        if (server.isStopped()) {
            reply("The server is stopped");
            return drain();
        }
        String[] words = text.trim().split("\\s+");
        boolean tick = true;
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "tick" -> {
                    int ticks = words.length > 1 ? number(words[1]) : 1;
                    for (int i = 0; i < ticks; i++) {
                        server.tick();
                    }
                    tick = false;
                }
                case "sleep" -> sleep(words);
                case "stop" -> {
                    server.stop();
                    reply("Server stopped");
                    tick = false;
                }
                case "tab" -> tab(words, text);
                default -> execute(words, text);
            }
        } catch (Refusal refusal) {
            reply(refusal.getMessage());
        } catch (RuntimeException exception) {
            reply("error: " + exception);
            exception.printStackTrace();
        }
        if (tick) {
            server.tick();
        }
        return drain();
    }

    private void execute(String[] words, String text) {
        if (words.length >= 2 && words[1].startsWith("/")) {
            String commandLine = text.trim().substring(words[0].length()).trim().substring(1);
            CommandSender sender = words[0].equalsIgnoreCase("console") ? server.consoleSender() : player(words[0]);
            server.dispatch(sender, commandLine);
            return;
        }
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(arg(words, 1, "join NAME"));
            case "quit" -> quit(player(arg(words, 1, "quit NAME")));
            case "op" -> {
                OfflinePlayer target = data(arg(words, 1, "op NAME"));
                target.setOp(true);
                reply("Made " + target.getName() + " a server operator");
            }
            case "perm" -> perm(words);
            case "chat" -> chat(player(arg(words, 1, "chat NAME text")), rest(text, 2));
            case "give" -> give(words);
            case "hold" -> hold(words);
            case "inv" -> inv(player(arg(words, 1, "inv NAME")));
            case "view" -> view(player(arg(words, 1, "view NAME")));
            case "click" -> click(words);
            case "drag" -> drag(words);
            case "close" -> player(arg(words, 1, "close NAME")).closeInventory();
            case "tp" -> tp(words);
            case "sneak" -> {
                PlayerImpl player = player(arg(words, 1, "sneak NAME on|off"));
                // Sets the flag directly, so no PlayerToggleSneakEvent fires and listeners cannot
                // see or cancel the change, unlike the server, which fires that event when a
                // player starts or stops sneaking.
                player.sneaking = arg(words, 2, "sneak NAME on|off").equalsIgnoreCase("on");
                reply(player.getName() + (player.sneaking ? " is sneaking" : " stopped sneaking"));
            }
            case "place" -> {
                WorldImpl.BlockImpl block = block(words, 1, "place X Y Z MATERIAL");
                block.setType(material(arg(words, 4, "place X Y Z MATERIAL")));
                reply("Placed " + block);
            }
            case "look" -> {
                PlayerImpl player = player(arg(words, 1, "look NAME X Y Z"));
                Block block = block(words, 2, "look NAME X Y Z");
                player.target = block.getLocation();
                reply(player.getName() + " looks at " + block);
            }
            case "interact" -> interact(player(arg(words, 1, "interact NAME X Y Z")), block(words, 2, "interact NAME X Y Z"));
            case "break" -> breakBlock(player(arg(words, 1, "break NAME X Y Z")), block(words, 2, "break NAME X Y Z"));
            case "explode" -> explode(words);
            case "put" -> put(words);
            case "container" -> container(block(words, 1, "container X Y Z"));
            case "vault" -> vault(words);
            case "papi" -> papi(words, text);
            case "meta" -> luckPerms("setMeta", "meta NAME KEY VALUE", words, 2, 3);
            default -> reply("Unknown console line: " + text.trim());
        }
    }

    // ---- players ----

    private void join(String name) {
        UUID uuid = StandInServer.uuidOf(name);
        if (server.online.containsKey(uuid)) {
            throw new Refusal(name + " is already online");
        }
        PlayerImpl.Data data = server.known.computeIfAbsent(uuid, id -> new PlayerImpl.Data(id, name));
        Location spawn = data.location != null ? data.location : new Location(server.world("world"), 0, 64, 0);
        PlayerImpl player = new PlayerImpl(server, data, spawn);
        data.player = player;
        server.online.put(uuid, player);
        // The join message that listeners may set on the event is never read; the console always
        // replies "NAME joined the game", unlike the server, which broadcasts the event's join
        // message to the players.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        reply(name + " joined the game");
    }

    private void quit(PlayerImpl player) {
        player.closeInventory();
        // As with joining, the event's quit message is ignored and the fixed "NAME left the game"
        // reply goes only to the console, unlike the server, which broadcasts the message left on
        // the event.
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.online = false;
        player.data.location = player.getLocation();
        player.data.player = null;
        server.online.remove(player.getUniqueId());
        reply(player.getName() + " left the game");
    }

    private void perm(String[] words) {
        String usage = "perm NAME PERMISSION [true|false]";
        PlayerImpl.Data target = data(arg(words, 1, usage));
        String permission = arg(words, 2, usage).toLowerCase(Locale.ROOT);
        boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
        target.permissions.put(permission, value);
        reply(target.getName() + ": " + permission + " = " + value);
    }

    /** Fired off the main thread, as the game does; unless cancelled every player gets "<Name> text". */
    private void chat(PlayerImpl player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message,
                new HashSet<>(server.getOnlinePlayers()));
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // Each recipient gets a fixed "<Name> message" built from the account name, ignoring any
        // format a listener set on the event, unlike the server, which formats the line with
        // event.getFormat() and the player's display name.
        if (!event.isCancelled()) {
            for (Player recipient : server.getOnlinePlayers()) {
                if (event.getRecipients().contains(recipient)) {
                    recipient.sendMessage("<" + player.getName() + "> " + event.getMessage());
                }
            }
        }
    }

    private void tab(String[] words, String text) {
        String usage = "tab NAME /partial";
        String who = arg(words, 1, usage);
        int slash = text.indexOf('/');
        if (slash < 0) {
            throw new Refusal("Usage: " + usage);
        }
        CommandSender sender = who.equalsIgnoreCase("console") ? server.consoleSender() : player(who);
        String partial = text.substring(slash + 1);
        List<String> completions = new ArrayList<>();
        int space = partial.indexOf(' ');
        if (space < 0) {
            // Every label without a namespace prefix is offered, whatever the sender's
            // permissions, unlike the server, which leaves out commands the sender is not allowed
            // to use.
            for (String key : server.commands().keySet()) {
                if (key.startsWith(partial.toLowerCase(Locale.ROOT)) && !key.contains(":")) {
                    completions.add("/" + key);
                }
            }
        } else {
            String label = partial.substring(0, space).toLowerCase(Locale.ROOT);
            PluginCommand command = server.getPluginCommand(label);
            if (command != null) {
                completions.addAll(command.tabComplete(sender, label, partial.substring(space + 1).split(" ", -1)));
            }
        }
        reply(completions.isEmpty() ? "no completions" : "completions: " + String.join(", ", completions));
    }

    // ---- items ----

    private void give(String[] words) {
        String usage = "give NAME MATERIAL [amount]";
        PlayerImpl player = player(arg(words, 1, usage));
        Material material = material(arg(words, 2, usage));
        int amount = words.length > 3 ? number(words[3]) : 1;
        for (int left = amount; left > 0; left -= material.getMaxStackSize()) {
            player.getInventory().addItem(new ItemStack(material, Math.min(left, material.getMaxStackSize()))).values()
                    .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        }
        reply("Gave " + amount + " " + material + " to " + player.getName());
    }

    private void hold(String[] words) {
        String usage = "hold NAME MATERIAL amount";
        PlayerImpl player = player(arg(words, 1, usage));
        Material material = material(arg(words, 2, usage));
        int amount = number(arg(words, 3, usage));
        player.getInventory().setItemInMainHand(new ItemStack(material, amount));
        reply(player.getName() + " holds " + amount + " " + material);
    }

    private void inv(PlayerImpl player) {
        reply(player.getName() + "'s inventory (main hand: slot " + player.getInventory().getHeldItemSlot() + ")");
        listSlots(player.getInventory().getContents());
        showCursor(player);
    }

    private void view(PlayerImpl player) {
        ViewImpl view = player.openView();
        if (view == null) {
            throw new Refusal(player.getName() + " has no open inventory");
        }
        reply(player.getName() + " views \"" + strip(view.getTitle()) + "\" (" + view.top.getSize() + " slots)");
        listSlots(view.top.getContents());
        showCursor(player);
    }

    private void listSlots(ItemStack[] contents) {
        boolean any = false;
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                reply("  " + slot + ": " + describe(contents[slot]));
                any = true;
            }
        }
        if (!any) {
            reply("  (empty)");
        }
    }

    private void showCursor(PlayerImpl player) {
        ItemStack cursor = player.getItemOnCursor();
        if (!cursor.getType().isAir()) {
            reply("  cursor: " + describe(cursor));
        }
    }

    /** "MATERIAL xN" then the name in quotes, the lore lines and a head's owner, colours stripped. */
    static String describe(ItemStack stack) {
        StringBuilder text = new StringBuilder(stack.getType() + " x" + stack.getAmount());
        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(strip(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                text.append(" lore=[").append(String.join(" | ", meta.getLore().stream().map(Console::strip).toList()))
                        .append(']');
            }
            if (meta instanceof SkullMeta skull && skull.hasOwner()) {
                text.append(" owner=").append(skull.getOwningPlayer().getName());
            }
        }
        return text.toString();
    }

    // ---- inventory clicks ----

    private void click(String[] words) {
        String usage = "click NAME RAWSLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT|MIDDLE|DROP|DOUBLE_CLICK]";
        PlayerImpl player = player(arg(words, 1, usage));
        ViewImpl view = openView(player);
        int raw = number(arg(words, 2, usage));
        ClickType type;
        try {
            type = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
        } catch (IllegalArgumentException unknown) {
            throw new Refusal("Unknown click type: " + words[3]);
        }
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            throw new Refusal("No raw slot " + raw + " (0-" + (view.countSlots() - 1) + ", or -999 outside)");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            reply("click cancelled");
        } else if (player.openView() == view) {
            applyClick(player, view, raw, type);
        }
    }

    /** Moves items as the game does for an uncancelled click. */
    private void applyClick(PlayerImpl player, ViewImpl view, int raw, ClickType type) {
        ItemStack cursor = player.getItemOnCursor().getType().isAir() ? null : player.getItemOnCursor();
        if (raw == InventoryView.OUTSIDE) {
            if (cursor != null && (type == ClickType.LEFT || type == ClickType.RIGHT)) {
                int amount = type == ClickType.LEFT ? cursor.getAmount() : 1;
                player.getWorld().dropItemNaturally(player.getLocation(), withAmount(cursor, amount));
                cursor.setAmount(cursor.getAmount() - amount);
                player.setItemOnCursor(cursor);
            }
            return;
        }
        ItemStack current = view.getItem(raw);
        switch (type) {
            case LEFT, RIGHT -> {
                int placed = type == ClickType.LEFT ? Integer.MAX_VALUE : 1;
                if (cursor == null && current != null) {
                    int take = type == ClickType.LEFT ? current.getAmount() : (current.getAmount() + 1) / 2;
                    player.setItemOnCursor(withAmount(current, take));
                    current.setAmount(current.getAmount() - take);
                    view.setItem(raw, current);
                } else if (cursor != null && current == null) {
                    int put = Math.min(Math.min(placed, cursor.getAmount()), cursor.getMaxStackSize());
                    view.setItem(raw, withAmount(cursor, put));
                    cursor.setAmount(cursor.getAmount() - put);
                    player.setItemOnCursor(cursor);
                } else if (cursor != null && current.isSimilar(cursor)) {
                    int put = Math.min(Math.min(placed, cursor.getAmount()), current.getMaxStackSize() - current.getAmount());
                    current.setAmount(current.getAmount() + Math.max(0, put));
                    cursor.setAmount(cursor.getAmount() - Math.max(0, put));
                    player.setItemOnCursor(cursor);
                } else if (cursor != null) {
                    view.setItem(raw, cursor);
                    player.setItemOnCursor(current);
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                if (current != null) {
                    int top = view.top.getSize();
                    List<Integer> targets = new ArrayList<>();
                    if (raw < top) {
                        for (int slot = view.countSlots() - 1; slot >= top; slot--) {
                            targets.add(slot);
                        }
                    } else {
                        for (int slot = 0; slot < top; slot++) {
                            targets.add(slot);
                        }
                    }
                    moveInto(view, current, targets);
                    view.setItem(raw, current);
                }
            }
            case DROP, CONTROL_DROP -> {
                if (cursor == null && current != null) {
                    int amount = type == ClickType.DROP ? 1 : current.getAmount();
                    player.getWorld().dropItemNaturally(player.getLocation(), withAmount(current, amount));
                    current.setAmount(current.getAmount() - amount);
                    view.setItem(raw, current);
                }
            }
            case DOUBLE_CLICK -> {
                if (cursor != null) {
                    // One pass in slot order takes from full stacks as readily as from partial
                    // ones, unlike the game, which first gathers from stacks that are not full and
                    // only then from full ones.
                    for (int slot = 0; slot < view.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                        ItemStack stack = view.getItem(slot);
                        if (stack != null && stack.isSimilar(cursor)) {
                            int take = Math.min(stack.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                            cursor.setAmount(cursor.getAmount() + take);
                            stack.setAmount(stack.getAmount() - take);
                            view.setItem(slot, stack);
                        }
                    }
                }
            }
            default -> {
                // MIDDLE (creative only) and the other kinds move nothing here
            }
        }
    }

    /** Merges into similar stacks first, then fills empty slots, in the order given; source shrinks. */
    private static void moveInto(ViewImpl view, ItemStack source, List<Integer> targets) {
        int max = source.getMaxStackSize();
        for (int slot : targets) {
            ItemStack stack = view.getItem(slot);
            if (source.getAmount() > 0 && stack != null && stack.isSimilar(source) && stack.getAmount() < max) {
                int moved = Math.min(source.getAmount(), max - stack.getAmount());
                stack.setAmount(stack.getAmount() + moved);
                source.setAmount(source.getAmount() - moved);
            }
        }
        for (int slot : targets) {
            if (source.getAmount() > 0 && view.getItem(slot) == null) {
                int moved = Math.min(source.getAmount(), max);
                view.setItem(slot, withAmount(source, moved));
                source.setAmount(source.getAmount() - moved);
            }
        }
    }

    /** Spreads the cursor evenly over the slots (those empty or holding the same item). */
    private void drag(String[] words) {
        String usage = "drag NAME SLOT...";
        PlayerImpl player = player(arg(words, 1, usage));
        ViewImpl view = openView(player);
        arg(words, 2, usage);
        ItemStack cursor = player.getItemOnCursor();
        if (cursor.getType().isAir()) {
            throw new Refusal(player.getName() + " has nothing on the cursor");
        }
        int per = Math.max(1, cursor.getAmount() / (words.length - 2));
        int remaining = cursor.getAmount();
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            int raw = number(word);
            if (raw < 0 || raw >= view.countSlots()) {
                throw new Refusal("No raw slot " + raw);
            }
            ItemStack existing = view.getItem(raw);
            if (existing != null && !existing.isSimilar(cursor)) {
                continue;
            }
            int have = existing == null ? 0 : existing.getAmount();
            int add = Math.min(Math.min(per, remaining), cursor.getMaxStackSize() - have);
            if (add > 0) {
                newItems.put(raw, withAmount(cursor, have + add));
                remaining -= add;
            }
        }
        ItemStack newCursor = remaining > 0 ? withAmount(cursor, remaining) : null;
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor, cursor.clone(), false, newItems);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            reply("drag cancelled");
        } else if (player.openView() == view) {
            newItems.forEach(view::setItem);
            player.setItemOnCursor(newCursor);
        }
    }

    // ---- the world ----

    private void tp(String[] words) {
        String usage = "tp NAME X Y Z [WORLD]";
        PlayerImpl player = player(arg(words, 1, usage));
        WorldImpl world = server.world(words.length > 5 ? words[5] : player.getWorld().getName());
        if (world == null) {
            throw new Refusal("No world " + words[5] + " (world, world_nether, world_the_end)");
        }
        // Assigns the location field directly, so no PlayerTeleportEvent fires and listeners
        // cannot cancel or redirect the move, unlike Player.teleport on the server.
        player.location = new Location(world, decimal(arg(words, 2, usage)), decimal(arg(words, 3, usage)),
                decimal(arg(words, 4, usage)));
        reply("Teleported " + player.getName() + " to " + player.location.getX() + " " + player.location.getY() + " "
                + player.location.getZ() + " in " + world.getName());
    }

    /** Right-click on a block with the main hand; an uncancelled click on a container opens it. */
    private void interact(PlayerImpl player, WorldImpl.BlockImpl block) {
        if (block.getType().isAir()) {
            throw new Refusal("There is no block at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Sneaking is not checked, so a sneaking player holding an item still opens a container
        // here, unlike the game, which then uses the held item instead of the block.
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            reply("interact cancelled");
        } else if (block.inventory() != null) {
            player.openInventory(block.inventory());
            reply(player.getName() + " opened " + block);
        } else {
            reply(player.getName() + " used " + block);
        }
    }

    private void breakBlock(PlayerImpl player, WorldImpl.BlockImpl block) {
        if (block.getType().isAir()) {
            throw new Refusal("There is no block at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            reply("break cancelled");
        } else {
            String what = block.toString();
            destroy(block);
            reply(player.getName() + " broke " + what);
        }
    }

    private void explode(String[] words) {
        String usage = "explode X Y Z RADIUS [block]";
        WorldImpl.BlockImpl center = block(words, 1, usage);
        double radius = decimal(arg(words, 4, usage));
        List<Block> blocks = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    Block block = center.getWorld().getBlockAt(center.getX() + x, center.getY() + y, center.getZ() + z);
                    // Every non-air block inside the sphere is listed, whatever its blast
                    // resistance, unlike the game, which casts rays that weaken as they pass
                    // through blocks, so resistant blocks such as obsidian and bedrock survive
                    // there.
                    if (x * x + y * y + z * z <= radius * radius && !block.getType().isAir()) {
                        blocks.add(block);
                    }
                }
            }
        }
        // "block" fires the explosion of a block (a bed or respawn anchor) instead of an entity's.
        Event event = words.length > 5 && words[5].equals("block") ? new BlockExplodeEvent(center, blocks, 1.0f)
                : new EntityExplodeEvent(null, center.getLocation(), blocks, 1.0f);
        server.getPluginManager().callEvent(event);
        if (((Cancellable) event).isCancelled()) {
            reply("explosion cancelled");
            return;
        }
        for (Block block : new ArrayList<>(blocks)) {
            destroy((WorldImpl.BlockImpl) block);
        }
        reply("Explosion at " + center.getX() + " " + center.getY() + " " + center.getZ() + " destroyed "
                + blocks.size() + " blocks");
    }

    /** The block becomes air; a container's viewers are closed out and its contents dropped. */
    private static void destroy(WorldImpl.BlockImpl block) {
        InventoryImpl inventory = block.inventory();
        if (inventory != null) {
            inventory.getViewers().forEach(viewer -> viewer.closeInventory());
            for (ItemStack stack : inventory.getContents()) {
                if (stack != null) {
                    block.getWorld().dropItemNaturally(block.getLocation(), stack);
                }
            }
        }
        // The block itself never drops an item, whether it is broken or blown up, unlike the game,
        // which drops it on a break when the tool allows and in an explosion according to the
        // event's yield.
        block.setType(Material.AIR);
    }

    private void put(String[] words) {
        String usage = "put X Y Z MATERIAL amount";
        WorldImpl.BlockImpl block = block(words, 1, usage);
        InventoryImpl inventory = containerOf(block);
        Material material = material(arg(words, 4, usage));
        int amount = number(arg(words, 5, usage));
        int lost = 0;
        for (int left = amount; left > 0; left -= material.getMaxStackSize()) {
            lost += inventory.addItem(new ItemStack(material, Math.min(left, material.getMaxStackSize()))).values()
                    .stream().mapToInt(ItemStack::getAmount).sum();
        }
        reply("Put " + (amount - lost) + " " + material + " into " + block + (lost > 0 ? " (" + lost + " did not fit)" : ""));
    }

    private void container(WorldImpl.BlockImpl block) {
        InventoryImpl inventory = containerOf(block);
        reply(block + " holds:");
        listSlots(inventory.getContents());
    }

    private static InventoryImpl containerOf(WorldImpl.BlockImpl block) {
        InventoryImpl inventory = block.inventory();
        if (inventory == null) {
            throw new Refusal("No container at " + block.getX() + " " + block.getY() + " " + block.getZ()
                    + " (" + block.getType() + ")");
        }
        return inventory;
    }

    // ---- other plug-ins ----

    /** As another plug-in using Vault's Economy would. */
    private void vault(String[] words) {
        String usage = "vault NAME balance|has|deposit|withdraw [amount]";
        OfflinePlayer target = server.getOfflinePlayer(arg(words, 1, usage));
        String action = arg(words, 2, usage).toLowerCase(Locale.ROOT);
        RegisteredServiceProvider<Economy> registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            reply("no economy");
            return;
        }
        Economy economy = registration.getProvider();
        String prefix = "vault " + economy.getName() + " " + action + " " + target.getName();
        if (action.equals("balance")) {
            reply(prefix + ": " + economy.getBalance(target));
            return;
        }
        double amount = decimal(arg(words, 3, usage));
        EconomyResponse response = switch (action) {
            case "has" -> null;
            case "deposit" -> economy.depositPlayer(target, amount);
            case "withdraw" -> economy.withdrawPlayer(target, amount);
            default -> throw new Refusal("Usage: " + usage);
        };
        if (response == null) {
            reply(prefix + " " + amount + ": " + economy.has(target, amount));
        } else {
            reply(prefix + " " + amount + ": success=" + response.transactionSuccess() + " amount=" + response.amount
                    + " balance=" + response.balance + " error=" + response.errorMessage);
        }
    }

    private void papi(String[] words, String text) {
        OfflinePlayer target = server.getOfflinePlayer(arg(words, 1, "papi NAME text"));
        if (server.getPlugin("PlaceholderAPI") == null) {
            reply("PlaceholderAPI not installed");
            return;
        }
        Object result = call(null, "me.clip.placeholderapi.PlaceholderAPI", "setPlaceholders",
                new Class<?>[] {OfflinePlayer.class, String.class}, target, rest(text, 2));
        reply("papi " + target.getName() + ": " + result);
    }

    /** Calls the LuckPerms stand-in's setMeta(UUID, key, value). */
    private void luckPerms(String method, String usage, String[] words, int... argIndexes) {
        OfflinePlayer target = server.getOfflinePlayer(arg(words, 1, usage));
        Plugin plugin = server.getPlugin("LuckPerms");
        if (plugin == null) {
            reply("LuckPerms not installed");
            return;
        }
        Object[] args = new Object[argIndexes.length + 1];
        Class<?>[] types = new Class<?>[argIndexes.length + 1];
        args[0] = target.getUniqueId();
        types[0] = UUID.class;
        for (int i = 0; i < argIndexes.length; i++) {
            args[i + 1] = arg(words, argIndexes[i], usage);
            types[i + 1] = String.class;
        }
        call(plugin, plugin.getClass().getName(), method, types, args);
        reply("LuckPerms " + String.join(" ", Arrays.copyOfRange(words, 2, words.length)) + " set for "
                + target.getName());
    }

    private static Object call(Object target, String className, String method, Class<?>[] types, Object... args) {
        try {
            Class<?> type = target != null ? target.getClass() : Class.forName(className);
            return type.getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException(className + "." + method + " failed", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(className + "." + method + " is missing", exception);
        }
    }

    private void sleep(String[] words) {
        try {
            Thread.sleep((long) (decimal(arg(words, 1, "sleep SECONDS")) * 1000));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- helpers ----

    private void reply(String text) {
        server.deliver("console", text);
    }

    private static String arg(String[] words, int index, String usage) {
        if (words.length <= index) {
            throw new Refusal("Usage: " + usage);
        }
        return words[index];
    }

    /** The text after the first count words, spacing kept. */
    private static String rest(String text, int count) {
        String remaining = text.trim();
        for (int i = 0; i < count; i++) {
            int space = remaining.indexOf(' ');
            remaining = space < 0 ? "" : remaining.substring(space + 1).stripLeading();
        }
        return remaining;
    }

    private PlayerImpl player(String name) {
        PlayerImpl player = (PlayerImpl) server.getPlayerExact(name);
        if (player == null) {
            throw new Refusal(name + " is not online");
        }
        return player;
    }

    /** A known player (online or not) or a new one for this name. */
    private PlayerImpl.Data data(String name) {
        PlayerImpl player = (PlayerImpl) server.getPlayerExact(name);
        if (player != null) {
            return player.data;
        }
        return server.known.computeIfAbsent(StandInServer.uuidOf(name), id -> new PlayerImpl.Data(id, name));
    }

    private static ViewImpl openView(PlayerImpl player) {
        ViewImpl view = player.openView();
        if (view == null) {
            throw new Refusal(player.getName() + " has no open inventory");
        }
        return view;
    }

    private WorldImpl.BlockImpl block(String[] words, int index, String usage) {
        return (WorldImpl.BlockImpl) server.world("world").getBlockAt(number(arg(words, index, usage)),
                number(arg(words, index + 1, usage)), number(arg(words, index + 2, usage)));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new Refusal("Unknown material: " + name);
        }
        return material;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            throw new Refusal("Not a whole number: " + text);
        }
    }

    private static double decimal(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException exception) {
            throw new Refusal("Not a number: " + text);
        }
    }

    private static ItemStack withAmount(ItemStack stack, int amount) {
        ItemStack copy = stack.clone();
        copy.setAmount(amount);
        return copy;
    }

    static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00A7.?", "");
    }

    static String titleCase(String name) {
        StringBuilder text = new StringBuilder();
        for (String word : name.toLowerCase(Locale.ROOT).split("_")) {
            text.append(text.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1));
        }
        return text.toString();
    }
}
