// Stand-in for Bukkit's Effect: the visual and sound effects a world plays by id.
package org.bukkit;

public enum Effect {
	CLICK2(1000), DOOR_TOGGLE(1003), SMOKE(2000), STEP_SOUND(2001), MOBSPAWNER_FLAMES(2004);

	private final int id;

	Effect(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static Effect getById(int id) {
		for (Effect e : values()) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}
}
