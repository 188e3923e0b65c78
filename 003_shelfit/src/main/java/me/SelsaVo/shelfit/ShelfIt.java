/*
 * Runs a Bukkit plugin that keeps item contents for bookshelf blocks, keyed by world and block
 * coordinates, and lets players change a shelf's type, title, rows and lock state by command.
 * onEnable gets the item factory and reads config.yml into static fields. While reading, it clamps
 * bad values and turns off WorldGuard, shop or Towny options whose plugins are absent, then writes
 * every value back. It then loads BookshelfData.yml into the shared shelvesData map and registers
 * the listener. onDisable rebuilds the data file from shelvesData unless enabling failed or
 * old-format data was found, and onCommand finds the targeted bookshelf by line of sight and edits
 * its map entry.
 */
package me.SelsaVo.shelfit;

import com.palmergames.bukkit.towny.Towny;
import com.palmergames.bukkit.towny.object.TownBlock;
import com.palmergames.bukkit.towny.object.TownBlockType;
import com.palmergames.bukkit.towny.object.TownyUniverse;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.bukkit.BukkitUtil;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * All plugin state lives in static fields that onEnable and loadConfig assign, so a config reload
 * changes the values every reader sees at once.
 */
public class ShelfIt extends JavaPlugin {
	// static copy of plugin in use
	private static ShelfIt sI;

	/* Set when enabling fails; bookshelf data is then not saved on disable. */
	private static boolean ERROR = false;

	/* ShelfIt Items and Economy - Static - Used application wide */
	protected static ItemFactory iF;
	/**
	 * Assigned only by setupEconomy when Vault is present and an Economy provider is registered;
	 * otherwise it stays null and loadConfig turns shop shelves off.
	 */
	protected static Economy eco;
	/**
	 * Stays null unless loadConfig hooks Towny because one of the two Towny options is on and a
	 * plugin named Towny of the Towny class is loaded.
	 */
	protected static Towny towny;

	protected static Map<String, String> lC = new HashMap<String, String>();
	protected static Set<String> lP = new HashSet<String>();

	/* Loaded from BookshelfData.yml File */
	private FileConfiguration shelfDb = null;
	/**
	 * Assigned by loadShelfYml; isOldTypeData calls exists() on it, so loadShelfYml has to run
	 * first, which the && order in onEnable ensures.
	 */
	private File shelfDbFile = null;

	/* Contents of bookshelves */
	// Key: "world.x,y,z" : Value: BookshelfData
	protected static Map<String, BookshelfData> shelvesData = new HashMap<String, BookshelfData>();

	/* Configuration options - Modified from config.yml - Used application wide */
	protected static int rows;
	/**
	 * Titles are colour-translated from & codes when loaded; shelfName and freeName are then held
	 * to 1 to 32 characters, while shopName and singleName get no length check.
	 */
	protected static String shelfName;
	protected static String freeName;
	protected static String shopName;
	protected static String singleName;
	protected static boolean hide;
	protected static boolean fBook;
	protected static boolean eatBook;
	protected static boolean pFire;
	protected static boolean pTnT;
	/**
	 * wgE and ssE start from config but are forced false when WorldGuard is missing or no economy
	 * provider can be found.
	 */
	protected static boolean wgE;
	protected static boolean ssE;
	/**
	 * inTown and shopinShop are both forced false when the Towny hook fails, so later checks of
	 * them are skipped.
	 */
	protected static boolean inTown;
	protected static boolean shopinShop;
	protected static boolean makeSigns;

	/* Excluded WorldGuard regions, world type defaults and storable item ids */
	protected static List<String> wgRegions = new ArrayList<String>();
	/**
	 * Maps a world name to a type string; loadConfig replaces it from the config section or adds a
	 * placeholder entry, which init then writes out.
	 */
	protected static Map<String, String> worldDefault = new HashMap<String, String>();
	/**
	 * Holds material ids, not Material values; makeStorable adds and removes ids at runtime.
	 */
	protected static List<Integer> itemFilter = new ArrayList<Integer>();

	/* Our listener class */
	protected static shelfListener sl = new shelfListener();

	// Return instance of plugin
	public static ShelfIt getInstance() {
		// Null until onEnable runs; getWorldGuard dereferences it, so it depends on the same
		// order.
		return sI;
	}

	// Fires when plugin is enabled
	@Override
	public void onEnable() {
		// Set instance of plugin
		sI = this;

		// Setup and start plugin
		if (init() && loadShelfYml()) {
			// Populate the local bookshelf data.
			if (!isOldTypeData()) {
				// Runs only when there is no Data folder lacking a BookshelfData.yml; in the other
				// case shelvesData stays empty for the session.
				loadShelfDb();
			} else {
				// Stop must not write BookshelfData.yml, or v1.3.41 would no longer convert the old data.
				ERROR = true;
			}

			// Register bukkit events using listener class
			getServer().getPluginManager().registerEvents(sl, this);
		} else {
			// We failed to enable properly. Tell Bukkit
			ERROR = true;
			// ERROR is set before the plugin is disabled, because disabling calls onDisable and
			// the save must be skipped so BookshelfData.yml is left as it was.
			getPluginLoader().disablePlugin(this);
		}
		return;
	}

	// Fires when plugin is disabled
	@Override
	public void onDisable() {
		// save data to DataFile
		if (!ERROR) {
			// saveShelfDb rebuilds the whole file from shelvesData alone, so a disable after a
			// failed or skipped load would replace stored shelves with an empty set; ERROR
			// prevents that.
			this.saveShelfDb();
		}
		return;
	}

