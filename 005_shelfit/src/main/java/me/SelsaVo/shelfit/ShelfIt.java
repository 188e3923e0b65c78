/*
 * Runs a Bukkit plugin that keeps books inside bookshelf blocks and lets admins mark shelves as
 * free or as priced shops. onEnable reads and checks the config in init, then loads five
 * serialized data files into the static collections and registers the event listener. onDisable
 * writes the same five files back. Each shelf is keyed by a location string of the form
 * "x,y,z:world". That key is shared by the book maps, the free set and the shop map, and the
 * protected static fields are visible to the other classes in the package.
 */
package me.SelsaVo.shelfit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

public class ShelfIt extends JavaPlugin {
	/**
	 * Taken from the plugin description on enable and written into config.yml as "Version" when
	 * the config is created or migrated.
	 */
	protected static String Ver;
	/**
	 * Joins every data file path; onEnable refuses to start if the property is null.
	 */
	protected static String Slash = System.getProperty("file.separator");
	/**
	 * Location keys of free shelves, saved as TypeDb; a key is never left in both this set and
	 * ecoS by the commands below.
	 */
	protected static Set<String> isFree = new HashSet<String>();
	protected static Set<String> lP = new HashSet<String>();
	/**
	 * Book contents per location key, saved as ShelfDb1; rbC and regbC below are saved as ShelfDb2
	 * and ShelfDb3.
	 */
	protected static Map<String, WrittenBook[]> bC = new HashMap<String, WrittenBook[]>();
	protected static Map<String, RawBook[]> rbC = new HashMap<String, RawBook[]>();
	protected static Map<String, List<Integer>> regbC = new HashMap<String, List<Integer>>();
	protected static Map<String, String> lC = new HashMap<String, String>();
	/**
	 * Shop shelves by location key; values are "owner:price".
	 */
	protected static Map<String, String> ecoS = new HashMap<String, String>();
	protected static Economy eco;
	/**
	 * Clamped by init to the range 1 to 6.
	 */
	protected static int rows;
	protected static String shelfName;
	protected static String freeName;
	protected static String shopName;
	protected static boolean hide;
	protected static boolean fBook;
	protected static boolean eatBook;
	protected static boolean wgE;
	protected static boolean ssE;
	protected static List<String> wgRegions = new ArrayList<String>();
	protected static boolean pFire;
	protected static boolean pTnT;
	protected static boolean pPush;
	/**
	 * Set once every data file has loaded. Until then onDisable saves nothing, so a file that
	 * failed to load, or was never read, is not overwritten with an empty collection.
	 */
	protected static boolean loaded;
	/**
	 * Static handle to the running instance, set first thing in onEnable.
	 */
	protected static ShelfIt sI;
	protected static shelfListener sl = new shelfListener();
	
	@Override
	public void onEnable() {
		Ver=this.getDescription().getVersion();
		sI=this;
		// The conditions short-circuit, so a failing init skips every load, and the first failed
		// load skips the rest. init must run before the loads because on a first run it creates
		// the Data folder and the files they read.
		if ( Slash == null || !init() || !loadData("ShelfDb1") || !loadData("ShelfDb2") || !loadData("ShelfDb3") || !loadData("TypeDb") || !loadData("PriceDb")) {
			getPluginLoader().disablePlugin(this);
		} else {
			loaded = true;
			getServer().getPluginManager().registerEvents(sl, this);
		}
	}
	
	@Override
	public void onDisable() {
		if (!loaded) {
			return;
		}
		saveData("ShelfDb1");
		saveData("ShelfDb2");
		saveData("ShelfDb3");
		saveData("TypeDb");
		saveData("PriceDb");
	}
		
