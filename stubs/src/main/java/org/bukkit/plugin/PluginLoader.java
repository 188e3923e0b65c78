// Stand-in for Bukkit's PluginLoader: disables plug-ins.
package org.bukkit.plugin;

public interface PluginLoader {
	void disablePlugin(Plugin plugin);
}
