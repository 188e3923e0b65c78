// Stand-in for Towny's Town: a town and its residents.
package com.palmergames.bukkit.towny.object;

import java.util.HashSet;
import java.util.Set;

public class Town {
	private final Set<Resident> residents = new HashSet<Resident>();

	public boolean hasResident(Resident resident) {
		return residents.contains(resident);
	}

	public void addResident(Resident resident) {
		residents.add(resident);
	}
}
