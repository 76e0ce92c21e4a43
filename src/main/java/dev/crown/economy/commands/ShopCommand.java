/*
 * Drives the player shops command for players only, answering help before anything else, even
 * while player shops are disabled. No arguments open the browse GUI, and a lower-cased first
 * argument is dispatched to one handler per subcommand, with delete/remove and mine/list as
 * aliases. Most handlers start from resolveShop, which picks one of the caller's shops from an
 * optional trailing name and sends any error itself, so a null result only means stop. Handlers
 * call ShopManager for the change and turn its result code into a configured message, and edits
 * made here directly on a shop are followed by markDirty.
 */
package dev.crown.economy.commands;

import dev.crown.economy.CrownEconomy;
import dev.crown.economy.gui.shop.ShopBrowseGUI;
import dev.crown.economy.gui.shop.ShopListGUI;
import dev.crown.economy.gui.shop.ShopManageGUI;
import dev.crown.economy.shop.PlayerShop;
import dev.crown.economy.shop.ShopItem;
import dev.crown.economy.shop.ShopManager;
import dev.crown.economy.utils.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The player side of {@code /shop} — the player shops feature.
 *
 * <pre>
 *   /shop                       browse all open shops
 *   /shop create &lt;name...&gt;       create a shop
 *   /shop mine                  your shops
 *   /shop delete [shop]         delete a shop
 *   /shop link [shop]           link the container you are looking at
 *   /shop unlink [shop]         unlink the container
 *   /shop add &lt;buy&gt; [sell] [shop]  add the item in hand
 *   /shop restock [shop]        pull stock from the linked container
 *   /shop toggle [shop]         open/close the shop
 *   /shop manage [shop]         full management GUI
 * </pre>
 *
 * [shop] is optional whenever the player owns exactly one.
 */
