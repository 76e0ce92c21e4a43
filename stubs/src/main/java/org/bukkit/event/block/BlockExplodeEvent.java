// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block explodes; the blocks still in blockList() afterwards are destroyed. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private boolean cancelled;

    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) {
        super(what);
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
