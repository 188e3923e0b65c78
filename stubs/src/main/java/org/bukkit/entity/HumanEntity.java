// Stand-in for Bukkit's HumanEntity: a player's body with its inventory, the item on its cursor
// and the window it has open.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity implements InventoryHolder {
	private final String name;
	private final UUID uuid;
	private final PlayerInventory inventory = new PlayerInventory(this);
	private InventoryView view;
	private ItemStack cursor;

	public HumanEntity(String name, Location location) {
		super(location);
		this.name = name;
		this.uuid = offlineId(name);
	}

	/* Stand-in only: the UUID an offline-mode server derives from a player's name. */
	public static UUID offlineId(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	public ItemStack getItemInHand() {
		return inventory.getItemInHand();
	}

	public ItemStack getItemOnCursor() {
		return cursor == null ? new ItemStack(Material.AIR) : cursor;
	}

	public void setItemOnCursor(ItemStack item) {
		cursor = item == null || item.getType() == Material.AIR ? null : item.clone();
	}

	/* The open window, or the player's own inventory view when none is open. */
	public InventoryView getOpenInventory() {
		return view != null ? view : new InventoryView(new Inventory(null, InventoryType.CRAFTING, 5, "Crafting"), inventory, this);
	}

	public boolean hasWindowOpen() {
		return view != null;
	}

	public InventoryView openInventory(Inventory inv) {
		if (view != null) {
			closeInventory();
		}
		view = new InventoryView(inv, inventory, this);
		inv.setViewing(this, true);
		return view;
	}

	/* Fires InventoryCloseEvent while this player is still a viewer, then leaves the window. */
	public void closeInventory() {
		if (view == null) {
			return;
		}
		InventoryView closing = view;
		getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
		closing.getTopInventory().setViewing(this, false);
		if (view == closing) {
			view = null;
		}
		if (cursor != null) {
			inventory.addItem(cursor);
			cursor = null;
		}
	}
}
