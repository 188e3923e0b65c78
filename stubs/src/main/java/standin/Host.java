// The console host of the stand-in server: reads host lines (see DESIGN.md and the README), acts
// them out on the server as players and the world would, and prints what players and the
// console are told.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

import com.palmergames.bukkit.towny.Towny;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.TownBlockType;
import com.palmergames.bukkit.towny.object.TownyPermission;
import com.palmergames.bukkit.towny.object.TownyUniverse;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import net.milkbowl.vault.economy.Economy;

public class Host {
	private final Server server;
	private final World world;
	private final File pluginLocation;
	private final JavaPluginLoader loader;
	private final Consumer<String> out;
	private final List<JavaPlugin> hooks = new ArrayList<JavaPlugin>();
	private final List<String> printed = new ArrayList<String>();
	private JavaPlugin plugin;
	private Economy economy;

	/* A server in serverFolder running the plug-in jar or classes folder at pluginLocation. */
	public Host(File serverFolder, File pluginLocation, Consumer<String> printer) {
		this.out = line -> {
			printed.add(line);
			printer.accept(line);
		};
		this.pluginLocation = pluginLocation;
		server = new Server(serverFolder, this.out);
		world = server.getWorld();
		loader = new JavaPluginLoader(server);
		TownyUniverse.clear();
	}

