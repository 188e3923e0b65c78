// Stand-in for Bukkit's Material: the item and block types with Minecraft's numeric ids.
package org.bukkit;

public enum Material {
	AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), SAND(12), GLASS(20), PISTON_STICKY_BASE(29),
	PISTON_BASE(33), PISTON_EXTENSION(34), YELLOW_FLOWER(37), RED_ROSE(38), BROWN_MUSHROOM(39), RED_MUSHROOM(40),
	TNT(46), BOOKSHELF(47), TORCH(50), FIRE(51), CHEST(54), SIGN_POST(63), WALL_SIGN(68), SNOW(78),
	FLINT_AND_STEEL(259, 1), DIAMOND(264), PAINTING(321), SIGN(323, 16), PAPER(339), BOOK(340), BOOK_AND_QUILL(386, 1),
	WRITTEN_BOOK(387, 16), ENCHANTED_BOOK(403, 1);

	private final int id;
	private final int maxStack;

	Material(int id) {
		this(id, 64);
	}

	Material(int id, int maxStack) {
		this.id = id;
		this.maxStack = maxStack;
	}

	public int getId() {
		return id;
	}

	public int getMaxStackSize() {
		return maxStack;
	}

	public boolean isBlock() {
		return id < 256;
	}

	public static Material getMaterial(int id) {
		for (Material m : values()) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	public static Material matchMaterial(String name) {
		try {
			return getMaterial(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			try {
				// Takes the name as given, unlike Bukkit, which also turns spaces into underscores
				// and drops other non-word characters before matching.
				return valueOf(name.toUpperCase());
			} catch (IllegalArgumentException iae) {
				return null;
			}
		}
	}
}
