// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** An online player. Each join makes a new one; what lasts (inventory, op, permissions) is in Data. */
final class PlayerImpl implements Player {
    private final StandInServer server;
    final Data data;
    private final ViewImpl craftingView;
    private ViewImpl view;
    private ViewImpl closing;
    private ItemStack cursor;
    boolean online = true;
    boolean sneaking;
    Location location;
    Location target;

    /** What the server keeps of a player, online or not; the OfflinePlayer of a player not online. */
    static final class Data implements OfflinePlayer {
        final UUID uuid;
        final String name;
        boolean op;
        final Map<String, Boolean> permissions = new LinkedHashMap<>();
        final InventoryImpl.PlayerSlots inventory = new InventoryImpl.PlayerSlots();
        Location location;
        volatile PlayerImpl player;

        Data(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return player != null;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public void setOp(boolean value) {
            op = value;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }

        @Override
        public String toString() {
            return "OfflinePlayer{" + name + "}";
        }
    }

    PlayerImpl(StandInServer server, Data data, Location location) {
        this.server = server;
        this.data = data;
        this.location = location;
        this.craftingView = new ViewImpl(this, new InventoryImpl(5, 0, "Crafting"), data.inventory);
    }

    /** The open inventory view, or null when only the player's own inventory is shown. */
    ViewImpl openView() {
        return view;
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public UUID getUniqueId() {
        return data.uuid;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public void sendMessage(String message) {
        if (online && message != null) {
            server.deliver(data.name, message);
        }
    }

    @Override
    public void setOp(boolean value) {
        data.op = value;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.plugins().hasPermission(data.op, data.permissions, name);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return server.plugins().effectivePermissions(this, data.op, data.permissions);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public PlayerInventory getInventory() {
        return data.inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view != null ? view : craftingView;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != null && closing == null) {
            closeInventory();
        }
        view = new ViewImpl(this, (InventoryImpl) inventory, data.inventory);
        ((InventoryImpl) inventory).viewers.add(this);
        return view;
    }

    /** Fires the close event while the view is still open, then puts the cursor back in the inventory. */
    @Override
    public void closeInventory() {
        if (view == null || closing == view) {
            return;
        }
        ViewImpl old = view;
        closing = old;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        } finally {
            closing = null;
        }
        old.top.viewers.remove(this);
        if (view == old) {
            view = null;
        }
        if (cursor != null) {
            ItemStack carried = cursor;
            cursor = null;
            data.inventory.addItem(carried).values()
                    .forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    /** Nothing to resend: the console shows the inventories as they are. */
    @Override
    public void updateInventory() {
    }

    @Override
    public void playSound(Location soundLocation, String sound, float volume, float pitch) {
        // The sound is not played; it is sent to the player as a chat line "(sound <name>)",
        // unlike the real server, which plays it to the client at the given location.
        sendMessage("(sound " + sound + ")");
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // There is no ray trace here: only the block set by the console's look line can be hit,
        // and blocks in between are ignored, unlike the real server, which returns the first block
        // along the line of sight.
        Block block = targetWithin(maxDistance);
        return block == null || block.getType().isAir() ? null : block;
    }

    /** The block set by the console's look line, when it is within reach of the eyes. */
    private Block targetWithin(int maxDistance) {
        if (target == null || target.getWorld() != location.getWorld()) {
            return null;
        }
        double dx = target.getBlockX() + 0.5 - location.getX();
        // The eye height is fixed at 1.62 even when sneaking, unlike the real server, where
        // sneaking lowers it. For example, at Y 64.0 a target block at Y 65 gives dy = 65.5 -
        // 65.62 = -0.12.
        double dy = target.getBlockY() + 0.5 - (location.getY() + 1.62);
        double dz = target.getBlockZ() + 0.5 - location.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? target.getBlock() : null;
    }

    @Override
    public String toString() {
        return "Player{" + data.name + "}";
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public int hashCode() {
        return Objects.hash(data.uuid);
    }
}
