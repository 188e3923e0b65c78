// Stand-in for WorldGuard's RegionManager: the regions of one world.
package com.sk89q.worldguard.protection.managers;

import java.util.ArrayList;
import java.util.List;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {
	private final List<ProtectedRegion> regions = new ArrayList<ProtectedRegion>();

	public void addRegion(ProtectedRegion region) {
		regions.add(region);
	}

	/**
	 * Keeps the order regions were added, unlike WorldGuard, which sorts applicable regions by
	 * priority.
	 */
	public ApplicableRegionSet getApplicableRegions(Vector point) {
		List<ProtectedRegion> found = new ArrayList<ProtectedRegion>();
		for (ProtectedRegion region : regions) {
			if (region.contains(point)) {
				found.add(region);
			}
		}
		return new ApplicableRegionSet(found);
	}
}