	// Fires when the plugin is enabled
	public Boolean init() {
		// Verify the correct ShelfIt version is being run.
		try {
			// Get a copy of the itemFactory to work with.
			iF = getServer().getItemFactory();
		} catch (java.lang.NoSuchMethodError nsmE) {
			// Throw a warning and disable if there is no itemfactory.
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Shelf-It failed to initialize!");
			getServer().getConsoleSender()
					.sendMessage(ChatColor.RED + "Please confirm the correct version of Shelf-It is being run for");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "this version of bukkit!");
			// A NoSuchMethodError means the running server has no getItemFactory; returning false
			// makes onEnable disable the plugin before config or shelf data is read.
			return false;
		}

		// Load up our config.yml file.
		if (!loadConfig()) {
			// Abort if we failed to load the config.yml file.
			return false;
		}

		/* Save our hard defaults. */
		// Write them to config.yml so they can be edited.
		getConfig().set("Options.Rows_per_shelf", rows);
		// Writing every loaded value back adds keys missing from config.yml and stores forced
		// values, such as wgE set to false because WorldGuard is absent.
		getConfig().set("Options.Items_allowed_in_shelves", itemFilter);
		getConfig().set("Options.Block_access_from_top/bottom", hide);
		getConfig().set("Options.Free_old_books_from_free_shelves", fBook);
		getConfig().set("Options.Prevent_free_shelf_item_eating", eatBook);
		getConfig().set("Options.Bookshelf_title", shelfName);
		getConfig().set("Options.Free_bookshelf_title", freeName);
		getConfig().set("Options.Single_book_bookshelf_title", singleName);
		getConfig().set("Options.Generate_single_bookshelf_signs", makeSigns);
		getConfig().set("Options.WorldGuard.Enable_region_shelf_protection", wgE);
		getConfig().set("Options.WorldGuard.Excluded_regions", wgRegions);
		getConfig().set("Options.Shop Shelves.Enabled", ssE);
		getConfig().set("Options.Shop Shelves.Shop_bookshelf_title", shopName);
		getConfig().set("Options.Towny.Shelf_must_be_in_owned_plot_to_access", inTown);
		getConfig().set("Options.Towny.Shop_shelves_must_be_in_shop_plots", shopinShop);
		// worldDefault is a plain map, and set stores it as a nested section, which loadConfig
		// reads back through getConfigurationSection on the next load.
		getConfig().set("Options.World Type Defaults", worldDefault);
		getConfig().set("Options.Shelf Protection.From_fire", pFire);
		getConfig().set("Options.Shelf Protection.From_explosions", pTnT);
		// save config.yml
		this.saveConfig();
		return true;
	}

	// Reloads and loads our config values.
	public Boolean loadConfig() {
		// Reload our config.
		reloadConfig();

		// Any exception thrown while reading lands in the catch and makes the load report failure;
		// fields assigned before the exception keep their new values, and the rest keep their old
		// ones.
		try {
			/* Config Data - Gets set or created with defaults. */
			rows = getConfig().getInt("Options.Rows_per_shelf", 2);
			// The four book material ids are the default filter and are used only when the config
			// has no list at that path.
			ArrayList<Integer> defaultItems = new ArrayList<Integer>();
			defaultItems.add(Material.BOOK.getId());
			defaultItems.add(Material.BOOK_AND_QUILL.getId());
			defaultItems.add(Material.WRITTEN_BOOK.getId());
			defaultItems.add(Material.ENCHANTED_BOOK.getId());
			itemFilter = (List<Integer>) getConfig().getList("Options.Items_allowed_in_shelves", defaultItems);
			hide = getConfig().getBoolean("Options.Block_access_from_top/bottom", false);
			fBook = getConfig().getBoolean("Options.Free_old_books_from_free_shelves", false);
			eatBook = getConfig().getBoolean("Options.Prevent_free_shelf_item_eating", true);
			shelfName = ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("Options.Bookshelf_title", "Bookshelf"));
			freeName = ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("Options.Free_bookshelf_title", "Free Books"));
			singleName = ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("Options.Single_book_bookshelf_title", "Display Bookshelf"));
			makeSigns = getConfig().getBoolean("Options.Generate_single_bookshelf_signs", true);
			// getWorldGuard returns null unless a plugin named WorldGuard is loaded and is a
			// WorldGuardPlugin, so the option cannot stay on without it.
			wgE = getConfig().getBoolean("Options.WorldGuard.Enable_region_shelf_protection", true);
			// Disable this function if worldguard is missing or disabled.
			if (wgE && getWorldGuard() == null) {
				wgE = false;
			}
			// An empty list gets a placeholder entry so config.yml shows where regions go; from
			// then on the placeholder sits in wgRegions like any region name.
			wgRegions = getConfig().getStringList("Options.WorldGuard.Excluded_regions");
			if (wgRegions.isEmpty()) {
				wgRegions.add("Add your regions here");
			}
			// setupEconomy runs on every load, even when shops are disabled, and it never clears
			// eco, so a provider found earlier is kept after a reload.
			ssE = getConfig().getBoolean("Options.Shop Shelves.Enabled", true);
			// Disable shops if economy commands are missing.
			if (!setupEconomy()) {
				ssE = false;
			}
			inTown = getConfig().getBoolean("Options.Towny.Shelf_must_be_in_owned_plot_to_access", false);
			shopinShop = getConfig().getBoolean("Options.Towny.Shop_shelves_must_be_in_shop_plots", false);
			// Towny is hooked only when one of its options is on; if the hook fails, both options
			// are cleared so the shop-plot check in onCommand is skipped.
			if (inTown || shopinShop) {
				setupTowny();
				if (towny == null) {
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "ShelfIt failed to hook into Towny!");
					getServer().getConsoleSender()
							.sendMessage(ChatColor.RED + "Please confirm that Towny is present in the plugins folder.");
					getServer().getConsoleSender().sendMessage(
							ChatColor.RED + "Disabling Towny options in ShelfIt's config file!");
					inTown = false;
					shopinShop = false;
				}
			}
			shopName = ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("Options.Shop Shelves.Shop_bookshelf_title", "Books for !$!"));
			// Each entry value is turned into text with String.valueOf, so numbers or booleans in
			// the YAML are kept as their string form.
			if (getConfig().contains("Options.World Type Defaults")) {
				worldDefault = new HashMap<String, String>();
				for (Map.Entry<String, Object> entry : getConfig().getConfigurationSection("Options.World Type Defaults").getValues(false).entrySet()) {
					worldDefault.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			} else {
				// Without the section, the existing map keeps its entries and gains the
				// placeholder, which init then writes to config.yml.
				worldDefault.put("YourWorld", "Free or Single");
			}
			pFire = getConfig().getBoolean("Options.Shelf Protection.From_fire", false);
			pTnT = getConfig().getBoolean("Options.Shelf Protection.From_explosions", false);

			/* Correct out-of-range values. */
			if (rows > 6) {
				// Example: Rows_per_shelf 9 becomes 6 here, and 0 or -2 becomes 1 in the next
				// check; each correction is written to config.yml at once.
				rows = 6;
				getServer().getConsoleSender().sendMessage(
						ChatColor.RED + "Warning! Setting bookshelf rows above 6 breaks the interface!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 6");
				getConfig().set("Options.Rows_per_shelf", 6);
				this.saveConfig();
			}
			if (rows < 1) {
				rows = 1;
				getServer().getConsoleSender().sendMessage(
						ChatColor.RED + "Warning! Setting bookshelf rows below 0 breaks the interface!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 1");
				getConfig().set("Options.Rows_per_shelf", 1);
				this.saveConfig();
			}

			// Length is measured after colour translation, which keeps the length the same, so
			// "&aShelf" counts as 7 characters; an empty title is also reset to the default.
			if (shelfName.length() > 32 || shelfName.length() < 1) {
				shelfName = "Bookshelf";
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning!");
				getServer().getConsoleSender().sendMessage(
						ChatColor.RED + "Bookshelf_title must be between 1 and 32 characters long!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting title to \"Bookshelf\"");
				getConfig().set("Options.Bookshelf_title", "Bookshelf");
				this.saveConfig();
			}

			// The free-shelf title gets the same 1 to 32 range and reset as the normal title.
			if (freeName.length() > 32 || freeName.length() < 1) {
				freeName = "Free Books";
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning!");
				getServer().getConsoleSender().sendMessage(
						ChatColor.RED + "Free_bookshelf_title must be between 1 and 32 characters long!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting title to \"Free Books\"");
				getConfig().set("Options.Free_bookshelf_title", "Free Books");
				this.saveConfig();
			}
		} catch (Exception e) {
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Config.yml failed to load!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Try Looking for settings that are missing values!");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// Check for worldguard plugin
	public static WorldGuardPlugin getWorldGuard() {
		// Static, but it reads the instance stored by onEnable, so it must not be called before
		// the plugin is enabled.
		Plugin plugin = sI.getServer().getPluginManager().getPlugin("WorldGuard");

		if (plugin != null && plugin instanceof WorldGuardPlugin) {
			return (WorldGuardPlugin) plugin;
		}
		return null;
	}

	// Check for economy plugin
	private boolean setupEconomy() {
		// Try to hook onto Vault
		Plugin plugin = getServer().getPluginManager().getPlugin("Vault");
		if (plugin != null) {
			// Vault Exists!
			RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager()
					.getRegistration(Economy.class);
			// Vault can be present with no economy plugin registering a provider, and in that case
			// eco is left unchanged.
			if (economyProvider != null) {
				eco = economyProvider.getProvider();
			}
		}

		return (eco != null);
	}

	// Check for Towny plugin
	private void setupTowny() {
		Plugin test = getServer().getPluginManager().getPlugin("Towny");
		// A plugin named Towny that is not of the Towny class is ignored, which leaves towny null
		// for loadConfig to report.
		if (test != null && test instanceof Towny) {
			towny = (Towny) test;
			return;
		}
		return;
	}

	// Main method for loading and reloading BookshelfData.yml
	public boolean loadShelfYml() {
		try {
			shelfDbFile = new File(getDataFolder(), "BookshelfData.yml");
			// loadConfiguration gives an empty configuration when the file does not exist yet, so
			// a first run succeeds with no shelves; the reloadBookshelfData command also calls
			// this method.
			shelfDb = YamlConfiguration.loadConfiguration(shelfDbFile);
			return true;
		} catch (Exception e) {
			getServer().getConsoleSender().sendMessage(
					ChatColor.RED + "Unable to load bookshelf database!\n" + "Shutting Shelf-It down....");
			e.printStackTrace();
		}
		return false;
	}

	// Return BookshelfData.yml config
	public FileConfiguration getShelfYml() {
		return shelfDb;
	}

	// Save BookshelfData.yml config
	public void saveShelfYml() {
		// Returns without writing if the file path or configuration was never assigned.
		if (shelfDb == null || shelfDbFile == null) {
			return;
		}
		try {
			getShelfYml().save(shelfDbFile);
		} catch (IOException e) {
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Could not save config to " + shelfDbFile);
			e.printStackTrace();
		}
		return;
	}

	// Save our bookshelf data to the yml data file
	private void saveShelfDb() {
		// Starting from an empty configuration means only shelves now in shelvesData reach the
		// file; the file named blank is only passed to loadConfiguration and is not written.
		shelfDb = YamlConfiguration.loadConfiguration(new File(this.getDataFolder(), "blank"));
		for (String loc : shelvesData.keySet()) {
			// Each key has the form world.x,y,z, and BookshelfData.toYml receives it with the
			// shelf's data and the target configuration.
			BookshelfData.toYml(getShelfYml(), shelvesData.get(loc), loc);
		}
		this.saveShelfYml();
	}

	// Load our bookshelf data from the yml data file
	private void loadShelfDb() {
		// A file with no Bookshelves section, such as a newly created one, adds nothing to
		// shelvesData.
		if (getShelfYml().getConfigurationSection("Bookshelves") == null) {
			return;
		}
		for (String world : getShelfYml().getConfigurationSection("Bookshelves").getKeys(false)) {
			for (String loc : getShelfYml().getConfigurationSection("Bookshelves." + world).getKeys(false)) {
				// Rebuilds the key from the two section levels: world "world" and key "10,64,-3"
				// give "world.10,64,-3", the same form onCommand builds. Entries are put over the
				// map without clearing it, so shelves absent from the file keep their in-memory
				// data after a reload.
				loc = world + "." + loc;
				shelvesData.put(loc, BookshelfData.fromYml(getShelfYml(), loc));
			}
		}
	}

	// Detects bookshelf data left in the old storage format
	public boolean isOldTypeData() {
		File dataFolder = new File(getDataFolder().getAbsolutePath() + File.separator + "Data");
		// Old-format data is assumed only when a Data folder exists and BookshelfData.yml does
		// not; once the new file exists, the Data folder is ignored.
		if (dataFolder.isDirectory() && !shelfDbFile.exists()) {
			// Old data folder without a BookshelfData.yml. Likely old type Data.
			getServer().getConsoleSender()
					.sendMessage(ChatColor.RED + "Warning! Old type Shelf-It data found!\n" + "Use Shelf-It v1.3.41 to update data!");
			return true;
		}
		return false;
	}

	// Bukkit command relay
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Branches run in order: empty args, the two commands the console may use, a player check,
		// the six shelf commands, then makeStorable and the region commands. Anything else falls
		// through to the unrecognized message at the end.
		if (command.getName().equalsIgnoreCase("si") || command.getName().equalsIgnoreCase("shelfit")) {
			// If length == 0, send usage
			if (args.length == 0 && sender instanceof Player) {
				// The help list shows only the entries whose permission the player holds; a
				// console sender with no arguments gets the next branch's error instead.
				sender.sendMessage(ChatColor.YELLOW + "Usage: /si [Command]");
				sender.sendMessage(ChatColor.YELLOW + "Available Commands:");
				if (sender.hasPermission("shelfit.reload")) {
					sender.sendMessage(ChatColor.YELLOW + "Reload:" + ChatColor.GREEN + " Reloads ShelfIt's configuration file");
				}
				if (sender.hasPermission("shelfit.reloaddata")) {
					sender.sendMessage(ChatColor.YELLOW + "reloadBookshelfData:" + ChatColor.GREEN + " Replaces all bookshelves' contents with the contents of BookshelfData.yml");
				}
				if (sender.hasPermission("shelfit.excluderegions")) {
					sender.sendMessage(ChatColor.YELLOW + "excludeRegions:" + ChatColor.GREEN + " Adds all WorldGuard regions the player is currently in to the excluded region list in the config file");
				}
				if (sender.hasPermission("shelfit.includeregions")) {
					sender.sendMessage(ChatColor.YELLOW + "includeRegions:" + ChatColor.GREEN + " Removes all WorldGuard regions the player is currently in from the excluded region list in the config file");
				}
				if (sender.hasPermission("shelfit.makestorable")) {
					sender.sendMessage(ChatColor.YELLOW + "makeStorable:" + ChatColor.GREEN + " Toggles the ability to store the currently held item in bookshelves");
				}
				if (sender.hasPermission("shelfit.setfree")) {
					sender.sendMessage(ChatColor.YELLOW + "setFree:" + ChatColor.GREEN + " Toggles the shelf you are looking at between free and normal types");
				}
				if (sender.hasPermission("shelfit.setsingle")) {
					sender.sendMessage(ChatColor.YELLOW + "setSingle:" + ChatColor.GREEN + " Toggles the shelf you are looking at between single book display and normal types");
				}
				if (sender.hasPermission("shelfit.shopowner")) {
					sender.sendMessage(ChatColor.YELLOW + "setShop [price]:" + ChatColor.GREEN + " Toggles the shelf you are looking at between shop and normal types");
				}
				if (sender.hasPermission("shelfit.settitle")) {
					sender.sendMessage(ChatColor.YELLOW + "setTitle [title]:" + ChatColor.GREEN + " Sets the inventory title of the shelf you are looking at. If no title is specified, title is set to default");
				}
				if (sender.hasPermission("shelfit.setrows")) {
					sender.sendMessage(ChatColor.YELLOW + "setRows [# of rows]:" + ChatColor.GREEN + " Sets the number of inventory rows in the shelf you are looking at. If no number is specified, rows are set to default");
				}
				if (sender.hasPermission("shelfit.setlocked")) {
					sender.sendMessage(ChatColor.YELLOW + "setLocked [true or false]:" + ChatColor.GREEN + " Sets the locked state of the shelf you are looking at.");
				}
				return true;
			} else if (args.length == 0 && !(sender instanceof Player)) {
				sender.sendMessage(ChatColor.RED + "Command must be used in game!");
				return false;
			} else if (args[0].equalsIgnoreCase("reload")) {
				// Here and in every later check, the * permission is accepted in place of the
				// specific node.
				if (sender.hasPermission("shelfit.reload") || sender.hasPermission("*")) {
					if (this.loadConfig()) {
						sender.sendMessage(ChatColor.GREEN + "ShelfIt configuration reloaded!");
					} else {
						sender.sendMessage(ChatColor.RED + "Reload Failed!");
						sender.sendMessage(ChatColor.RED + "See console for details");
					}
					return true;
				} else {
					sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					return false;
				}
			} else if (args[0].equalsIgnoreCase("reloadBookshelfData")) {
				if (sender.hasPermission("shelfit.reloaddata") || sender.hasPermission("*")) {
					// Re-reads the file and then merges its shelves into shelvesData through
					// loadShelfDb; a read failure leaves the map as it was.
					if (this.loadShelfYml()) {
						loadShelfDb();
						sender.sendMessage(ChatColor.GREEN + "bookshelf data reloaded!");
					} else {
						sender.sendMessage(ChatColor.RED + "Reload Failed!");
						sender.sendMessage(ChatColor.RED + "See console for details");
					}
					return true;
				} else {
					sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					return false;
				}
			} else if (!(sender instanceof Player)) {
				// Every later branch casts sender to Player, which this check makes valid.
				sender.sendMessage(ChatColor.RED + "Command must be used in game!");
				return false;
			} else {
				if (args[0].equalsIgnoreCase("setFree") || args[0].equalsIgnoreCase("setShop") || args[0].equalsIgnoreCase("setSingle") || args[0].equalsIgnoreCase("setTitle") || args[0].equalsIgnoreCase("setRows") || args[0].equalsIgnoreCase("setLocked")) {
					// Shelf Command data setup
					Player player = (Player) sender;
					Block block;
					Block block2;
					// Block ids in trans count as see-through, so the sight line passes air, wall
					// signs, snow, flowers and mushrooms and stops on the first other block within
					// 100 blocks.
					HashSet<Byte> trans = new HashSet<Byte>();
					trans.add((byte) Material.AIR.getId());
					trans.add((byte) Material.WALL_SIGN.getId());
					trans.add((byte) Material.SNOW.getId());
					trans.add((byte) Material.YELLOW_FLOWER.getId());
					trans.add((byte) Material.RED_ROSE.getId());
					trans.add((byte) Material.BROWN_MUSHROOM.getId());
					trans.add((byte) Material.RED_MUSHROOM.getId());
					List<Block> blocks = player.getLineOfSight(trans, 100);
					// The last block in the list is where the sight line stopped; if nothing solid
					// is within range, that block is not a bookshelf and the command ends.
					if (blocks.get(blocks.size() - 1).getType() != Material.BOOKSHELF) {
						player.sendMessage(ChatColor.RED + "Must be looking at a bookshelf to set its type!");
						return false;
					}
					block = blocks.get(blocks.size() - 1);
					// Builds the same world.x,y,z key the data file uses; a shelf at 10,64,-3 in
					// world "world" gives "world.10,64,-3".
					String loc = (player.getWorld().getName()) + "." + block.getLocation().getBlockX() + ","
							+ block.getLocation().getBlockY() + "," + block.getLocation().getBlockZ();
					// Only shelves with a stored entry can be edited, so a bookshelf block with no
					// entry is rejected before any type check.
					if (!shelvesData.containsKey(loc)) {
						player.sendMessage(ChatColor.RED + "Bookshelf must contain books to be modified!");
						return false;
					}
					BookshelfData sD = shelvesData.get(loc);
					// Ownership, * or shelfit.admin is required first, and then each subcommand
					// also checks its own permission, so both gates apply.
					if (!sD.isOwner(player.getName()) && !sender.hasPermission("*") && !sender.hasPermission("shelfit.admin")) {
						player.sendMessage(ChatColor.RED + "Player must be this bookshelf's owner or a ShelfIt admin to modify this bookshelf!");
						return false;
					}
					if (args[0].equalsIgnoreCase("setFree")) {
						if (sender.hasPermission("shelfit.setfree") || sender.hasPermission("*")) {
							switch (sD.getType()) {
							// Free toggles with normal, while shop and single display become free.
							case BookshelfData.NORMAL:
								sD.setType(BookshelfData.FREE, player.getName());
								player.sendMessage(ChatColor.GREEN + "Shelf type set to free");
								break;
							case BookshelfData.FREE:
								sD.setType(BookshelfData.NORMAL, player.getName());
								player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
								break;
							case BookshelfData.SHOP:
								sD.setType(BookshelfData.FREE, player.getName());
								player.sendMessage(ChatColor.GREEN + "Shelf type set to free");
								break;
							case BookshelfData.SINGLE:
								sD.setType(BookshelfData.FREE, player.getName());
								// Leaving single display also removes its sign: only the first
								// wall sign found around the shelf, checked north, south, east,
								// then west, becomes air.
								player.sendMessage(ChatColor.GREEN + "Shelf type set to free");
								// Clear sign here
								if (block.getRelative(BlockFace.NORTH).getType() == Material.WALL_SIGN) {
									block.getRelative(BlockFace.NORTH).setType(Material.AIR);
								} else if (block.getRelative(BlockFace.SOUTH).getType() == Material.WALL_SIGN) {
									block.getRelative(BlockFace.SOUTH).setType(Material.AIR);
								} else if (block.getRelative(BlockFace.EAST).getType() == Material.WALL_SIGN) {
									block.getRelative(BlockFace.EAST).setType(Material.AIR);
								} else if (block.getRelative(BlockFace.WEST).getType() == Material.WALL_SIGN) {
									block.getRelative(BlockFace.WEST).setType(Material.AIR);
								}
								break;
							}
							// sD is the instance already stored under loc, so the change is
							// visible through the map even before this put.
							shelvesData.put(loc, sD);
							return true;
						} else {
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false;
						}
					} else if (args[0].equalsIgnoreCase("setShop")) {
						// The empty branch means permission was granted; only the else branch ends
						// the command.
						if (sender.hasPermission("*") || sender.hasPermission("shelfit.shopowner")) {

						} else {
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false;
						}
						// A price is needed only when making a shop; running setShop on an
						// existing shop turns it back to normal without one.
						if (args.length < 2 && sD.getType() != BookshelfData.SHOP) {
							sender.sendMessage(ChatColor.RED + "Price must be specified!");
							return false;
						}
						try {
							if (sD.getType() != BookshelfData.SHOP) {
								// When enabled, the shelf must stand in a commercial Towny plot
								// that has a resident whose name matches the player. This is
								// checked before the shelf's type or sign changes.
								if (shopinShop) {
									// A null town block means the location is in no Towny plot,
									// and the shelf is refused.
									TownBlock tBlock = TownyUniverse.getTownBlock(block.getLocation());
									if (tBlock == null) {
										sender.sendMessage(ChatColor.RED + "Shop type shelves must be in shop plots!");
										return false;
									} else {
										// The plot must be commercial and have a resident; a plot
										// of any other type, or one with no resident, is refused.
										if (tBlock.getType() == TownBlockType.COMMERCIAL && tBlock.hasResident()) {
											try {
												if (!tBlock.getResident().getName().equals(player.getName())) {
													sender.sendMessage(ChatColor.RED + "Shop type shelves can only be created in a shop plot you own!");
													return false;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											sender.sendMessage(ChatColor.RED + "Shop type shelves can only be created in a shop plot you own!");
											return false;
										}
									}
								}
								// Turning a free or single-display shelf into a shop also needs
								// shelfit.admin; a normal shelf needs only the shopowner
								// permission checked above.
								switch (sD.getType()) {
								case BookshelfData.FREE:
									if (sender.hasPermission("shelfit.admin") || sender.hasPermission("*")) {
									} else {
										sender.sendMessage(ChatColor.RED + "shelfit.admin permission required to change this shelf's type!");
										return false;
									}
									break;
								case BookshelfData.SINGLE:
									if (sender.hasPermission("shelfit.admin") || sender.hasPermission("*")) {
									} else {
										sender.sendMessage(ChatColor.RED + "shelfit.admin permission required to change this shelf's type!");
										return false;
									}
									// Remove the single-display sign
									if (block.getRelative(BlockFace.NORTH).getType() == Material.WALL_SIGN) {
										block.getRelative(BlockFace.NORTH).setType(Material.AIR);
									} else if (block.getRelative(BlockFace.SOUTH).getType() == Material.WALL_SIGN) {
										block.getRelative(BlockFace.SOUTH).setType(Material.AIR);
									} else if (block.getRelative(BlockFace.EAST).getType() == Material.WALL_SIGN) {
										block.getRelative(BlockFace.EAST).setType(Material.AIR);
									} else if (block.getRelative(BlockFace.WEST).getType() == Material.WALL_SIGN) {
										block.getRelative(BlockFace.WEST).setType(Material.AIR);
									}
									break;
								}
								// args[1] is parsed only here, and the length check above
								// guarantees it exists for a non-shop shelf; for example, "setShop
								// 2.5" stores the price 2.5.
								sD.setType(BookshelfData.SHOP, player.getName(), Double.valueOf(args[1]));
								player.sendMessage(ChatColor.GREEN + "Shelf type set to shop");
							} else {
								// An existing shop goes back to normal, and any price given is
								// ignored.
								sD.setType(BookshelfData.NORMAL, player.getName());
								player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
							}
							shelvesData.put(loc, sD);
							return true;
						} catch (NumberFormatException e) {
							// A non-numeric price ends the command here. For a single-display
							// shelf this happens after its sign is removed but before its type
							// changes.
							sender.sendMessage(ChatColor.RED + "Price must be a number!");
							return false;
						}
					} else if (args[0].equalsIgnoreCase("setSingle")) {
						if (sender.hasPermission("shelfit.setsingle") || sender.hasPermission("*")) {
						} else {
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false;
						}
						// book holds the title at index 0 and the author at index 1, which become
						// the first and third sign lines.
						String[] book = new String[2];
						if (sD.getType() != BookshelfData.SINGLE) {
							int totalBooks = 0;
							// Every stack in the shelf must be a written book, and any other type
							// ends the command; the count below then rejects zero or several
							// stacks, so exactly one book passes.
							for (ItemStack stack : shelvesData.get(loc).inv) {
								if (stack.getType() != Material.WRITTEN_BOOK) {
									sender.sendMessage(ChatColor.RED + "Single book display type shelves must only contain one written book!");
									return false;
								}
								totalBooks++;
								book[0] = ((BookMeta) stack.getItemMeta()).getTitle();
								book[1] = ((BookMeta) stack.getItemMeta()).getAuthor();
							}
							if (totalBooks != 1) {
								sender.sendMessage(ChatColor.RED + "Single book display type shelves must only contain one written book!");
								return false;
							}
							// Only a free shelf needs shelfit.admin to become single-display;
							// normal and shop shelves pass straight through.
							switch (sD.getType()) {
							case BookshelfData.FREE:
								if (sender.hasPermission("*") || sender.hasPermission("shelfit.admin")) {
								} else {
									sender.sendMessage(ChatColor.RED + "shelfit.admin permission required to change this shelf's type!");
									return false;
								}
								break;
							}
							/* Place a sign showing the book's title and author */
							if (makeSigns) {
								// Use the side of the shelf facing the player, if that spot is air.
								if (player.getLocation().getBlockZ() > block.getLocation().getBlockZ()) {
									// The face is chosen by comparing the player's block Z first,
									// then X. A player at z 12 facing a shelf at z 10 gets the
									// south face; a player at the same Z gets east if their X is
									// larger, else west. A sign is placed only if that face is
									// air, with the data byte set in each branch.
									block2 = block.getRelative(BlockFace.SOUTH);
									if (block2.getType() == Material.AIR) {
										block2.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x3, false);
									}
								} else if (player.getLocation().getBlockZ() < block.getLocation().getBlockZ()) {
									block2 = block.getRelative(BlockFace.NORTH);
									if (block2.getType() == Material.AIR) {
										block2.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x2, false);
									}
								} else if (player.getLocation().getBlockX() > block.getLocation().getBlockX()) {
									block2 = block.getRelative(BlockFace.EAST);
									if (block2.getType() == Material.AIR) {
										block2.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x5, false);
									}
								} else {
									block2 = block.getRelative(BlockFace.WEST);
									if (block2.getType() == Material.AIR) {
										block2.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte) 0x4, false);
									}
								}
								/* Verify we have a sign object. */
								if (block2.getType() == Material.WALL_SIGN) {
									// An existing wall sign on the chosen face is reused and
									// overwritten; any other block there leaves the shelf without
									// a sign, but its type still changes.
									Sign sign = (Sign) block2.getState();
									sign.setLine(0, book[0]);
									sign.setLine(1, "by");
									sign.setLine(2, book[1]);
									// update(true) forces the new lines to be written to the world
									// even if the block changed since getState.
									sign.update(true);
								}
							}
							sD.setType(BookshelfData.SINGLE, player.getName());
							player.sendMessage(ChatColor.GREEN + "Shelf type set to single-display");
							shelvesData.put(loc, sD);
							return true;
						} else {
							// Remove the display sign and set the shelf back to normal
							if (block.getRelative(BlockFace.NORTH).getType() == Material.WALL_SIGN) {
								block.getRelative(BlockFace.NORTH).setType(Material.AIR);
							} else if (block.getRelative(BlockFace.SOUTH).getType() == Material.WALL_SIGN) {
								block.getRelative(BlockFace.SOUTH).setType(Material.AIR);
							} else if (block.getRelative(BlockFace.EAST).getType() == Material.WALL_SIGN) {
								block.getRelative(BlockFace.EAST).setType(Material.AIR);
							} else if (block.getRelative(BlockFace.WEST).getType() == Material.WALL_SIGN) {
								block.getRelative(BlockFace.WEST).setType(Material.AIR);
							}
							// Running setSingle on a single-display shelf reverses it: the first
							// wall sign around it is removed and the type goes back to normal.
							sD.setType(BookshelfData.NORMAL, player.getName());
							player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
							shelvesData.put(loc, sD);
							return true;
						}
					} else if (args[0].equalsIgnoreCase("setTitle")) {
						if (sender.hasPermission("shelfit.settitle") || sender.hasPermission("*")) {
						} else {
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false;
						}
						if (args.length < 2) {
							// With no title given, BookshelfData.createTitle restores the default
							// title for any shelf type, including shops, because this runs before
							// the shop check.
							BookshelfData.createTitle(sD);
							sender.sendMessage(ChatColor.GREEN + "Bookshelf title set to default!");
							shelvesData.put(loc, sD);
							return true;
						}
						// The check measures the joined text before & codes are translated, which
						// keeps the length the same; "setTitle My Books" gives "My Books" (8
						// characters), while 33 or more is refused.
						if (String.join(" ", Arrays.copyOfRange(args, 1, args.length)).length() > 32) {
							sender.sendMessage(ChatColor.RED + "Title must be under 32 characters!");
							return false;
						}
						if (!(sD.getType() == BookshelfData.SHOP)) {
							sD.title = "";
						} else {
							sender.sendMessage(ChatColor.RED + "Only non-shop-type shelves can be renamed!");
							return false;
						}
						// Rebuilds the same space-joined text that was checked above: the
						// arguments setTitle, My, Books give the title "My Books".
						for (int x = 1; x < args.length; x++) {
							if (x == 1) {
								sD.title = sD.title + args[x];
							} else {
								sD.title = sD.title + " " + args[x];
							}
						}
						sD.title = ChatColor.translateAlternateColorCodes('&', sD.title);
						shelvesData.put(loc, sD);
						sender.sendMessage(ChatColor.GREEN + "Bookshelf title set to \"" + sD.title + "\"");
						return true;
					} else if (args[0].equalsIgnoreCase("setRows")) {
						if (sender.hasPermission("shelfit.setrows") || sender.hasPermission("*")) {
						} else {
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false;
						}
						if (args.length < 2) {
							// With no number given, the shelf takes the configured default rows,
							// and the content-size check below is skipped.
							sD.rows = rows;
							shelvesData.put(loc, sD);
							sender.sendMessage(ChatColor.GREEN + "Bookshelf rows set to default!");
							return true;
						}
						try {
							// Each row holds 9 slots, so 2 rows give 18 and a shelf whose inv has
							// 20 entries is refused; the 1 to 6 bound matches the range loadConfig
							// enforces.
							if (Integer.valueOf(args[1]) < 1 || Integer.valueOf(args[1]) > 6) {
								sender.sendMessage(ChatColor.RED + "Number of rows must be between 1 and 6!");
								return false;
							} else if (sD.inv.size() > (9 * Integer.valueOf(args[1]))) {
								sender.sendMessage(ChatColor.RED + args[1] + " rows will not hold this bookshelf's contents!");
								return false;
							} else if (sD.getType() != BookshelfData.SHOP || sD.owner.equals(player.getName())) {
								sD.rows = Integer.valueOf(args[1]);
								shelvesData.put(loc, sD);
								sender.sendMessage(ChatColor.GREEN + "Bookshelf rows set to " + sD.rows + "!");
								return true;
							} else {
								sender.sendMessage(ChatColor.RED + "Must be the shop's owner to change the number of rows!");
								return false;
							}
						} catch (NumberFormatException e) {
							sender.sendMessage(ChatColor.RED + "Rows must be a number!");
							return false;
						}
					} else if (args[0].equalsIgnoreCase("setLocked")) {
						if (!sender.hasPermission("shelfit.setlocked") && !sender.hasPermission("*")) {
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false;
						}
						if(args.length < 2) {
							// With no argument the lock flips. An argument goes through
							// Boolean.parseBoolean, so any text other than "true" in any case
							// unlocks the shelf.
							sD.isLocked = !sD.isLocked;
							shelvesData.put(loc, sD);
						} else {
							sD.isLocked = Boolean.parseBoolean(args[1]);
						}
						if(sD.isLocked) {
							sender.sendMessage(ChatColor.GREEN + "Bookshelf is now locked!");
						} else {
							sender.sendMessage(ChatColor.GREEN + "Bookshelf is now unlocked!");
						}
						return true;
					}
				}
				// makeStorable toggles the held item's id in itemFilter: an id that is missing is
				// added, and one already present is removed.
				if (args[0].equalsIgnoreCase("makeStorable")) {
					if (sender.hasPermission("shelfit.makestorable") || sender.hasPermission("*")) {
					} else {
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
						return false;
					}
					Player player = (Player) sender;
					if (player.getItemInHand().getType() != Material.AIR) {
						if (!itemFilter.contains(player.getItemInHand().getTypeId())) {
							itemFilter.add(player.getItemInHand().getTypeId());
							sender.sendMessage(ChatColor.GREEN + player.getItemInHand().getType().toString().toLowerCase() + "s can now be stored in bookshelves");
							this.saveConfig();
							return true;
						}
						// getTypeId returns an int, so remove needs the position from indexOf;
						// passing the id itself would remove by index instead of by value.
						itemFilter.remove(itemFilter.indexOf(player.getItemInHand().getTypeId()));
						sender.sendMessage(ChatColor.RED + player.getItemInHand().getType().toString().toLowerCase() + "s can now not be stored in bookshelves");
						this.saveConfig();
						return true;
					}
					sender.sendMessage(ChatColor.RED + "Must be holding an item to use this command!");
					return false;
				} else if (args[0].equalsIgnoreCase("excluderegions") || args[0].equalsIgnoreCase("includeregions")) {
					if (sender.hasPermission("shelfit.excluderegions") || sender.hasPermission("shelfit.includeregions") || sender.hasPermission("*")) {
					} else {
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
						return false;
					}
					// Both region commands need WorldGuard to be loaded, whether or not region
					// protection is enabled in config.
					WorldGuardPlugin wG = getWorldGuard();
					if (wG == null) {
						sender.sendMessage(ChatColor.RED + "Could not access WorldGuard plugin!");
						return false;
					}
					RegionManager rG = wG.getRegionManager(((Player) sender).getWorld());
					if (rG != null) {
						Vector vPlayer = BukkitUtil.toVector(((Player) sender).getLocation());
						// The regions are those that contain the player's current position, so
						// standing where regions overlap edits all of them in one command.
						ApplicableRegionSet rSet = rG.getApplicableRegions(vPlayer);
						if (rSet.size() > 0) {
							Iterator<ProtectedRegion> nameCheck = rSet.iterator();
							String rName = "";
							// excludeRegions adds each id that is missing, and includeRegions
							// removes each id that is present; both report on every region the
							// player stands in.
							if (args[0].equalsIgnoreCase("excluderegions")) {
								while (nameCheck.hasNext()) {
									rName = nameCheck.next().getId();
									if (!wgRegions.contains(rName)) {
										wgRegions.add(rName);
										sender.sendMessage(ChatColor.GREEN + wgRegions.get(wgRegions.size() - 1) + " added to excluded regions!");
									} else {
										sender.sendMessage(ChatColor.YELLOW + rName + " is already excluded!");
									}
								}
							} else {
								while (nameCheck.hasNext()) {
									rName = nameCheck.next().getId();
									if (wgRegions.contains(rName)) {
										wgRegions.remove(wgRegions.indexOf(rName));
										sender.sendMessage(ChatColor.GREEN + rName + " removed from excluded regions!");
									} else {
										sender.sendMessage(ChatColor.YELLOW + rName + " is already included!");
									}
								}
							}
							// The edited list is written back under its config key and saved, so
							// the change lasts across restarts.
							getConfig().set("Options.WorldGuard.Excluded_regions", wgRegions);
							this.saveConfig();
							return true;
						}
						sender.sendMessage(ChatColor.RED + "No regions found!");
						return false;
					}
				}
			}
		}
		// Reached for unknown subcommands and for region commands in a world that has no
		// WorldGuard region manager.
		sender.sendMessage(ChatColor.RED + "Command not recognized!");
		return false;
	}
}
