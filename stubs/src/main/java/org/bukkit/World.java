// Stand-in for Bukkit's World: one world of blocks held in memory, with the sign texts on its
// blocks and the items dropped on its ground.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
	private final String name;
	private final Server server;
	private final Map<String, int[]> blocks = new HashMap<String, int[]>();
	private final Map<String, String[]> signs = new HashMap<String, String[]>();
	private final List<Item> drops = new ArrayList<Item>();

	public World(Server server, String name) {
		this.server = server;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Server getServer() {
		return server;
	}

	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}

	public Item dropItemNaturally(Location location, ItemStack item) {
		Item drop = new Item(this, location, item.clone());
		drops.add(drop);
		return drop;
	}

	public void playEffect(Location location, Effect effect, int data) {
	}

	public List<Item> getDrops() {
		return drops;
	}

	/* Raw block storage used by Block: type id and data value, air when absent. */
	public int[] getRaw(int x, int y, int z) {
		int[] raw = blocks.get(x + "," + y + "," + z);
		return raw == null ? new int[] { 0, 0 } : raw;
	}

	public void setRaw(int x, int y, int z, int id, int data) {
		String key = x + "," + y + "," + z;
		if (id == 0) {
			blocks.remove(key);
		} else {
			blocks.put(key, new int[] { id, data });
		}
		if (id != Material.WALL_SIGN.getId() && id != Material.SIGN_POST.getId()) {
			signs.remove(key);
		}
	}

	public String[] getSignLines(int x, int y, int z) {
		String[] lines = signs.get(x + "," + y + "," + z);
		return lines == null ? new String[] { "", "", "", "" } : lines.clone();
	}

	public void setSignLines(int x, int y, int z, String[] lines) {
		signs.put(x + "," + y + "," + z, lines.clone());
	}
}
