// Stand-in for Bukkit's InventoryType and its slot types.
package org.bukkit.event.inventory;

public enum InventoryType {
	CHEST, PLAYER, CRAFTING;

	public enum SlotType {
		CONTAINER, QUICKBAR, OUTSIDE
	}
}
