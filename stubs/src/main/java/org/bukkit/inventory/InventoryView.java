// Stand-in for Bukkit's InventoryView: a player's open window over its own inventory. Raw slots
// count the window first, then the inventory's 27 main slots, then the 9 hotbar slots.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
	/* The raw slot of a click outside the window. */
	public static final int OUTSIDE = -999;

	private final Inventory top;
	private final Inventory bottom;
	private final HumanEntity player;

	public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
		this.top = top;
		this.bottom = bottom;
		this.player = player;
	}

	public Inventory getTopInventory() {
		return top;
	}

	public Inventory getBottomInventory() {
		return bottom;
	}

	public HumanEntity getPlayer() {
		return player;
	}

	public ItemStack getCursor() {
		return player.getItemOnCursor();
	}

	public void setCursor(ItemStack item) {
		player.setItemOnCursor(item);
	}

	public int convertSlot(int rawSlot) {
		if (rawSlot < top.getSize()) {
			return rawSlot;
		}
		int slot = rawSlot - top.getSize();
		return slot < 27 ? slot + 9 : slot - 27;
	}

	public InventoryType.SlotType getSlotType(int rawSlot) {
		if (rawSlot < 0) {
			return InventoryType.SlotType.OUTSIDE;
		}
		if (rawSlot >= top.getSize() && convertSlot(rawSlot) < 9) {
			return InventoryType.SlotType.QUICKBAR;
		}
		return InventoryType.SlotType.CONTAINER;
	}

	/* The inventory a raw slot belongs to. */
	public Inventory getInventory(int rawSlot) {
		return rawSlot < top.getSize() ? top : bottom;
	}
}
