// Part of the stand-in server (the Paper server API stand-in), written for this project's tests
// and console.
package standin.server;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world of blocks (air unless placed) and the inventories of its container blocks. */
final class WorldImpl implements World {
    private final StandInServer server;
    private final String name;
    final Map<String, Material> blocks = new ConcurrentHashMap<>();
    final Map<String, InventoryImpl> containers = new ConcurrentHashMap<>();

    WorldImpl(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    /** Slots of a container block, 0 for other blocks. */
    static int containerSize(Material type) {
        return switch (type) {
            case CHEST, TRAPPED_CHEST, BARREL -> 27;
            case HOPPER -> 5;
            case DISPENSER, DROPPER -> 9;
            // Other container blocks, such as furnaces and brewing stands, get 0 here, so getState
            // gives them a plain state that is no Container, unlike Bukkit, where Furnace and
            // BrewingStand are Containers.
            default -> type.name().endsWith("SHULKER_BOX") ? 27 : 0;
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new BlockImpl(x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Prints the drop to the console. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Nothing is spawned in this stub, unlike Bukkit, which puts an item entity into the world
        // near the location; the returned Item is not part of any world.
        server.out("[" + name + "] dropped " + Console.describe(item) + " at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
        return new Item() { };
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    /** A new type drops the container inventory the block had (its contents are gone). */
    void setTypeAt(int x, int y, int z, Material type) {
        String key = key(x, y, z);
        Material old = typeAt(x, y, z);
        if (type.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, type);
        }
        if (old != type) {
            containers.remove(key);
        }
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    /** A block position; equal to another with the same world and coordinates. */
    final class BlockImpl implements Block {
        private final int x;
        private final int y;
        private final int z;

        BlockImpl(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public Material getType() {
            return typeAt(x, y, z);
        }

        @Override
        public void setType(Material type) {
            setTypeAt(x, y, z, type);
        }

        @Override
        public Location getLocation() {
            return new Location(WorldImpl.this, x, y, z);
        }

        @Override
        public World getWorld() {
            return WorldImpl.this;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public BlockState getState() {
            Material type = getType();
            return containerSize(type) > 0 ? new ContainerState(this) : new StateImpl(this);
        }

        /** The container inventory, created on first use; null when this is no container. */
        InventoryImpl inventory() {
            Material type = getType();
            if (containerSize(type) == 0) {
                return null;
            }
            return containers.computeIfAbsent(key(x, y, z), k -> new InventoryImpl(containerSize(type),
                    containerSize(type), Console.titleCase(type.name().endsWith("SHULKER_BOX") ? "SHULKER_BOX"
                    : type == Material.TRAPPED_CHEST ? "CHEST" : type.name())));
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof BlockImpl other && other.getWorld() == getWorld() && x == other.x && y == other.y
                    && z == other.z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, x, y, z);
        }

        @Override
        public String toString() {
            return getType() + " at " + x + " " + y + " " + z;
        }
    }

    /** A block's state. */
    static class StateImpl implements BlockState {
        final BlockImpl block;

        StateImpl(BlockImpl block) {
            this.block = block;
        }
    }

    /** A container block's state; its inventory is the block's own. */
    static final class ContainerState extends StateImpl implements Container {
        ContainerState(BlockImpl block) {
            super(block);
        }

        @Override
        public InventoryImpl getInventory() {
            return block.inventory();
        }
    }
}
