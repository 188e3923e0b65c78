// Stand-in for Bukkit's material Sign: a wall sign's data value is the way it faces (2 north,
// 3 south, 4 west, 5 east).
package org.bukkit.material;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class Sign extends MaterialData {
	private static final BlockFace[] WALL = { null, null, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.WEST, BlockFace.EAST };

	public Sign(Material type, byte data) {
		super(type, data);
	}

	public void setFacingDirection(BlockFace face) {
		for (byte data = 2; data <= 5; data++) {
			if (WALL[data] == face) {
				setData(data);
			}
		}
	}
}
