// Stand-in for Bukkit's Effect: the visual and sound effects a world plays.
package org.bukkit;

public enum Effect {
	STEP_SOUND
}
