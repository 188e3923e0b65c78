// Stand-in for Towny's TownyUniverse: the towns, their 16 by 16 plots and the residents.
package com.palmergames.bukkit.towny.object;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

import com.palmergames.bukkit.towny.exceptions.NotRegisteredException;

public class TownyUniverse {
	private static final Map<String, TownBlock> townBlocks = new HashMap<String, TownBlock>();
	private static final Map<String, Town> towns = new HashMap<String, Town>();
	private static final Map<String, Resident> residents = new HashMap<String, Resident>();
	private static final TownyDataSource dataSource = new TownyDataSource();

	public static class TownyDataSource {
		public Resident getResident(String name) throws NotRegisteredException {
			Resident resident = residents.get(name.toLowerCase());
			if (resident == null) {
				throw new NotRegisteredException(name + " is not registered.");
			}
			return resident;
		}
	}

	public static TownyDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Ignores the world and uses a fixed 16-block plot size, unlike Towny, which looks plots up
	 * per world with a configurable plot size.
	 */
	public static TownBlock getTownBlock(Location location) {
		return townBlocks.get(key(location.getBlockX(), location.getBlockZ()));
	}

	private static String key(int x, int z) {
		return Math.floorDiv(x, 16) + "," + Math.floorDiv(z, 16);
	}

	/* Stand-in only: the host's lines make residents, towns and plots. */
	public static void clear() {
		townBlocks.clear();
		towns.clear();
		residents.clear();
	}

	public static Resident addResident(String name) {
		return residents.computeIfAbsent(name.toLowerCase(), n -> new Resident(name));
	}

	public static TownBlock addTownBlock(int x, int z, String townName) {
		Town town = towns.computeIfAbsent(townName.toLowerCase(), n -> new Town());
		TownBlock block = new TownBlock(town);
		townBlocks.put(key(x, z), block);
		return block;
	}
}