	/**
	 * Returns false on any config or folder error, which makes onEnable disable the plugin.
	 */
	public Boolean init() {
		try { // Setup Config.yml
			// A config with neither key is treated as new and filled with every default before
			// being saved.
			if (!this.getConfig().isSet("Version") && !this.getConfig().isSet("Options.Rows_per_shelf")) {
				this.getConfig().set("Version", Ver);
				this.getConfig().set("Options.Rows_per_shelf", 2);
				this.getConfig().set("Options.Block_access_from_top/bottom", false);
				this.getConfig().set("Options.Bookshelf_title", "Bookshelf");
				this.getConfig().set("Options.Free_bookshelf_title", "Free Books");
				this.getConfig().set("Options.Shelf Protection.From_fire", false);
				this.getConfig().set("Options.Shelf Protection.From_explosions", false);
				this.getConfig().set("Options.Free_old_books_from_free_shelves", false);
				this.getConfig().set("Options.Prevent_free_shelf_item_eating", true);
				this.getConfig().set("Options.WorldGuard.Enable_region_shelf_protection", true);
				this.getConfig().set("Options.WorldGuard.Excluded_regions", wgRegions);
				this.getConfig().set("Options.Shop Shelves.Enabled", true);
				this.getConfig().set("Options.Shop Shelves.Shop_bookshelf_title", "Books for !$!");
				this.saveConfig();
			}
			// Upgrades a config written as version 1.1.9: stamps the current version and resets
			// both titles.
			if ("1.1.9".equalsIgnoreCase(this.getConfig().getString("Version"))) {
				this.getConfig().set("Version", Ver);
				this.getConfig().set("Options.Bookshelf_title", "Bookshelf");
				this.getConfig().set("Options.Free_bookshelf_title", "Free Books");
				this.saveConfig();
			}
			// Rows set but no Version marks an older layout. hide has not yet been read from the
			// config at this point, so the static field's current value is what gets written.
			if (!this.getConfig().isSet("Version") && this.getConfig().isSet("Options.Rows_per_shelf")) {
				this.getConfig().set("Version", Ver);
				this.getConfig().set("Options.Block_access_from_top/bottom", hide);
				this.getConfig().set("Options.Bookshelf_title", "Bookshelf");
				this.getConfig().set("Options.Free_bookshelf_title", "Free Books");
				this.getConfig().set("Options.Protect_shelves_containing_books", "Outdated; Delete this line");
				this.getConfig().set("Options.Shelf Protection.From_fire", false);
				this.getConfig().set("Options.Shelf Protection.From_explosions", false);
				this.saveConfig();
			}
			// Read only after the migrations above, so the values they wrote are the ones used.
			rows = this.getConfig().getInt("Options.Rows_per_shelf");
			hide = this.getConfig().getBoolean("Options.Block_access_from_top/bottom");
			shelfName = this.getConfig().getString("Options.Bookshelf_title");
			freeName = this.getConfig().getString("Options.Free_bookshelf_title");
			pFire = this.getConfig().getBoolean("Options.Shelf Protection.From_fire");
			pTnT = this.getConfig().getBoolean("Options.Shelf Protection.From_explosions");
			// These reads pass defaults because older configs may lack the keys, which the
			// migrations above do not add.
			fBook = this.getConfig().getBoolean("Options.Free_old_books_from_free_shelves", false);
			eatBook = this.getConfig().getBoolean("Options.Prevent_free_shelf_item_eating", true);
			// Region protection needs WorldGuard, and shops need a Vault economy.
			wgE = this.getConfig().getBoolean("Options.WorldGuard.Enable_region_shelf_protection", true) && getWorldGuard() != null;
			wgRegions = this.getConfig().getStringList("Options.WorldGuard.Excluded_regions");
			ssE = this.getConfig().getBoolean("Options.Shop Shelves.Enabled", true) && setupEconomy();
			shopName = this.getConfig().getString("Options.Shop Shelves.Shop_bookshelf_title", "Books for !$!");
			// For example, Rows_per_shelf 9 becomes 6, and the corrected value is saved back to
			// config.yml.
			if (rows > 6) {
				rows = 6;
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows above 6 breaks the interface!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 6");
				this.getConfig().set("Options.Rows_per_shelf", 6);
				this.saveConfig();
			}
			// Values below 1 are reset to 1, since 0 rows would give windows with no slots.
			if (rows < 1) {
				rows = 1;
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows below 0 breaks the interface!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 1");
				this.getConfig().set("Options.Rows_per_shelf", 1);
				this.saveConfig();
			}
			// A title of 40 characters, or an empty one, is replaced and saved. A missing title
			// makes getString return null, so length() throws and the catch below returns false.
			if (shelfName.length() > 32 || shelfName.length() < 1) {
				shelfName = "Bookshelf";
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Bookshelf_title must be between 1 and 32 characters long!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting title to \"Bookshelf\"");
				this.getConfig().set("Options.Bookshelf_title", "Bookshelf");
				this.saveConfig();
			}
			if (freeName.length() > 32 || freeName.length() < 1) {
				freeName = "Free Books";
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Free_bookshelf_title must be between 1 and 32 characters long!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting title to \"Free Books\"");
				this.getConfig().set("Options.Free_bookshelf_title", "Free Books");
				this.saveConfig();
			}
		} catch (Exception e) {
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Config.yml failed to load!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Try Looking for settings that are missing values!");
			return false;
		}
		// Setup data files
		String path = getDataFolder().getAbsolutePath()+Slash+"Data"+Slash;
		File fTest = new File(path);
		// An existing folder ends setup without checking for the files; loadData treats a missing
		// file as success.
		if (fTest.exists()) {
			return true;
		} else {
			try {
				if (!fTest.mkdir()) {
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "Creating save directory failed! Shutting Shelf-It down...");
					return false;
				}
				// On the first run the five files are created from the empty collections, so later
				// loads find them.
				if (!saveData("ShelfDb1") || !saveData("ShelfDb2") || !saveData("ShelfDb3") || !saveData("TypeDb") || !saveData("PriceDb")) {
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "Creating save files failed! Shutting Shelf-It down...");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;	
	}
	
	/**
	 * Reads one serialized object from Data/fName and merges it into the matching collection with
	 * putAll or addAll, so entries already in memory are kept. A missing file returns true and
	 * changes nothing. A read error, or an object that is not the expected collection class,
	 * throws ClassCastException or an I/O error, which is printed and returns false.
	 */
	public boolean loadData(String fName) {
		String path = getDataFolder().getAbsolutePath()+Slash+"Data"+Slash+fName;
		File file = new File(path);
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(path)) {
				ObjectInputStream ois = new ObjectInputStream(in);
				Object result = ois.readObject();
				if (fName.equalsIgnoreCase("ShelfDb1")) {
					bC.putAll((HashMap<String, WrittenBook[]>) result);
				}
				if (fName.equalsIgnoreCase("ShelfDb2")) {
					rbC.putAll((HashMap<String, RawBook[]>) result);
				}
				if (fName.equalsIgnoreCase("ShelfDb3")) {
					regbC.putAll((HashMap<String, List<Integer>>) result);
				}
				if (fName.equalsIgnoreCase("TypeDb")) {
					isFree.addAll((HashSet<String>) result);
				}
				if (fName.equalsIgnoreCase("PriceDb")) {
					ecoS.putAll((HashMap<String, String>) result);
				}
				// Only the object stream is closed here; the try-with-resources also closes the
				// file stream.
				ois.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Opening the FileOutputStream truncates the file, so each save replaces the whole file with
	 * the current collection. A failure prints the trace and returns false.
	 */
	public Boolean saveData(String fName) {
		String path = getDataFolder().getAbsolutePath()+Slash+"Data"+Slash;
		path = path + fName;
		try (FileOutputStream out = new FileOutputStream(path)) {
			ObjectOutputStream oos = new ObjectOutputStream(out);
			if (fName.equalsIgnoreCase("ShelfDb1")) {
				oos.writeObject(bC);
			}
			if (fName.equalsIgnoreCase("ShelfDb2")) {
				oos.writeObject(rbC);
			}
			if (fName.equalsIgnoreCase("ShelfDb3")) {
				oos.writeObject(regbC);
			}
			if (fName.equalsIgnoreCase("TypeDb")) {
				oos.writeObject(isFree);
			}
			if (fName.equalsIgnoreCase("PriceDb")) {
				oos.writeObject(ecoS);
			}
			oos.flush();
			oos.close();
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when WorldGuard is absent or the plugin under that name is not a
	 * WorldGuardPlugin, which turns region protection off in init.
	 */
	public WorldGuardPlugin getWorldGuard() {
		Plugin plugin = getServer().getPluginManager().getPlugin("WorldGuard");
		if (plugin != null && plugin instanceof WorldGuardPlugin) {
			return (WorldGuardPlugin) plugin;
		}
		return null;
	}
	
	/**
	 * eco stays as it was when Vault or an Economy registration is missing, and the result is
	 * simply whether eco is set.
	 */
	private boolean setupEconomy() {
		Plugin plugin = getServer().getPluginManager().getPlugin("Vault");
		if (plugin != null) {
			RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
			if (economyProvider != null) {
				eco = economyProvider.getProvider();
			}
		}
		return eco != null;
	}
	
	/**
	 * Only in-game players holding shelfit.admin or "*" get past the first check; console senders
	 * are rejected.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
		if (sender instanceof Player) {
			if (!sender.hasPermission("shelfit.admin") && !sender.hasPermission("*")) {
				sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
				return false;
			}
		} else {
			sender.sendMessage(ChatColor.RED + "Command must be used in game!");
			return false;
		}
		if (command.getName().equalsIgnoreCase("si") || command.getName().equalsIgnoreCase("shelfit")) {
			if (args.length == 0) {
				sender.sendMessage(ChatColor.YELLOW + "Use: /si [Command]");
				sender.sendMessage(ChatColor.YELLOW + "Commands:");
				sender.sendMessage(ChatColor.YELLOW + "Type:" + ChatColor.GREEN + " Toggles the type of the bookshelf you're looking at between normal and free");
				sender.sendMessage(ChatColor.YELLOW + "setShop [price]:" + ChatColor.GREEN + " Toggles the shelf you are looking at between shop and normal types");
				return true;
			}
			if (args[0].equalsIgnoreCase("type") || args[0].equalsIgnoreCase("setShop")) {
				Player player = (Player) sender;
				// With a null set only air counts as see-through, so the last block in the list is
				// the first solid block within 100 blocks, or the block at that distance.
				List<Block> blocks = player.getLineOfSight(null, 100);
				if (blocks.get(blocks.size()-1).getType() == Material.BOOKSHELF) {
					Block block = blocks.get(blocks.size()-1);
					// Block coordinates are read as doubles, so a shelf at 10, 64, -3 in world
					// "world" has the key "10.0,64.0,-3.0:world".
					String loc = block.getLocation().getX()+","+block.getLocation().getY()+","+block.getLocation().getZ()+":"+player.getWorld().getName();
					// A shelf needs an entry in at least one of the three book maps before it can
					// be typed.
					if (!bC.containsKey(loc) && !rbC.containsKey(loc) && !regbC.containsKey(loc)) {
						player.sendMessage(ChatColor.RED + "Bookshelf must contain books to set a type!");
						return false;
					}
					if (args[0].equalsIgnoreCase("setShop")) {
						// A shop given this command goes back to normal; otherwise a price makes
						// one, stored as "owner:price".
						if (ecoS.containsKey(loc)) {
							ecoS.remove(loc);
							player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
							return true;
						}
						if (args.length < 2) {
							player.sendMessage(ChatColor.RED + "Price must be specified!");
							return false;
						}
						try {
							// The number is parsed only to validate it. The stored price is the
							// text as typed: "5" stays "5", and "abc" is rejected.
							Double.valueOf(args[1]);
						} catch (NumberFormatException e) {
							player.sendMessage(ChatColor.RED + "Price must be a number!");
							return false;
						}
						// Making a shop clears the free flag, and making a shelf free removes any
						// shop entry, so the two types never coexist.
						isFree.remove(loc);
						ecoS.put(loc, player.getName() + ":" + args[1]);
						player.sendMessage(ChatColor.GREEN + "Shelf type set to shop");
						return true;
					}
					// Without setShop the command toggles between free and normal; a shop shelf
					// turned free loses its price.
					if (isFree.contains(loc)) {
						isFree.remove(loc);
						player.sendMessage(ChatColor.GREEN + "Bookshelf type set to "+ChatColor.YELLOW+"[NORMAL]");
					} else {
						isFree.add(loc);
						ecoS.remove(loc);
						player.sendMessage(ChatColor.GREEN + "Bookshelf type set to "+ChatColor.YELLOW+"[FREE]");
					}
					return true;
				} else {
					player.sendMessage(ChatColor.RED + "Must be looking at a bookshelf to set its type!");
					return false;
				}
			}
		}
		// Also reached for any subcommand other than type or setShop.
		return false;
	}
	
}
