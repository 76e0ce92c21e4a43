// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An entity explodes; the blocks still in blockList() afterwards are destroyed. */
public class EntityExplodeEvent extends Event implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield) {
        this.blocks = blocks;
    }

    public List<Block> blockList() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
