// Stand-in for Bukkit's JavaPluginLoader: builds a plug-in from its plugin.yml in its own class
// loader, enables and disables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public class JavaPluginLoader implements PluginLoader {
	private final Server server;

	public JavaPluginLoader(Server server) {
		this.server = server;
	}

	/*
	 * Loads the plug-in at a jar or classes folder. Its own classes come from a new loader each
	 * time, so its static state starts fresh, as after a server restart.
	 */
	public JavaPlugin load(File location) throws Exception {
		URLClassLoader classes = new URLClassLoader(new URL[] { location.toURI().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null && name.startsWith("me.")) {
						try {
							c = findClass(name);
						} catch (ClassNotFoundException e) {
							c = null;
						}
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}
		};
		PluginDescriptionFile description;
		try (InputStream in = classes.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin plugin = (JavaPlugin) classes.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		init(plugin, description);
		return plugin;
	}

	public void init(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.server = server;
		plugin.description = description;
		plugin.dataFolder = new File(server.getPluginsFolder(), description.getName());
		plugin.loader = this;
		server.getPluginManager().addPlugin(plugin);
	}

	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			return;
		}
		((JavaPlugin) plugin).enabled = true;
		server.print("[server] Enabling " + plugin.getDescription().getFullName());
		try {
			plugin.onEnable();
		} catch (Throwable t) {
			server.report("Error occurred while enabling " + plugin.getDescription().getFullName(), t);
			disablePlugin(plugin);
		}
	}

	@Override
	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) {
			return;
		}
		server.print("[server] Disabling " + plugin.getDescription().getFullName());
		try {
			// The plugin still reads as enabled inside onDisable here; Bukkit marks it disabled
			// before calling onDisable.
			plugin.onDisable();
		} catch (Throwable t) {
			server.report("Error occurred while disabling " + plugin.getDescription().getFullName(), t);
		}
		((JavaPlugin) plugin).enabled = false;
		// Services the plugin registered stay registered here; Bukkit's disable also unregisters
		// them.
		server.getPluginManager().unregisterAll(plugin);
		server.getScheduler().cancelTasks(plugin);
	}

}
