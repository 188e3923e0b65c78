// Stand-in for Bukkit's PlayerInventory: 36 slots, 0 to 8 the hotbar, one of them held.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
	private int held;

	public PlayerInventory(InventoryHolder holder) {
		super(holder, InventoryType.PLAYER, 36, "container.inventory");
	}

	public int getHeldItemSlot() {
		return held;
	}

	public void setHeldItemSlot(int slot) {
		held = slot;
	}

	public ItemStack getItemInHand() {
		ItemStack item = getItem(held);
		return item == null ? new ItemStack(Material.AIR) : item;
	}
}
