// Stand-in for Bukkit's Block: one position of the in-memory world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public World getWorld() {
		return world;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public Material getType() {
		return Material.getMaterial(getTypeId());
	}

	public int getTypeId() {
		return world.getRaw(x, y, z)[0];
	}

	public byte getData() {
		return (byte) world.getRaw(x, y, z)[1];
	}

	public void setType(Material type) {
		world.setRaw(x, y, z, type.getId(), 0);
	}

	public boolean setTypeIdAndData(int type, byte data, boolean applyPhysics) {
		world.setRaw(x, y, z, type, data);
		return true;
	}

	public Block getRelative(BlockFace face) {
		return getRelative(face, 1);
	}

	public Block getRelative(BlockFace face, int distance) {
		return world.getBlockAt(x + face.getModX() * distance, y + face.getModY() * distance, z + face.getModZ() * distance);
	}

	/* The face of this block that touches the given block, or null when they do not touch. */
	public BlockFace getFace(Block block) {
		for (BlockFace face : BlockFace.values()) {
			if (getRelative(face).equals(block)) {
				return face;
			}
		}
		return null;
	}

	public BlockState getState() {
		Material type = getType();
		return type == Material.WALL_SIGN || type == Material.SIGN_POST ? new Sign(this) : new BlockState(this);
	}

	/* Breaks the block as a player's tool would, dropping what the block drops. */
	public boolean breakNaturally() {
		Material type = getType();
		if (type == Material.AIR) {
			return false;
		}
		setType(Material.AIR);
		ItemStack drop = drops(type);
		if (drop != null) {
			world.dropItemNaturally(getLocation(), drop);
		}
		return true;
	}

	/* What a broken block of this type drops: a bookshelf 3 books, a sign a sign item. */
	public static ItemStack drops(Material type) {
		switch (type) {
		case AIR: case FIRE: case PISTON_EXTENSION: case GLASS:
			return null;
		case BOOKSHELF:
			return new ItemStack(Material.BOOK, 3);
		case WALL_SIGN: case SIGN_POST:
			return new ItemStack(Material.SIGN);
		case GRASS:
			return new ItemStack(Material.DIRT);
		case STONE:
			return new ItemStack(Material.COBBLESTONE);
		default:
			return new ItemStack(type);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Block && ((Block) o).world == world && ((Block) o).x == x && ((Block) o).y == y && ((Block) o).z == z;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}

	@Override
	public String toString() {
		return getType() + " at " + x + " " + y + " " + z;
	}
}
