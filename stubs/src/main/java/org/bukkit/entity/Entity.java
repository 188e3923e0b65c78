// Stand-in for Bukkit's Entity: something in the world with a place.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

public class Entity {
	protected Location location;

	public Entity(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Server getServer() {
		return location.getWorld().getServer();
	}

	public void teleport(Location to) {
		location = to;
	}
}
