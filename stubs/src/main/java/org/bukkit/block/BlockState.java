// Stand-in for Bukkit's BlockState: a copy of a block's type and data that update() writes back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {
	protected final Block block;
	protected final int typeId;
	protected final byte data;

	public BlockState(Block block) {
		this.block = block;
		this.typeId = block.getTypeId();
		this.data = block.getData();
	}

	public Block getBlock() {
		return block;
	}

	public Material getType() {
		return Material.getMaterial(typeId);
	}

	public Location getLocation() {
		return block.getLocation();
	}

	public boolean update(boolean force) {
		if (block.getTypeId() != typeId && !force) {
			return false;
		}
		block.setTypeIdAndData(typeId, data, false);
		return true;
	}

	public boolean update() {
		return update(false);
	}
}
