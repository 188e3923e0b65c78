// Stand-in for Bukkit's BlockPistonRetractEvent: a piston pulls back; the direction is the way
// it faces, and a sticky one pulls the block two along that way.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.CancellableEvent;

public class BlockPistonRetractEvent extends CancellableEvent {
	private final Block block;
	private final BlockFace direction;

	public BlockPistonRetractEvent(Block block, BlockFace direction) {
		this.block = block;
		this.direction = direction;
	}

	public Block getBlock() {
		return block;
	}

	public BlockFace getDirection() {
		return direction;
	}

	public boolean isSticky() {
		return block.getType() == org.bukkit.Material.PISTON_STICKY_BASE;
	}
}