	/* Runs "stubs/run NNN_shelfit": the release's jar on a server in ./server, lines from stdin. */
	public static void main(String[] args) throws Exception {
		File target = new File(args[0], "target");
		File[] jars = target.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			throw new IllegalStateException("No jar in " + target + ": build it first");
		}
		Host host = new Host(new File("server"), jars[0], System.out::println);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			host.run(line);
		}
	}

	/*
	 * Runs host lines and gives what they printed, a line each. A line it cannot act on is
	 * answered with "? " and the reason.
	 */
	public String run(String... lines) {
		printed.clear();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			try {
				act(line.split(" +"));
			} catch (RuntimeException e) {
				out.accept("? " + line + ": " + e);
			}
		}
		return String.join("\n", printed);
	}

	private Player player(String name) {
		Player player = server.getPlayerExact(name);
		if (player == null) {
			throw new IllegalArgumentException("no player " + name);
		}
		return player;
	}

	private Block block(String[] w, int at) {
		return world.getBlockAt(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
	}

	private void act(String[] w) {
		switch (w[0]) {
		case "hook": hook(w[1]); break;
		case "start": start(); break;
		case "stop":
			if (plugin != null) {
				loader.disablePlugin(plugin);
			}
			break;
		case "money":
			if (w.length > 2) {
				economy().setBalance(w[1], Double.parseDouble(w[2]));
			} else {
				out.accept(w[1] + " has " + economy().format(economy().getBalance(w[1])));
			}
			break;
		case "region": region(w); break;
		case "plot": plot(w); break;
		case "join": join(w); break;
		case "perm": player(w[1]).addPermission(w[2]); break;
		case "block":
			block(w, 1).setType(Material.valueOf(w[4].toUpperCase()));
			break;
		case "tp":
			player(w[1]).teleport(new Location(world, Double.parseDouble(w[2]) + 0.5, Double.parseDouble(w[3]), Double.parseDouble(w[4]) + 0.5));
			break;
		case "look": player(w[1]).lookAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
		case "give": give(w); break;
		case "hold": player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2])); break;
		case "rightclick": rightClick(player(w[1]), w.length > 2 ? BlockFace.valueOf(w[2].toUpperCase()) : null); break;
		case "click": click(player(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equals("shift")); break;
		case "close": player(w[1]).closeInventory(); break;
		case "break": breakBlock(player(w[1]), block(w, 2)); break;
		case "burn": burn(block(w, 1)); break;
		case "explode": explode(block(w, 1), Double.parseDouble(w[4])); break;
		case "piston": piston(block(w, 1), BlockFace.valueOf(w[4].toUpperCase()), w[5].equals("extend"), w.length > 6 && w[6].equals("sticky")); break;
		case "cmd": server.dispatchCommand(player(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length))); break;
		case "console": server.dispatchCommand(server.getConsoleSender(), String.join(" ", Arrays.copyOfRange(w, 1, w.length))); break;
		case "tick":
			for (int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; n > 0; n--) {
				server.getScheduler().tick();
			}
			break;
		case "show": show(player(w[1])); break;
		case "drops":
			for (Item item : world.getDrops()) {
				out.accept("drop " + item.getItemStack());
			}
			world.getDrops().clear();
			break;
		case "sign":
			Block sign = block(w, 1);
			out.accept("sign " + sign.getType() + " data " + sign.getData() + " " + Arrays.toString(world.getSignLines(sign.getX(), sign.getY(), sign.getZ())));
			break;
		default: throw new IllegalArgumentException("unknown line");
		}
	}

	private void hook(String name) {
		JavaPlugin hook;
		String pluginName;
		if (name.equals("vault")) {
			hook = new JavaPlugin() {
			};
			pluginName = "Vault";
		} else if (name.equals("worldguard")) {
			hook = new WorldGuardPlugin();
			pluginName = "WorldGuard";
		} else if (name.equals("towny")) {
			hook = new Towny();
			pluginName = "Towny";
		} else {
			throw new IllegalArgumentException("no such plug-in");
		}
		loader.init(hook, new PluginDescriptionFile(pluginName, "stand-in", hook.getClass().getName()));
		if (hook instanceof Towny) {
			for (Player p : server.getOnlinePlayers()) {
				TownyUniverse.addResident(p.getName());
			}
		} else if (name.equals("vault")) {
			server.getServicesManager().register(Economy.class, economy(), hook);
		}
		hooks.add(hook);
	}

	private Economy economy() {
		if (economy == null) {
			economy = new Economy();
		}
		return economy;
	}

	private void start() {
		for (JavaPlugin hook : hooks) {
			loader.enablePlugin(hook);
		}
		if (plugin != null && plugin.isEnabled()) {
			throw new IllegalStateException("already started");
		}
		try {
			plugin = loader.load(pluginLocation);
		} catch (Exception e) {
			throw new IllegalStateException("cannot load " + pluginLocation, e);
		}
		loader.enablePlugin(plugin);
	}

	private <T extends JavaPlugin> T hooked(Class<T> type) {
		for (JavaPlugin hook : hooks) {
			if (type.isInstance(hook)) {
				return type.cast(hook);
			}
		}
		throw new IllegalStateException(type.getSimpleName() + " is not hooked");
	}

	/* region ID x1 y1 z1 x2 y2 z2 [member NAME]... [owner NAME]... */
	private void region(String[] w) {
		ProtectedRegion region = new ProtectedRegion(w[1],
				new int[] { Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]) },
				new int[] { Integer.parseInt(w[5]), Integer.parseInt(w[6]), Integer.parseInt(w[7]) });
		for (int i = 8; i + 1 < w.length; i += 2) {
			(w[i].equals("owner") ? region.getOwnerNames() : region.getMemberNames()).add(w[i + 1].toLowerCase());
		}
		hooked(WorldGuardPlugin.class).getRegionManager(world).addRegion(region);
	}

	/* plot x z TOWN [resident NAME] [commercial] [deny-destroy resident|outsider] */
	private void plot(String[] w) {
		hooked(Towny.class);
		TownBlock plot = TownyUniverse.addTownBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]);
		Resident owner = null;
		for (int i = 4; i < w.length; i++) {
			if (w[i].equals("resident")) {
				owner = TownyUniverse.addResident(w[++i]);
				plot.setResident(owner);
				try {
					plot.getTown().addResident(owner);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			} else if (w[i].equals("commercial")) {
				plot.setType(TownBlockType.COMMERCIAL);
			} else if (w[i].equals("deny-destroy")) {
				if (owner == null) {
					throw new IllegalArgumentException("deny-destroy needs a resident before it");
				}
				owner.getPermissions().deny(w[++i].equals("resident"), TownyPermission.ActionType.DESTROY);
			}
		}
	}

	private void join(String[] w) {
		Player player = server.addPlayer(w[1]);
		for (int i = 2; i < w.length; i++) {
			player.addPermission(w[i]);
		}
		if (hooks.stream().anyMatch(h -> h instanceof Towny)) {
			TownyUniverse.addResident(player.getName());
		}
		server.getPluginManager().callEvent(new PlayerJoinEvent(player));
	}

	/* give NAME MATERIAL [AMOUNT] [TITLE AUTHOR PAGE|PAGE...] (a book and quill: [PAGE|PAGE...]) */
	private void give(String[] w) {
		Material type = Material.valueOf(w[2].toUpperCase());
		ItemStack item = new ItemStack(type, w.length > 3 ? Integer.parseInt(w[3]) : 1);
		int text = 4;
		if (item.getItemMeta() instanceof BookMeta && w.length > text) {
			BookMeta meta = (BookMeta) item.getItemMeta();
			if (type == Material.WRITTEN_BOOK) {
				meta.setTitle(w[text++]);
				meta.setAuthor(w[text++]);
			}
			if (w.length > text) {
				meta.setPages(String.join(" ", Arrays.copyOfRange(w, text, w.length)).split("\\|"));
			}
			item.setItemMeta(meta);
		}
		player(w[1]).getInventory().addItem(item);
	}

	private void rightClick(Player player, BlockFace face) {
		// Looks up to 20 blocks away, well past the reach of about five blocks within which a real
		// player can click a block.
		List<Block> sight = player.getLineOfSight(null, 20);
		Block target = sight.get(sight.size() - 1);
		PlayerInteractEvent event;
		if (target.getType() == Material.AIR) {
			// Fired even with an empty hand; a real client sends nothing for a right click on air
			// with nothing held, so Bukkit fires no event then.
			event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getItemInHand(), null, BlockFace.SELF);
		} else {
			if (face == null) {
				face = sight.size() > 1 ? target.getFace(sight.get(sight.size() - 2)) : BlockFace.UP;
			}
			event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getItemInHand(), target, face);
		}
		server.getPluginManager().callEvent(event);
	}

	/* A click on a raw slot; when not cancelled, items move as a chest window moves them. */
	private void click(Player player, int raw, boolean shift) {
		// Only left clicks, plain or shifted, are acted out; a real client also sends right
		// clicks, number-key swaps and drags.
		if (!player.hasWindowOpen()) {
			throw new IllegalStateException(player.getName() + " has no window open");
		}
		InventoryView view = player.getOpenInventory();
		InventoryClickEvent event = new InventoryClickEvent(view, raw, shift);
		server.getPluginManager().callEvent(event);
		if (event.isCancelled() || view != player.getOpenInventory()) {
			return;
		}
		ItemStack cursor = player.getItemOnCursor().getType() == Material.AIR ? null : player.getItemOnCursor();
		if (raw < 0) {
			if (cursor != null) {
				world.dropItemNaturally(player.getLocation(), cursor);
				player.setItemOnCursor(null);
			}
			return;
		}
		Inventory inv = view.getInventory(raw);
		int slot = view.convertSlot(raw);
		ItemStack current = inv.getItem(slot);
		if (shift) {
			if (current != null) {
				Inventory other = inv == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
				inv.setItem(slot, other.addItem(current).get(0));
			}
		} else if (cursor == null) {
			player.setItemOnCursor(current);
			inv.setItem(slot, null);
		} else if (current == null) {
			inv.setItem(slot, cursor);
			player.setItemOnCursor(null);
		} else if (current.isSimilar(cursor)) {
			int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
			current.setAmount(current.getAmount() + moved);
			cursor.setAmount(cursor.getAmount() - moved);
			player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
		} else {
			inv.setItem(slot, cursor);
			player.setItemOnCursor(current);
		}
	}

	/* A player breaks a block; the server breaks it, with its drops, unless stopped or gone. */
	private void breakBlock(Player player, Block block) {
		Material type = block.getType();
		BlockBreakEvent event = new BlockBreakEvent(block, player);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled() && block.getType() == type) {
			block.breakNaturally();
		}
	}

	private void burn(Block block) {
		BlockBurnEvent event = new BlockBurnEvent(block);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) {
			block.setType(Material.AIR);
		}
	}

	/* TNT at the block: every block within the radius is in the list, and broken unless removed. */
	private void explode(Block centre, double radius) {
		List<Block> blocks = new ArrayList<Block>();
		int r = (int) Math.ceil(radius);
		for (int y = -r; y <= r; y++) {
			for (int x = -r; x <= r; x++) {
				for (int z = -r; z <= r; z++) {
					Block b = world.getBlockAt(centre.getX() + x, centre.getY() + y, centre.getZ() + z);
					// Takes every non-air block in the sphere; a real explosion casts rays, so
					// blast-resistant blocks such as obsidian stop it and shield what lies behind
					// them.
					if (x * x + y * y + z * z <= radius * radius && b.getType() != Material.AIR) {
						blocks.add(b);
					}
				}
			}
		}
		Location at = centre.getLocation();
		EntityExplodeEvent event = new EntityExplodeEvent(new Entity(at), at, blocks, 0.3F);
		server.getPluginManager().callEvent(event);
		if (!event.isCancelled()) {
			for (Block b : new ArrayList<Block>(event.blockList())) {
				b.breakNaturally();
			}
		}
	}

	/* A piston at the block facing FACE pushes up to 12 blocks, or pulls back (sticky: one block). */
	private void piston(Block piston, BlockFace face, boolean extend, boolean sticky) {
		Material type = sticky ? Material.PISTON_STICKY_BASE : Material.PISTON_BASE;
		if (piston.getType() != type) {
			piston.setType(type);
		}
		if (extend) {
			List<Block> moved = new ArrayList<Block>();
			for (Block b = piston.getRelative(face); b.getType() != Material.AIR; b = b.getRelative(face)) {
				// Going over the limit throws here, where a real piston just stays retracted; any
				// block type is pushed here, while in the game blocks such as obsidian and bedrock
				// cannot be moved.
				if (moved.size() == 12) {
					throw new IllegalStateException("more than 12 blocks to push");
				}
				moved.add(b);
			}
			BlockPistonExtendEvent event = new BlockPistonExtendEvent(piston, moved, face);
			server.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				return;
			}
			for (int i = moved.size() - 1; i >= 0; i--) {
				Block b = moved.get(i);
				b.getRelative(face).setTypeIdAndData(b.getTypeId(), b.getData(), false);
			}
			piston.getRelative(face).setType(Material.PISTON_EXTENSION);
		} else {
			BlockPistonRetractEvent event = new BlockPistonRetractEvent(piston, face);
			server.getPluginManager().callEvent(event);
			if (event.isCancelled()) {
				return;
			}
			Block head = piston.getRelative(face);
			Block pulled = piston.getRelative(face, 2);
			head.setType(Material.AIR);
			if (sticky && pulled.getType() != Material.AIR) {
				head.setTypeIdAndData(pulled.getTypeId(), pulled.getData(), false);
				pulled.setType(Material.AIR);
			}
		}
	}

	private void show(Player player) {
		if (player.hasWindowOpen()) {
			Inventory top = player.getOpenInventory().getTopInventory();
			out.accept(player.getName() + " window \"" + ChatColor.stripColor(top.getName()) + "\" " + top.getSize() + " slots, " + top.getViewers().size() + " viewer(s)");
			slots(top);
		}
		out.accept(player.getName() + " inventory, holding slot " + player.getInventory().getHeldItemSlot()
				+ (player.getItemOnCursor().getType() == Material.AIR ? "" : ", cursor " + player.getItemOnCursor()));
		slots(player.getInventory());
	}

	private void slots(Inventory inv) {
		for (int i = 0; i < inv.getSize(); i++) {
			if (inv.getItem(i) != null) {
				out.accept("  " + i + ": " + inv.getItem(i));
			}
		}
	}
}
