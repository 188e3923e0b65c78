// Stand-in for Bukkit's Server: an in-memory server with one world "world", its players, the
// console, the plug-ins, services and scheduler. Every message a player or the console is sent
// goes to the printer the console host gives.
package org.bukkit;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final File folder;
	private final Consumer<String> printer;
	private final World world = new World(this, "world");
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<UUID, Player> known = new LinkedHashMap<UUID, Player>();
	private final ConsoleCommandSender console = new ConsoleCommandSender(this);
	private final PluginManager pluginManager = new PluginManager(this);
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler(this);
	private final ItemFactory itemFactory = new ItemFactory();

	public Server(File folder, Consumer<String> printer) {
		this.folder = folder;
		this.printer = printer;
	}

	public File getPluginsFolder() {
		return new File(folder, "plugins");
	}

	public World getWorld() {
		return world;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ItemFactory getItemFactory() {
		return itemFactory;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<Player>(players.values());
	}

	public Player getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	public Player getPlayer(String name) {
		// Bukkit's getPlayer(String) also finds an online player whose name starts with the given
		// text; this stub matches whole names only.
		return getPlayerExact(name);
	}

	public OfflinePlayer getOfflinePlayer(UUID id) {
		Player player = known.get(id);
		if (player != null) {
			return player;
		}
		return new OfflinePlayer() {
			public String getName() {
				return null;
			}

			public UUID getUniqueId() {
				return id;
			}

			public Player getPlayer() {
				return null;
			}
		};
	}

	public Inventory createInventory(InventoryHolder owner, int size, String title) {
		// Bukkit rejects a chest size that is not a multiple of 9 with IllegalArgumentException;
		// this stub accepts any size.
		return new Inventory(owner, InventoryType.CHEST, size, title);
	}

	/* Stand-in only: a player comes online at 0 64 0. */
	public Player addPlayer(String name) {
		Player player = new Player(name, new Location(world, 0.5, 64, 0.5));
		players.put(name.toLowerCase(), player);
		known.put(player.getUniqueId(), player);
		return player;
	}

	/* Runs a command line as a player or the console would type it, without the slash. */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		String label = words[0].toLowerCase();
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (Plugin plugin : pluginManager.getPlugins()) {
			Map<String, Map<String, Object>> commands = plugin.getDescription().getCommands();
			for (String name : commands.keySet()) {
				// Only declared names match here, not the aliases or the permission checks that
				// Bukkit applies from plugin.yml.
				if (plugin.isEnabled() && name.equalsIgnoreCase(label)) {
					try {
						if (!((JavaPlugin) plugin).onCommand(sender, new Command(name), label, args)) {
							// Bukkit sends the command's usage from plugin.yml, with <command>
							// replaced by the label; this stub always sends /label.
							sender.sendMessage("/" + label);
						}
					} catch (RuntimeException e) {
						report("Unhandled exception executing command '" + label + "' in plugin " + plugin.getName(), e);
						sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
					}
					return true;
				}
			}
		}
		sender.sendMessage("Unknown command. Type \"/help\" for help.");
		return false;
	}

	/* Stand-in only: what the console host prints. */
	public void print(String line) {
		printer.accept(ChatColor.stripColor(line));
	}

	/* Stand-in only: a server error with the head of its stack trace, as the server log has it. */
	public void report(String message, Throwable t) {
		StringWriter trace = new StringWriter();
		t.printStackTrace(new PrintWriter(trace));
		print("[server] " + message);
		String[] lines = trace.toString().split("\n");
		for (int i = 0; i < Math.min(lines.length, 6); i++) {
			print("[server]   " + lines[i].stripTrailing());
		}
	}
}
