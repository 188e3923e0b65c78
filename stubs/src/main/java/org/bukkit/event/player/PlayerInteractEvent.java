// Stand-in for Bukkit's PlayerInteractEvent: a player clicks a block or the air.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's event, this stub has no getItem() or hasItem(); the held item shows only through
 * isBlockInHand.
 */
public class PlayerInteractEvent extends CancellableEvent {
	private final Player player;
	private final Action action;
	private final ItemStack item;
	private final Block clicked;
	private final BlockFace face;

	public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, BlockFace face) {
		this.player = player;
		this.action = action;
		this.item = item;
		this.clicked = clicked;
		this.face = face;
	}

	public Player getPlayer() {
		return player;
	}

	public Action getAction() {
		return action;
	}

	public Block getClickedBlock() {
		return clicked;
	}

	public BlockFace getBlockFace() {
		return face;
	}

	public boolean isBlockInHand() {
		return item != null && item.getType().isBlock() && item.getTypeId() != 0;
	}
}
