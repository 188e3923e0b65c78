// Stand-in for Towny's Town: a named town and its residents.
package com.palmergames.bukkit.towny.object;

import java.util.HashSet;
import java.util.Set;

public class Town {
	private final String name;
	private final Set<Resident> residents = new HashSet<Resident>();

	public Town(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean hasResident(Resident resident) {
		return residents.contains(resident);
	}

	public void addResident(Resident resident) {
		residents.add(resident);
	}
}
