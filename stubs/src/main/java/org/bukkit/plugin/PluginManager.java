// Stand-in for Bukkit's PluginManager: the loaded plug-ins and their event handlers, called by
// priority and skipped where they ignore cancelled events.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
	private final Server server;
	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
	private final List<Handler> handlers = new ArrayList<Handler>();

	private static class Handler {
		Plugin plugin;
		Listener listener;
		Method method;
		EventHandler info;
	}

	public PluginManager(Server server) {
		this.server = server;
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Plugin[] getPlugins() {
		return plugins.values().toArray(new Plugin[0]);
	}

	/* Stand-in only: the host puts a loaded plug-in here. */
	public void addPlugin(Plugin plugin) {
		plugins.put(plugin.getName(), plugin);
	}

	/**
	 * Handlers of a plugin that is not enabled are registered too and only skipped when an event
	 * is called; Bukkit throws at registration instead.
	 */
	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are found here; Bukkit also registers non-public @EventHandler
		// methods that the listener class declares itself.
		for (Method method : listener.getClass().getMethods()) {
			EventHandler info = method.getAnnotation(EventHandler.class);
			if (info != null && method.getParameterTypes().length == 1) {
				Handler h = new Handler();
				h.plugin = plugin;
				h.listener = listener;
				h.method = method;
				h.info = info;
				method.setAccessible(true);
				handlers.add(h);
			}
		}
		handlers.sort(Comparator.comparing(h -> h.info.priority()));
	}

	/* Stand-in only: drops the handlers of a disabled plug-in. */
	public void unregisterAll(Plugin plugin) {
		handlers.removeIf(h -> h.plugin == plugin);
	}

	public void callEvent(Event event) {
		for (Handler h : new ArrayList<Handler>(handlers)) {
			if (!h.method.getParameterTypes()[0].isInstance(event) || !h.plugin.isEnabled()) {
				continue;
			}
			if (h.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
				continue;
			}
			try {
				h.method.invoke(h.listener, event);
			} catch (InvocationTargetException e) {
				server.report("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
