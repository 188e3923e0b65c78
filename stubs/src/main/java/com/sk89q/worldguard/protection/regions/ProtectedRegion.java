// Stand-in for WorldGuard's ProtectedRegion: a cuboid with an id, members and owners.
package com.sk89q.worldguard.protection.regions;

import java.util.HashSet;
import java.util.Set;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.LocalPlayer;

public class ProtectedRegion {
	private final String id;
	private final int[] min, max;
	private final Set<String> members = new HashSet<String>();
	private final Set<String> owners = new HashSet<String>();

	public ProtectedRegion(String id, int[] a, int[] b) {
		this.id = id;
		min = new int[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]) };
		max = new int[] { Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]) };
	}

	public String getId() {
		return id;
	}

	public boolean contains(Vector v) {
		return v.getBlockX() >= min[0] && v.getBlockX() <= max[0] && v.getBlockY() >= min[1] && v.getBlockY() <= max[1]
				&& v.getBlockZ() >= min[2] && v.getBlockZ() <= max[2];
	}

	public Set<String> getMemberNames() {
		return members;
	}

	public Set<String> getOwnerNames() {
		return owners;
	}

	/**
	 * Checks only this region's direct owners, unlike WorldGuard, which also checks parent regions
	 * and groups; names must be stored in lower case to match.
	 */
	public boolean isOwner(LocalPlayer player) {
		return owners.contains(player.getName().toLowerCase());
	}

	/* Owners count as members, as in WorldGuard. */
	public boolean isMember(LocalPlayer player) {
		return isOwner(player) || members.contains(player.getName().toLowerCase());
	}
}
