// Stand-in for Bukkit's Player: an online player with permissions, a place, a gaze and the
// messages the console host prints.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
	private final Set<String> permissions = new HashSet<String>();
	private double[] gaze = { 1, 0, 0 };

	public Player(String name, Location location) {
		super(name, location);
	}

	@Override
	public Player getPlayer() {
		return this;
	}

	@Override
	public void sendMessage(String message) {
		getServer().print("[" + getName() + "] " + message);
	}

	@Override
	public boolean hasPermission(String permission) {
		return permissions.contains(permission.toLowerCase());
	}

	public void addPermission(String permission) {
		permissions.add(permission.toLowerCase());
	}

	public Location getEyeLocation() {
		return new Location(getWorld(), location.getX(), location.getY() + 1.62, location.getZ());
	}

	/* Turns the player to face the middle of the given block. */
	public void lookAt(int x, int y, int z) {
		Location eye = getEyeLocation();
		gaze = new double[] { x + 0.5 - eye.getX(), y + 0.5 - eye.getY(), z + 0.5 - eye.getZ() };
	}

	/*
	 * Walks the face-adjacent blocks along the gaze, from the block at the eyes, and stops after
	 * the first block whose id is not in transparent (null: air only), or after maxDistance
	 * blocks.
	 */
	public List<Block> getLineOfSight(HashSet<Byte> transparent, int maxDistance) {
		List<Block> blocks = new ArrayList<Block>();
		Location eye = getEyeLocation();
		double[] pos = { eye.getX(), eye.getY(), eye.getZ() };
		int[] cell = { eye.getBlockX(), eye.getBlockY(), eye.getBlockZ() };
		int[] step = new int[3];
		double[] next = new double[3], delta = new double[3];
		for (int i = 0; i < 3; i++) {
			step[i] = gaze[i] > 0 ? 1 : -1;
			delta[i] = gaze[i] == 0 ? Double.MAX_VALUE : Math.abs(1 / gaze[i]);
			double edge = gaze[i] > 0 ? cell[i] + 1 - pos[i] : pos[i] - cell[i];
			next[i] = gaze[i] == 0 ? Double.MAX_VALUE : edge * delta[i];
		}
		while (blocks.size() < maxDistance) {
			Block block = getWorld().getBlockAt(cell[0], cell[1], cell[2]);
			blocks.add(block);
			int id = block.getTypeId();
			if (transparent == null ? id != 0 : !transparent.contains((byte) id)) {
				break;
			}
			int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
			cell[axis] += step[axis];
			next[axis] += delta[axis];
		}
		return blocks;
	}
}
