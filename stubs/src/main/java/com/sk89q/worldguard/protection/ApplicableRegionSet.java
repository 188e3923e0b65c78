// Stand-in for WorldGuard's ApplicableRegionSet: the regions holding one point.
package com.sk89q.worldguard.protection;

import java.util.Iterator;
import java.util.List;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class ApplicableRegionSet implements Iterable<ProtectedRegion> {
	private final List<ProtectedRegion> regions;

	public ApplicableRegionSet(List<ProtectedRegion> regions) {
		this.regions = regions;
	}

	public int size() {
		return regions.size();
	}

	@Override
	public Iterator<ProtectedRegion> iterator() {
		return regions.iterator();
	}

	public boolean isMemberOfAll(LocalPlayer player) {
		for (ProtectedRegion region : regions) {
			if (!region.isMember(player)) {
				return false;
			}
		}
		return true;
	}

	public boolean isOwnerOfAll(LocalPlayer player) {
		for (ProtectedRegion region : regions) {
			if (!region.isOwner(player)) {
				return false;
			}
		}
		return true;
	}
}
