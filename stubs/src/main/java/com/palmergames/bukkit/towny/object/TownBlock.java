// Stand-in for Towny's TownBlock: a plot of a town, with its type and its owning resident.
package com.palmergames.bukkit.towny.object;

import com.palmergames.bukkit.towny.exceptions.NotRegisteredException;

public class TownBlock {
	private final Town town;
	private Resident resident;
	private TownBlockType type = TownBlockType.RESIDENTIAL;

	public TownBlock(Town town) {
		this.town = town;
	}

	/**
	 * Never throws here, unlike Towny, which throws NotRegisteredException when the plot has no
	 * town.
	 */
	public Town getTown() throws NotRegisteredException {
		return town;
	}

	public boolean hasResident() {
		return resident != null;
	}

	public Resident getResident() throws NotRegisteredException {
		if (resident == null) {
			throw new NotRegisteredException("This plot has no owner.");
		}
		return resident;
	}

	public void setResident(Resident resident) {
		this.resident = resident;
	}

	public TownBlockType getType() {
		return type;
	}

	public void setType(TownBlockType type) {
		this.type = type;
	}
}
