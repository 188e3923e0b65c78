// Stand-in for Bukkit's BlockState: a copy of a block's type and data that update() writes back.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class BlockState {
	protected final Block block;
	protected final int typeId;
	protected final MaterialData data;

	public BlockState(Block block) {
		this.block = block;
		this.typeId = block.getTypeId();
		Material type = block.getType();
		this.data = type == Material.WALL_SIGN || type == Material.SIGN_POST ? new org.bukkit.material.Sign(type, block.getData())
				: new MaterialData(type, block.getData());
	}

	public MaterialData getData() {
		return data;
	}

	/* Writes the type and data back; unless forced, only onto a block of the same type. */
	public boolean update(boolean force, boolean applyPhysics) {
		if (block.getTypeId() != typeId && !force) {
			return false;
		}
		block.setTypeIdAndData(typeId, data.getData(), applyPhysics);
		return true;
	}

	public boolean update(boolean force) {
		return update(force, true);
	}
}
