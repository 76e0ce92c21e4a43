// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

/** A world and a point in it. */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(this);
    }

    public double distanceSquared(Location other) {
        if (other == null || other.world == null || world == null || !world.getName().equals(other.world.getName())) {
            throw new IllegalArgumentException("Cannot measure distance between "
                    + (world == null ? null : world.getName()) + " and "
                    + (other == null || other.world == null ? null : other.world.getName()));
        }
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality covers only world and coordinates because this stub has no yaw or pitch, while
        // Paper's Location also compares yaw and pitch.
        return obj instanceof Location other && Objects.equals(world, other.world)
                && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        // The hash uses the world's name. Paper's Location hashes the World object itself, plus
        // yaw and pitch.
        return Objects.hash(world == null ? null : world.getName(), x, y, z);
    }

    @Override
    public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
