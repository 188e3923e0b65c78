// Stand-in for Bukkit's Effect: the visual and sound effects a world plays by id.
package org.bukkit;

public enum Effect {
	STEP_SOUND(2001);

	private final int id;

	Effect(int id) {
		this.id = id;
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
