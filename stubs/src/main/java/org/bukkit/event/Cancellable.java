// Stand-in for Bukkit's Cancellable: an event whose server action a listener can stop.
package org.bukkit.event;

public interface Cancellable {
	boolean isCancelled();

	void setCancelled(boolean cancel);
}
