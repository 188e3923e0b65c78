// Stand-in for Towny's Resident: a player known to Towny, with the permissions it gives on its
// plots.
package com.palmergames.bukkit.towny.object;

public class Resident {
	private final String name;
	private final TownyPermission permissions = new TownyPermission();

	public Resident(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public TownyPermission getPermissions() {
		return permissions;
	}
}
