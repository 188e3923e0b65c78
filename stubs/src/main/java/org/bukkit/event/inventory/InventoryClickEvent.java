// Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot of its open window.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Works out the slot and slot type from the raw slot through the view, where Bukkit's takes the
 * slot type as a constructor argument.
 */
public class InventoryClickEvent extends CancellableEvent {
	private final InventoryView view;
	private final int rawSlot;
	private final boolean shift;

	public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift) {
		this.view = view;
		this.rawSlot = rawSlot;
		this.shift = shift;
	}

	public HumanEntity getWhoClicked() {
		return view.getPlayer();
	}

	public InventoryView getView() {
		return view;
	}

	public Inventory getInventory() {
		return view.getTopInventory();
	}

	public int getRawSlot() {
		return rawSlot;
	}

	public int getSlot() {
		return rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
	}

	public InventoryType.SlotType getSlotType() {
		return view.getSlotType(rawSlot);
	}

	public ItemStack getCursor() {
		return view.getCursor();
	}

	public void setCursor(ItemStack item) {
		view.setCursor(item);
	}

	public boolean isShiftClick() {
		return shift;
	}
}
