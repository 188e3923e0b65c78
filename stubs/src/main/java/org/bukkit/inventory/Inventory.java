// Stand-in for Bukkit's Inventory: numbered slots of item stacks, shared by their viewers.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
	private final InventoryHolder holder;
	private final InventoryType type;
	private final ItemStack[] items;
	private final String title;
	private final List<HumanEntity> viewers = new ArrayList<HumanEntity>();

	public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
		this.holder = holder;
		this.type = type;
		this.items = new ItemStack[size];
		this.title = title;
	}

	public int getSize() {
		return items.length;
	}

	public String getName() {
		return title;
	}

	public InventoryHolder getHolder() {
		return holder;
	}

	public InventoryType getType() {
		return type;
	}

	/* The live list, as a server gives it: closing a viewer's window takes it off this list. */
	public List<HumanEntity> getViewers() {
		return viewers;
	}

	/* Stand-in only: a player's window opens or closes on this inventory. */
	public void setViewing(HumanEntity viewer, boolean viewing) {
		viewers.remove(viewer);
		if (viewing) {
			viewers.add(viewer);
		}
	}

	public ItemStack getItem(int index) {
		return items[index];
	}

	/* Stores a copy, as a server does; getItem gives the stored stack itself. */
	public void setItem(int index, ItemStack item) {
		items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
	}

	public int firstEmpty() {
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/* Puts the items into similar stacks first, then into empty slots; returns what did not fit. */
	public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
		HashMap<Integer, ItemStack> left = new HashMap<Integer, ItemStack>();
		for (int n = 0; n < add.length; n++) {
			ItemStack item = add[n].clone();
			for (int i = 0; i < items.length && item.getAmount() > 0; i++) {
				if (items[i] != null && items[i].isSimilar(item)) {
					int moved = Math.min(item.getAmount(), item.getMaxStackSize() - items[i].getAmount());
					if (moved > 0) {
						items[i].setAmount(items[i].getAmount() + moved);
						item.setAmount(item.getAmount() - moved);
					}
				}
			}
			while (item.getAmount() > 0 && firstEmpty() >= 0) {
				ItemStack put = item.clone();
				put.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
				items[firstEmpty()] = put;
				item.setAmount(item.getAmount() - put.getAmount());
			}
			if (item.getAmount() > 0) {
				left.put(n, item);
			}
		}
		return left;
	}

	public boolean contains(Material material) {
		return !all(material).isEmpty();
	}

	public HashMap<Integer, ? extends ItemStack> all(Material material) {
		HashMap<Integer, ItemStack> found = new HashMap<Integer, ItemStack>();
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && items[i].getType() == material) {
				found.put(i, items[i]);
			}
		}
		return found;
	}
}
