// Stand-in for Towny's TownyPermission: what residents and outsiders may do; all allowed at first.
package com.palmergames.bukkit.towny.object;

import java.util.EnumSet;
import java.util.Set;

public class TownyPermission {
	public enum ActionType {
		DESTROY
	}

	private final Set<ActionType> residentDenied = EnumSet.noneOf(ActionType.class);
	private final Set<ActionType> outsiderDenied = EnumSet.noneOf(ActionType.class);

	public boolean getResidentPerm(ActionType type) {
		return !residentDenied.contains(type);
	}

	public boolean getOutsiderPerm(ActionType type) {
		return !outsiderDenied.contains(type);
	}

	public void deny(boolean resident, ActionType type) {
		(resident ? residentDenied : outsiderDenied).add(type);
	}
}
