// Stand-in for Bukkit's Plugin: a plug-in the server has loaded.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

public interface Plugin {
	String getName();

	Server getServer();

	File getDataFolder();

	PluginDescriptionFile getDescription();

	boolean isEnabled();

	PluginLoader getPluginLoader();

	void onEnable();

	void onDisable();
}
