// Stand-in for Bukkit's BlockPistonExtendEvent: a piston pushes the blocks in front of it.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.CancellableEvent;

public class BlockPistonExtendEvent extends CancellableEvent {
	private final Block block;
	private final List<Block> blocks;
	private final BlockFace direction;

	public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
		this.block = block;
		this.blocks = blocks;
		this.direction = direction;
	}

	public Block getBlock() {
		return block;
	}

	/**
	 * Gives back the list passed in, which callers can change, where Bukkit's gives a read-only
	 * view.
	 */
	public List<Block> getBlocks() {
		return blocks;
	}

	public BlockFace getDirection() {
		return direction;
	}

	public boolean isSticky() {
		return block.getType() == org.bukkit.Material.PISTON_STICKY_BASE;
	}
}
