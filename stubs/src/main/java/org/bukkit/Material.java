// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit;

import java.util.Locale;

/**
 * A plain list of materials: the blocks and items the plug-in, its configuration, its tests and the
 * README name, and the container blocks of the stand-in world. Each stacks to 64 unless it gives
 * another size.
 */
public enum Material {
    AIR, STONE, COBBLESTONE, GRASS_BLOCK, DIRT, SAND, BEDROCK, GLASS, BRICKS, OAK_LOG, LIME_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, CHEST, TRAPPED_CHEST, BARREL,
    ENDER_CHEST, HOPPER, DROPPER, DISPENSER, LEVER, SPAWNER, BARRIER, PLAYER_HEAD, SUGAR_CANE, PUMPKIN, SUNFLOWER,
    SHULKER_BOX(1), COAL, RAW_IRON, RAW_GOLD, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, GOLD_NUGGET, DIAMOND,
    EMERALD, REDSTONE, STICK, FLINT, BONE, BONE_MEAL, NETHER_STAR, PAPER, BOOK, WHEAT, WHEAT_SEEDS, NAME_TAG, ARROW,
    COMPASS, CLOCK, APPLE, GOLDEN_APPLE, BREAD, MELON_SLICE, CARROT, POTATO, LIME_DYE, RED_DYE, ENDER_PEARL(16),
    DIAMOND_SWORD(1), ELYTRA(1), WRITABLE_BOOK(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Accepts "minecraft:" names, any case, spaces or dashes for underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replaceAll("[\\s-]+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