public class ShopCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion; the remove and list aliases are accepted by onCommand but not
     * suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "create", "delete", "mine", "link", "unlink", "add", "restock", "toggle", "manage");

    private final CrownEconomy plugin;

    public ShopCommand(CrownEconomy plugin) {
        this.plugin = plugin;
    }

    /**
     * Only create, mine and the bare browse check a permission here; the shop-specific handlers
     * rely on resolveShop, which looks shops up by the caller's UUID.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("general.player-only"));
            return true;
        }

        // Help is shown even when player shops are disabled.
        if (args.length > 0 && (args[0].equalsIgnoreCase("help") || args[0].equals("?"))) {
            sendHelp(player);
            return true;
        }

        if (!plugin.getShopManager().isEnabled()) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.disabled"));
            return true;
        }

        // `/shop` alone opens the shop browser.
        if (args.length == 0) {
            if (!player.hasPermission("crowneconomy.shop.use")) {
                player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
                return true;
            }
            new ShopBrowseGUI(plugin, player).open();
            return true;
        }

        // The switch is on a Locale.ROOT lower-case copy, so CREATE and Create both reach
        // handleCreate, while the unknown-subcommand message below shows the text as typed.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> handleCreate(player, args);
            case "delete", "remove" -> handleDelete(player, args);
            case "mine", "list" -> handleMine(player);
            case "manage" -> handleManage(player, args);
            case "link" -> handleLink(player, args);
            case "unlink" -> handleUnlink(player, args);
            case "add" -> handleAdd(player, args);
            case "restock" -> handleRestock(player, args);
            case "toggle" -> handleToggle(player, args);
            default -> {
                // This message fills its placeholder with a plain replace rather than the
                // placeholder map used elsewhere, and the full help follows.
                player.sendMessage(plugin.getConfigManager().getMessage("player-shops.unknown-subcommand")
                        .replace("{subcommand}", args[0]));
                sendHelp(player);
            }
        }
        return true;
    }

    /**
     * Sends twelve configured lines in this fixed order, header first and footer last.
     */
    private void sendHelp(Player player) {
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.header"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.title"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.open"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.create"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.delete"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.mine"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.link"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.unlink"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.add"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.restock"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.toggle"));
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.help.footer"));
    }

    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("crowneconomy.shop.create")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.usage.create"));
            return;
        }

        // Everything after create is the name, so /shop create Iron Depot yields Iron Depot. It is
        // stripped by MessageUtil.strip before the manager sees it, and the same stripped text is
        // shown back.
        String name = MessageUtil.strip(joinArgs(args, 1));
        ShopManager.CreateResult result = plugin.getShopManager().createShop(player, name);
        // Limit and cost are read after createShop and built for every outcome, though each
        // message uses only the placeholders it needs.
        Map<String, String> placeholders = Map.of(
                "{shop}", name,
                "{limit}", String.valueOf(plugin.getShopManager().getShopLimit(player)),
                "{cost}", plugin.getConfigManager().formatPrice(plugin.getShopManager().getCreationCost())
        );

        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.created", placeholders));
            case DISABLED -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.disabled"));
            case LIMIT_REACHED -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.shop-limit", placeholders));
            case NAME_TAKEN -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.name-taken", placeholders));
            case NOT_ENOUGH_MONEY -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.creation-cost", placeholders));
        }
    }

    private void handleDelete(Player player, String[] args) {
        PlayerShop shop = resolveShop(player, args, 1);
        if (shop == null) return;

        // The display name is read from the same shop object after deletion, so the confirmation
        // still names it.
        plugin.getShopManager().deleteShop(shop);
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.deleted",
                Map.of("{shop}", shop.getDisplayName())));
    }

    private void handleMine(Player player) {
        if (!player.hasPermission("crowneconomy.shop.use")) {
            player.sendMessage(plugin.getConfigManager().getMessage("general.no-permission"));
            return;
        }
        new ShopListGUI(plugin, player).open();
    }

    /**
     * The GUI is only opened for a shop that resolveShop returned, so it always starts from a
     * non-null shop.
     */
    private void handleManage(Player player, String[] args) {
        PlayerShop shop = resolveShop(player, args, 1);
        if (shop == null) return;
        new ShopManageGUI(plugin, player, shop).open();
    }

    private void handleLink(Player player, String[] args) {
        PlayerShop shop = resolveShop(player, args, 1);
        if (shop == null) return;

        // Links the block at the crosshair, up to 6 blocks away.
        Block target = player.getTargetBlockExact(6);
        // The target block is null when nothing is within six blocks; it is passed on as-is, and
        // the manager's result decides the reply.
        ShopManager.LinkResult result = plugin.getShopManager().linkContainer(player, shop, target);
        // The container description is read after linking, so a successful link reports the new
        // container, and the no-container label falls back to None.
        Map<String, String> placeholders = Map.of(
                "{shop}", shop.getDisplayName(),
                "{container}", shop.getContainerDescription(
                        plugin.getConfigManager().getGuiLabel("shops.labels.no-container", "None"))
        );

        // Result codes not listed here send nothing.
        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.container-linked", placeholders));
            case NOT_A_CONTAINER -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.not-a-container"));
            case ALREADY_LINKED -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.container-taken"));
            case NOT_OWNER -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.not-shop-owner"));
            default -> { }
        }
    }

    private void handleUnlink(Player player, String[] args) {
        PlayerShop shop = resolveShop(player, args, 1);
        if (shop == null) return;

        // Unlinking has no result code to check here and is always confirmed.
        plugin.getShopManager().unlinkContainer(shop);
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.container-unlinked",
                Map.of("{shop}", shop.getDisplayName())));
    }

    private void handleAdd(Player player, String[] args) {
        // The layout is add, buy price, optional sell price, then optional shop name, and the name
        // can only start at the fourth argument. /shop add 10 5 Iron Depot targets Iron Depot,
        // while /shop add 10 Iron Depot reads Iron as the sell price and fails as an invalid
        // price.
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.usage.add"));
            return;
        }

        double buyPrice = parsePrice(args[1]);
        double sellPrice = args.length > 2 ? parsePrice(args[2]) : 0;
        // Because parsePrice clamps negatives to 0, this test only catches the -1 it returns for
        // unusable text; an omitted sell price is 0.
        if (buyPrice < 0 || sellPrice < 0) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.invalid-price"));
            return;
        }

        // /shop add <buy> <sell>          -> own shop, if there is only one
        // /shop add <buy> <sell> <name>   -> that shop
        PlayerShop shop = resolveShop(player, args, args.length > 3 ? 3 : args.length);
        if (shop == null) return;

        // The held item is checked only after a shop is resolved, so a player with no shops hears
        // about that first.
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.no-item-hand"));
            return;
        }

        // The copy keeps the held count fixed, both as the listing template and as the amount to
        // remove, independent of later changes to the inventory stack.
        ItemStack template = hand.clone();
        ShopManager.StockResult result = plugin.getShopManager().addItem(shop, template, buyPrice, sellPrice);
        Map<String, String> placeholders = Map.of(
                "{item}", MessageUtil.getItemName(template),
                "{shop}", shop.getDisplayName(),
                "{buy-price}", plugin.getConfigManager().formatPrice(buyPrice),
                "{sell-price}", plugin.getConfigManager().formatPrice(sellPrice),
                "{max}", String.valueOf(plugin.getShopManager().getMaxItemsPerShop())
        );

        switch (result) {
            // The listing is created by addItem before any items leave the inventory; only then is
            // the stack removed and credited.
            case SUCCESS -> {
                // The held items move into the shop's stock; whatever could not be
                // removed from the inventory is not counted.
                int missing = player.getInventory().removeItem(template).values().stream()
                        .mapToInt(ItemStack::getAmount).sum();
                ShopItem added = shop.findSimilar(template);
                if (added != null) {
                    // Worked example: a template of 64 with 10 left over in removeItem's result
                    // adds 54 to stock. A null from findSimilar leaves stock unchanged.
                    added.addStock(template.getAmount() - missing);
                }
                // Stock was changed directly on the listing, so the manager is told its data
                // changed.
                plugin.getShopManager().markDirty();
                player.sendMessage(plugin.getConfigManager().getMessage("player-shops.item-added", placeholders));
            }
            case NO_ITEM -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.no-item-hand"));
            case BLACKLISTED -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.item-blacklisted"));
            case ITEM_LIMIT_REACHED -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.item-limit", placeholders));
            case INVALID_PRICE -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.invalid-price"));
            case DUPLICATE -> player.sendMessage(plugin.getConfigManager().getMessage("player-shops.item-duplicate", placeholders));
        }
    }

    private void handleRestock(Player player, String[] args) {
        PlayerShop shop = resolveShop(player, args, 1);
        if (shop == null) return;

        // The moved count comes back from the manager and is reported even when it is zero.
        int moved = plugin.getShopManager().restockShop(shop);
        player.sendMessage(plugin.getConfigManager().getMessage("player-shops.restocked", Map.of(
                "{amount}", String.valueOf(moved),
                "{shop}", shop.getDisplayName()
        )));
    }

    private void handleToggle(Player player, String[] args) {
        PlayerShop shop = resolveShop(player, args, 1);
        if (shop == null) return;

        // The flip is done here on the shop object, then markDirty records the edit. The message
        // reads isOpen after the flip, so opening reports shop-opened and closing reports the
        // owner's closed message.
        shop.setOpen(!shop.isOpen());
        plugin.getShopManager().markDirty();

        player.sendMessage(plugin.getConfigManager().getMessage(
                shop.isOpen() ? "player-shops.shop-opened" : "player-shops.shop-closed-owner",
                Map.of("{shop}", shop.getDisplayName())));
    }

    /**
     * The shop the player means: the one named after the subcommand, or — when
     * they own exactly one — no name at all. A player who owns several and named
     * none is told to choose, and never silently given one of them.
     */
    private PlayerShop resolveShop(Player player, String[] args, int nameIndex) {
        // The no-shops message wins over everything else, even when a name was given.
        List<PlayerShop> owned = plugin.getShopManager().getShops(player.getUniqueId());
        if (owned.isEmpty()) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.no-shops"));
            return null;
        }

        // A name, when present, is looked up among the caller's shops by UUID, and the number of
        // shops owned no longer matters.
        if (args.length > nameIndex) {
            String name = joinArgs(args, nameIndex);
            PlayerShop shop = plugin.getShopManager().getShopByName(player.getUniqueId(), name);
            if (shop == null) {
                player.sendMessage(plugin.getConfigManager().getMessage("player-shops.shop-not-found",
                        Map.of("{shop}", name)));
                return null;
            }
            return shop;
        }

        if (owned.size() > 1) {
            player.sendMessage(plugin.getConfigManager().getMessage("player-shops.specify-shop"));
            return null;
        }

        // Exactly one shop remains here, since the empty and several-shop cases were handled
        // above.
        return owned.get(0);
    }

    private String joinArgs(String[] args, int from) {
        // Joins from the given index to the end with single spaces, so link My Shop from index 1
        // gives My Shop. A start equal to the array length gives an empty string.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
    }

    /** A {@code -1} means "not a usable price", which callers treat as an error. */
    private double parsePrice(String raw) {
        try {
            // Commas are dropped and negative values are clamped to 0, so only unparseable text,
            // NaN and infinity return -1.
            double price = Double.parseDouble(raw.replace(",", ""));
            // Examples: 1,250.5 parses as 1250.5, -5 becomes 0, and abc or NaN yields -1.
            return Double.isFinite(price) ? Math.max(0, price) : -1;
        }
        catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * The first argument is matched against SUBCOMMANDS by prefix; later arguments get context
     * suggestions only for players.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(entry -> entry.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }

        if (!(sender instanceof Player player)) {
            return List.of();
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Shop names are offered for the optional shop argument of these subcommands without
        // prefix filtering, and a multi-word name is offered as one entry.
        if (args.length == 2 && List.of("delete", "remove", "link", "unlink", "restock", "toggle", "manage").contains(sub)) {
            List<String> names = new ArrayList<>();
            for (PlayerShop shop : plugin.getShopManager().getShops(player.getUniqueId())) {
                names.add(shop.getDisplayName());
            }
            return names;
        }

        if (args.length == 2 && sub.equals("add")) {
            // Sample buy prices for the first price argument of add.
            return List.of("10", "100", "500", "1000");
        }

        // Nothing is suggested past these positions, including create names and the shop name of
        // add.
        return List.of();
    }
}
