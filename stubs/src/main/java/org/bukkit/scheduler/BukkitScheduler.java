// Stand-in for Bukkit's BukkitScheduler: tasks run on the server's ticks, which the host advances.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final Server server;
	private long tick;
	private int nextId = 1;
	private final List<Object[]> tasks = new ArrayList<Object[]>();

	public BukkitScheduler(Server server) {
		this.server = server;
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Object[] { plugin, task, tick + Math.max(delay, 1), nextId });
		return nextId++;
	}

	public void cancelTasks(Plugin plugin) {
		tasks.removeIf(t -> t[0] == plugin);
	}

	/* Stand-in only: one tick passes and the tasks due run, in the order they were scheduled. */
	public void tick() {
		tick++;
		for (Object[] t : new ArrayList<Object[]>(tasks)) {
			if ((Long) t[2] <= tick && tasks.remove(t)) {
				try {
					((Runnable) t[1]).run();
				} catch (RuntimeException e) {
					server.report("Task of " + ((Plugin) t[0]).getName() + " failed", e);
				}
			}
		}
	}
}
