/*
 * Runs a server plugin that keeps the items stored in bookshelf blocks and a type for each shelf,
 * all in static collections keyed by "world.x,y,z" and shared with the event listener: shelfInv
 * holds each shelf's item list, isFree and singles mark free and single-display shelves, and ecoS
 * maps shop shelves to "owner:price". Startup must run in a fixed order: config is loaded into
 * static options, BookshelfData.yml is opened, then either old serialized data is converted or the
 * YAML database is read, and only then is the listener registered. On disable the collections are
 * written back to the YAML file unless startup failed. The /si and /shelfit command reloads config
 * or data, toggles the type of the shelf the player looks at, toggles which item ids may be
 * stored, and edits the excluded WorldGuard region list.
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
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
 * Every option and all shelf state are static, so they are shared with the listener and reused if
 * the plugin instance is created again.
 */
public class ShelfIt extends JavaPlugin
{
	/**
	 * Set when startup or data conversion fails; onDisable then skips saving, because saveShelfDb
	 * rebuilds the database file from whatever the static collections hold at that moment.
	 */
	private static boolean ERROR = false;
	
	//the server's bukkit item factory
	protected static ItemFactory iF;
	
	//location of the shelf window each player has open, keyed by player name
	protected static Map<String, String> lC = new HashMap<String, String>();
	//"location@direction" keys of pistons whose push is in progress
	protected static Set<String> lP = new HashSet<String>();	
	//maps inventories to locations
	protected static Map<String, List<ItemStack>> shelfInv = new HashMap<String, List<ItemStack>>();	
	
	/**
	 * The YAML database currently in use; saveShelfDb replaces it with an empty configuration
	 * before refilling it.
	 */
	private FileConfiguration shelfDb = null;
	/**
	 * Set by loadShelfYml; updateDataType tests whether this file exists, so loadShelfYml must run
	 * first.
	 */
	private File shelfDbFile = null;
		
	//contains all bookshelf locations that have a free type
	protected static Set<String> isFree = new HashSet<String>();
	//contains all bookshelf locations that have a single display type
	protected static Set<String> singles = new HashSet<String>();
	//contains all bookshelf locations that have a shop type; location values
	//are formatted like this: "[owner]:[price]"
	protected static Map<String, String> ecoS = new HashMap<String, String>();
		
	/**
	 * Assigned only by setupEconomy and never cleared, so it stays null only while no Vault
	 * economy provider has ever been found.
	 */
	protected static Economy eco;
	/**
	 * Assigned only by setupTowny, which runs only when one of the two Towny options is on.
	 */
	protected static Towny towny;
	
	//number of book rows in a bookshelf with full size of 9 slots per row
	//MAX of 6
	protected static int rows;
	
	//normal bookshelf title
	protected static String shelfName;
	//free bookshelf title
	protected static String freeName;
	//shop bookshelf title
	protected static String shopName;
	//single bookshelf title
	protected static String singleName;
	
	//list of items that can be stored in bookshelves
	protected static List<Integer> itemFilter = new ArrayList<Integer>();
	
	//blocks access to shelves from the top or bottom
	protected static boolean hide;
	//frees old books from free shelves
	protected static boolean fBook;
	
	//prevents free shelves from eating items
	protected static boolean eatBook;
	//protects bookshelves from fire
	protected static boolean pFire;
	//protects bookshelves from explosions
	protected static boolean pTnT;
	//set if WorldGuard protection is enabled and WorldGuard is present
	protected static boolean wgE;
	//set if shop shelves are enabled and the Vault economy hooked successfully
	protected static boolean ssE;
	//if true, shelves must be in owned Towny plots to be accessed
	protected static boolean inTown;
	//if true, shop-type shelves must be sold in personally owned Towny
	//shop plots
	protected static boolean shopinShop;
	//if true, signs will be created for single book display shelves
	protected static boolean makeSigns;
	//WorldGuard regions excluded from shelf protection
	protected static List<String> wgRegions = new ArrayList<String>();
	
	//default bookshelf type for each world
	protected static Map<String, String> worldDefault = new HashMap<String, String>();
	
	protected static ShelfIt sI;
	
	//used for event handling
	protected static shelfListener sl = new shelfListener();

	//called at startup
	public void onEnable()
	{
		sI = this;
		// The || short-circuits, so the database file is not opened when the config fails; both
		// must succeed before any shelf data is touched.
		if(!init() || !loadShelfYml())
		{
			// ERROR is set before disablePlugin because Bukkit calls onDisable while disabling,
			// and onDisable must skip the save.
			ERROR = true;
			getPluginLoader().disablePlugin(this);
		}
		else
		{
			//convert old-format data if present, otherwise load the database
			if(!updateDataType())
				loadShelfDb();
			//a failed conversion has shut the plugin down
			if(isEnabled())
				getServer().getPluginManager().registerEvents(sl, this);			
		}
	}
	
	public void onDisable()
	{
		// A save would otherwise overwrite BookshelfData.yml with state built after a failed
		// start.
		if(!ERROR)
			saveShelfDb();
	}
	
	//called at startup; initializes config
	public Boolean init()
	{
		//fails on bukkit versions without an item factory
		try
		{
			// Servers whose API has no getItemFactory throw NoSuchMethodError here, which is
			// caught below as a version mismatch.
			iF = getServer().getItemFactory();
		}
		catch(NoSuchMethodError nsm)
		{
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Shelf-It failed to initialize!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Please confirm the correct version of Shelf-It is being run for");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "this version of bukkit!");
			return false;
		}
		
		if(!loadConfig())
			return false;
			
		//writes all current config values back to the config
		getConfig().set("Options.Rows_per_shelf", rows);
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
		// The map is written as a nested section, which loadConfig reads back entry by entry.
		getConfig().set("Options.World Type Defaults", worldDefault);
		getConfig().set("Options.Shelf Protection.From_fire", pFire);
		getConfig().set("Options.Shelf Protection.From_explosions", pTnT);
				
		saveConfig();
		return true;
	}
	
	//imports config options
	@SuppressWarnings("unchecked")
	public Boolean loadConfig()
	{
		reloadConfig();
		try
		{
			rows = getConfig().getInt("Options.Rows_per_shelf", 2);
			List<Integer> defaultItems = new ArrayList<Integer>();
			defaultItems.add(Material.BOOK.getId());
			defaultItems.add(Material.BOOK_AND_QUILL.getId());
			defaultItems.add(Material.WRITTEN_BOOK.getId());
			defaultItems.add(Material.ENCHANTED_BOOK.getId());
			// The cast is unchecked: the list holds whatever values the YAML file contains, while
			// makeStorable compares them with int type ids.
			itemFilter = (List<Integer>)getConfig().getList("Options.Items_allowed_in_shelves", defaultItems);
			hide = getConfig().getBoolean("Options.Block_access_from_top/bottom", false);
			fBook = getConfig().getBoolean("Options.Free_old_books_from_free_shelves", false);
			eatBook = getConfig().getBoolean("Options.Prevent_free_shelf_item_eating", true);
			shelfName = getConfig().getString("Options.Bookshelf_title", "Bookshelf");
			freeName = getConfig().getString("Options.Free_bookshelf_title", "Free Books");
			singleName = getConfig().getString("Options.Single_book_bookshelf_title", "Display Bookshelf");
			makeSigns = getConfig().getBoolean("Options.Generate_single_bookshelf_signs", true);
			wgE = getConfig().getBoolean("Options.WorldGuard.Enable_region_shelf_protection", true);
			// A configured true is overridden when WorldGuard is not installed, so other code can
			// test wgE alone.
			if(wgE && getWorldGuard() == null)
			{
				//WorldGuard is not present
				wgE = false;
			}
			// A missing list comes back empty; it then gets one placeholder entry, which init
			// writes to config.yml.
			wgRegions = getConfig().getStringList("Options.WorldGuard.Excluded_regions");
			if(wgRegions.isEmpty())
				wgRegions.add("Add your regions here");
			ssE = getConfig().getBoolean("Options.Shop Shelves.Enabled", true);
			// setupEconomy runs even when shop shelves are disabled, so eco may be set while ssE
			// is false; ssE ends true only when the config enables it and a provider is found.
			if(!setupEconomy())
			{
				ssE = false;
			}
			inTown = getConfig().getBoolean("Options.Towny.Shelf_must_be_in_owned_plot_to_access", false);
			shopinShop = getConfig().getBoolean("Options.Towny.Shop_shelves_must_be_in_shop_plots", false);
			// Towny is hooked only when one of its options is on; if the hook fails, both options
			// are forced off so no Towny call is made.
			if(inTown || shopinShop)
			{
				setupTowny();
				if(towny == null)
				{
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "ShelfIt failed to hook into Towny!");
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "Please confirm that Towny is present in the plugins folder.");
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "Disabling Towny options in ShelfIt's config file!");
					inTown = false;
					shopinShop = false;
				}
			}
			
			shopName = getConfig().getString("Options.Shop Shelves.Shop_bookshelf_title", "Books for !$!");
			// When the section exists the map is rebuilt and each value is turned into a string;
			// otherwise a placeholder entry is added to the existing map.
			if(getConfig().contains("Options.World Type Defaults"))
			{
				worldDefault = new HashMap<String, String>();
				for(Map.Entry<String, Object> entry : getConfig().getConfigurationSection("Options.World Type Defaults").getValues(false).entrySet())
					worldDefault.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			else
				worldDefault.put("YourWorld", "Free or Single");
			pFire = getConfig().getBoolean("Options.Shelf Protection.From_fire", false);
			pTnT = getConfig().getBoolean("Options.Shelf Protection.From_explosions", false);

			//set max row number to 6 if config specifies larger
			if(rows > 6)
			{
				rows = 6;
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows above 6 breaks the interface!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 6");
				getConfig().set("Options.Rows_per_shelf", 6);
				saveConfig();
			}
			
			if(rows < 1)
			{
				rows = 1;
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows below 0 breaks the interface!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 1");
				getConfig().set("Options.Rows_per_shelf", 1);
				saveConfig();
			}
			
			// Both titles must be 1 to 32 characters long; an empty or 40-character title is
			// replaced by its default and the default is saved.
			if(shelfName.length() > 32 || shelfName.length() < 1)
			{
				shelfName = "Bookshelf";
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Bookshelf_title must be between 1 and 32 characters long!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting title to \"Bookshelf\"");
				getConfig().set("Options.Bookshelf_title", "Bookshelf");
				saveConfig();
			}
			if(freeName.length() > 32 || freeName.length() < 1)
			{
				freeName = "Free Books";
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Free_bookshelf_title must be between 1 and 32 characters long!");
				getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting title to \"Free Books\"");
				getConfig().set("Options.Free_bookshelf_title", "Free Books");
				saveConfig();
			}
		}
		catch(Exception e)
		{
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Config.yml failed to load!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Try Looking for settings that are missing values!");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
    //gets WorldGuard plugin instance, returns null if it is not present
    public WorldGuardPlugin getWorldGuard()
    {
        // Returns the plugin only when it is registered under the name WorldGuard and is of the
        // WorldGuard class.
        final Plugin worldGuard = getServer().getPluginManager().getPlugin("WorldGuard");
     
        if(worldGuard != null && worldGuard instanceof WorldGuardPlugin)
        	return (WorldGuardPlugin)worldGuard;
     
    	return null;
    }
    
    //sets up Economy for use
    private boolean setupEconomy()
    {
        // Looks up Vault, then asks the services manager for a registered Economy provider. The
        // result is based on eco, which is never reset here, so a provider found on an earlier
        // call still counts.
        Plugin econPlugin = getServer().getPluginManager().getPlugin("Vault");

        if (econPlugin != null)
        {	
	        RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
	
	        if (economyProvider != null)
	        	eco = economyProvider.getProvider();
        }
        
        if(eco == null)
        	return false;
        else
        	return true;
    }
    
    //sets up Towny for use
    private void setupTowny()
    {
        // Leaves towny unchanged when Towny is missing or of another class; callers test towny for
        // null afterwards.
        final Plugin test = getServer().getPluginManager().getPlugin("Towny");
     
        if(test != null && test instanceof Towny)
        	towny = (Towny)test;
    }
	
	//reads from current plugin version shelf database yml
	public boolean loadShelfYml()
	{
		// Points shelfDbFile at BookshelfData.yml in the data folder and loads it. Any exception
		// logs a message and returns false, which at startup disables the plugin.
		try
		{
	        shelfDbFile = new File(getDataFolder(), "BookshelfData.yml");
	        shelfDb = YamlConfiguration.loadConfiguration(shelfDbFile);
		}
		catch(Exception e)
		{
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Unable to load bookshelf database!\n" +
					"Shutting Shelf-It down....");
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public FileConfiguration getShelfYml()
	{
		return this.shelfDb;
	}
	
	/**
	 * Does nothing until loadShelfYml has set both fields; a write failure is logged and not
	 * rethrown.
	 */
	public void saveShelfYml()
	{
		if(shelfDb == null || shelfDbFile == null)
		{
			return;
		}
		try
		{
			getShelfYml().save(shelfDbFile);
		}
		catch(IOException ex)
		{
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Could not save config to " + shelfDbFile);
			ex.printStackTrace();
		}
	}

	//writes all saved bookshelf data to file
	private void saveShelfDb()
	{
		//a location key for retrieving data
		String loc = "";
		//generic iterator
		Iterator<String> locI = shelfInv.keySet().iterator();
	    //start from an empty configuration
	    shelfDb = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "blank"));

	    //write each shelf's type and items
	    while(locI.hasNext())
	    {
	    	// Because the key "world.x,y,z" contains one dot, the path Bookshelves.world.x,y,z
	    	// nests the shelf under a world section, which is the two-level layout loadShelfDb
	    	// reads.
	    	loc = locI.next();
	    	if(isFree.contains(loc))
	    		getShelfYml().set("Bookshelves." + loc + ".Type", "Free");
	    	else if(ecoS.containsKey(loc))
	    	{
	    		getShelfYml().set("Bookshelves." + loc + ".Type", "Shop");
	    		// The shop value is split at its first colon, so "owner1:25" is saved as Owner
	    		// "owner1" and Price "25".
	    		getShelfYml().set("Bookshelves." + loc + ".Owner", ecoS.get(loc).substring(0, ecoS.get(loc).indexOf(":")));
	    		getShelfYml().set("Bookshelves." + loc + ".Price", ecoS.get(loc).substring(ecoS.get(loc).indexOf(":") + 1, ecoS.get(loc).length()));
	    	}
	    	else if(singles.contains(loc))
	    		getShelfYml().set("Bookshelves." + loc + ".Type", "Single Display");
	    	
	    	// The item list is written as a YAML list of serialized item stacks.
	    	getShelfYml().set("Bookshelves." + loc + ".Items", shelfInv.get(loc));
	    }
	    
	    // Writes the rebuilt configuration to BookshelfData.yml.
	    saveShelfYml();
	}

	//reads saved bookshelf data from file
	@SuppressWarnings("unchecked")
	private void loadShelfDb()
	{
		//nothing to load without a Bookshelves section
		if(getShelfYml().getConfigurationSection("Bookshelves") == null)
			return;
		
		//holds name of current world
		String world = "";
		
		//holds coordinate info of current bookshelf
		String loc = "";
		
		//holds bookshelf type
		String type = "";
		//generic string iterator
		Iterator<String> worldI = getShelfYml().getConfigurationSection("Bookshelves").getKeys(false).iterator();
		
		//holds items
		List<ItemStack> stackList = new ArrayList<ItemStack>();
		
		// The first key level is the world name and the second is "x,y,z"; joining them with a dot
		// rebuilds the key used everywhere else.
		while(worldI.hasNext())
		{
			//start new world section
			world = worldI.next();
			//generic iterator, initialized to keySet
			Iterator<String> locI = getShelfYml().getConfigurationSection("Bookshelves." + world).getKeys(false).iterator();
			while(locI.hasNext())
			{
				//start new location section
				loc = locI.next();
				//location key is "world.x,y,z"
				loc =  world + "." + loc;

				// getList returns null for a shelf with no Items entry, so that shelf gets no
				// inventory, though it may still receive a type below.
				if((stackList = (List<ItemStack>)getShelfYml().getList("Bookshelves." + loc + ".Items")) != null)
				{
					shelfInv.put(loc, stackList);
				}
				
				// Type names are compared without regard to case; an unknown type leaves the shelf
				// a normal shelf.
				if(getShelfYml().contains("Bookshelves." + loc + ".Type"))
				{
					type = getShelfYml().getString("Bookshelves." + loc + ".Type");
					
					if(type.equalsIgnoreCase("Free"))
						isFree.add(loc);
					else if(type.equalsIgnoreCase("Shop"))
						ecoS.put(loc, getShelfYml().getString("Bookshelves." + loc + ".Owner") + ":" + 
							getShelfYml().getString("Bookshelves." + loc + ".Price"));
					else if(type.equalsIgnoreCase("Single Display"))
						singles.add(loc);
				}
			}
		}
	}
	
	//converts old-format data to the current format
	@SuppressWarnings("unchecked")
	public boolean updateDataType()
	{
		//old-format bookshelf data
		File shelfFolder = new File(getDataFolder().getAbsolutePath() + File.separator + "Data");
		// Only a SecurityException is caught here; a file that cannot be read or deserialized
		// comes back as null from loadOldData and is skipped.
		try
		{
			//if shelf folder exists and new database file does not
			if(shelfFolder.isDirectory() && !shelfDbFile.exists())
			{
				getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Updating Shelf-It data to new format...");
				//loc key
				String loc = "";
				//reformatted loc key
				String nuLoc = "";
				//list of pre-existing locs
				List<String> locs = new ArrayList<String>();
				//all HashMaps and sets that contained important data
				Map<String, WrittenBook[]> oldWrittenBooks = (HashMap<String, WrittenBook[]>) loadOldData("ShelfDb1");
				Map<String, RawBook[]> oldRawBooks = (HashMap<String, RawBook[]>) loadOldData("ShelfDb2");
				Map<String, List<Integer>> oldBookCounts = (HashMap<String, List<Integer>>) loadOldData("ShelfDb3");
				Set<String> oldFree = (HashSet<String>) loadOldData("TypeDb");
				Map<String, String> oldEcoShops = (HashMap<String, String>)loadOldData("PriceDb");
				Set<String> oldSingles = (HashSet<String>)loadOldData("DisplayDb");
				//collect every location from the old maps
				if(oldWrittenBooks != null)
				{
					Iterator<String> oldWrittenI = oldWrittenBooks.keySet().iterator();
					while(oldWrittenI.hasNext())
					{
						loc = oldWrittenI.next();
						if(!locs.contains(loc))
							locs.add(loc);
					}
				}
				if(oldRawBooks != null)
				{
					Iterator<String> oldRawI = oldRawBooks.keySet().iterator();
					while(oldRawI.hasNext())
					{
						loc = oldRawI.next();
						if(!locs.contains(loc))
							locs.add(loc);
					}
				}
				
				if(oldBookCounts != null)
				{
					Iterator<String> oldBookCountI = oldBookCounts.keySet().iterator();
					while(oldBookCountI.hasNext())
					{
						loc = oldBookCountI.next();
						if(!locs.contains(loc))
							locs.add(loc);
					}
				}
				
				//start reformatting
				Iterator<String> locsI = locs.iterator();
				while(locsI.hasNext())
				{
					loc = locsI.next();
					//slices up loc string into "world.x,y,z"
					nuLoc = loc.substring(loc.indexOf(":") + 1) + "." + loc.substring(0, loc.indexOf(".")) + "," + //Add world name and x coord
							loc.substring(loc.indexOf(",") + 1, loc.indexOf(".", loc.indexOf(",") + 1)) + "," + //Add y coord
							loc.substring(loc.indexOf(",", loc.indexOf(",") + 1) + 1, loc.indexOf(".", loc.indexOf(",", loc.indexOf(",") + 1) + 1)); //Add z coord
					//items collected for this shelf
					List<ItemStack> stacks = new ArrayList<ItemStack>();
					WrittenBook[] writtenBooks = null;
					if(oldWrittenBooks != null && oldWrittenBooks.containsKey(loc))
						writtenBooks = oldWrittenBooks.get(loc);
					RawBook[] rawBooks = null;
					if(oldRawBooks != null && oldRawBooks.containsKey(loc))
						rawBooks = oldRawBooks.get(loc);
					Iterator<Integer> bookCounts = null;
					if(oldBookCounts != null && oldBookCounts.containsKey(loc))
						bookCounts = oldBookCounts.get(loc).iterator();
					
					// Items are added in a fixed order: written books, then raw books, then plain
					// books.
					if(writtenBooks != null)
					{
						for(WrittenBook writtenBook : writtenBooks)
						{
							stacks.add(writtenBook.generateItemStack());
						}
					}
					if(rawBooks != null)
					{
						for(RawBook rawBook : rawBooks)
						{
							stacks.add(rawBook.generateItemStack());
						}
					}
					if(bookCounts != null)
					{
						while(bookCounts.hasNext())
						{
							// Each stored count becomes its own stack of plain books; the Integer
							// is unboxed for the ItemStack constructor.
							stacks.add(new ItemStack(Material.BOOK, bookCounts.next()));
						}
					}
					// Every collected location gets a list, even an empty one, so saveShelfDb
					// writes it along with its type.
					shelfInv.put(nuLoc, stacks);
				}
				if(oldFree != null)
				{
					Iterator<String> oldFreeI = oldFree.iterator();
					while(oldFreeI.hasNext())
					{
						loc = oldFreeI.next();
						// Type sets and the shop map use the same key conversion as the item maps.
						nuLoc = loc.substring(loc.indexOf(":") + 1) + "." + loc.substring(0, loc.indexOf(".")) + "," + //Add world name and x coord
								loc.substring(loc.indexOf(",") + 1, loc.indexOf(".", loc.indexOf(",") + 1)) + "," + //Add y coord
								loc.substring(loc.indexOf(",", loc.indexOf(",") + 1) + 1, loc.indexOf(".", loc.indexOf(",", loc.indexOf(",") + 1) + 1)); //Add z coord
						isFree.add(nuLoc);
					}
				}
				if(oldEcoShops != null)
				{
					Iterator<String> oldEcoShopI = oldEcoShops.keySet().iterator();
					while(oldEcoShopI.hasNext())
					{
						loc = oldEcoShopI.next();
						nuLoc = loc.substring(loc.indexOf(":") + 1) + "." + loc.substring(0, loc.indexOf(".")) + "," + //Add world name and x coord
								loc.substring(loc.indexOf(",") + 1, loc.indexOf(".", loc.indexOf(",") + 1)) + "," + //Add y coord
								loc.substring(loc.indexOf(",", loc.indexOf(",") + 1) + 1, loc.indexOf(".", loc.indexOf(",", loc.indexOf(",") + 1) + 1)); //Add z coord
						// The shop value is copied unchanged; saveShelfDb later splits it at the
						// first colon, so it must hold one.
						ecoS.put(nuLoc, oldEcoShops.get(loc));
					}
				}
				if(oldSingles != null)
				{
					Iterator<String> oldSinglesI = oldSingles.iterator();
					while(oldSinglesI.hasNext())
					{
						loc = oldSinglesI.next();
						nuLoc = loc.substring(loc.indexOf(":") + 1) + "." + loc.substring(0, loc.indexOf(".")) + "," + //Add world name and x coord
								loc.substring(loc.indexOf(",") + 1, loc.indexOf(".", loc.indexOf(",") + 1)) + "," + //Add y coord
								loc.substring(loc.indexOf(",", loc.indexOf(",") + 1) + 1, loc.indexOf(".", loc.indexOf(",", loc.indexOf(",") + 1) + 1)); //Add z coord
						singles.add(nuLoc);
					}
				}
				getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Shelf-It data converted!");
				getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "Saving data to " + shelfDbFile.getName());
				// Writes the converted data to BookshelfData.yml; the collections are already
				// filled, so onEnable does not load the file.
				saveShelfDb();
			}
			else
				return false;
		}
		catch(SecurityException se)
		{
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Insufficient privileges to read data!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Shutting Shelf-It down!");
			se.printStackTrace();
			ERROR = true;
			getPluginLoader().disablePlugin(this);
		}
		return true;
	}
	
	//reads a serialized object from the old Data folder; null if missing or unreadable
	public Object loadOldData(String fName)
	{
		//builds file path
		final String path = getDataFolder().getAbsolutePath() + File.separator +  "Data" + File.separator + fName;
		final File file = new File(path);
		Object obj = null;
		//if file exists, creates new input stream
		if(file.exists())
		{
			try (FileInputStream in = new FileInputStream(path))
			{
				ObjectInputStream ois = new ObjectInputStream(in);
				//reads the stored object
				obj = ois.readObject();
				ois.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	//onCommand event handler
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		//if command entered is shelfit
		if(command.getName().equalsIgnoreCase("si") ||
				command.getName().equalsIgnoreCase("shelfit"))
		{
			// A player with no arguments gets a list that shows only the subcommands they hold
			// permission for.
			if(args.length == 0 && sender instanceof Player)
			{
				sender.sendMessage(ChatColor.YELLOW + "Usage: /si [Command]");
				sender.sendMessage(ChatColor.YELLOW + "Available Commands:");
				if(sender.hasPermission("shelfit.reload"))
					sender.sendMessage(ChatColor.YELLOW + "Reload:" + ChatColor.GREEN + " Reloads ShelfIt's configuration file");
				if(sender.hasPermission("shelfit.reloaddata"))
					sender.sendMessage(ChatColor.YELLOW + "reloadBookshelfData:" + ChatColor.GREEN + " Replaces all bookshelves' contents with the contents of BookshelfData.yml");
				if(sender.hasPermission("shelfit.excluderegions"))
					sender.sendMessage(ChatColor.YELLOW + "excludeRegions:" + ChatColor.GREEN + " Adds all WorldGuard regions the player is currently in to the excluded region list in the config file");
				if(sender.hasPermission("shelfit.includeregions"))
					sender.sendMessage(ChatColor.YELLOW + "includeRegions:" + ChatColor.GREEN + " Removes all WorldGuard regions the player is currently in from the excluded region list in the config file");
				if(sender.hasPermission("shelfit.makestorable"))
					sender.sendMessage(ChatColor.YELLOW + "makeStorable:" + ChatColor.GREEN + " Toggles the ability to store the currently held item in bookshelves");
				if(sender.hasPermission("shelfit.setfree"))
					sender.sendMessage(ChatColor.YELLOW + "setFree:" + ChatColor.GREEN + " Toggles the shelf you are looking at between free and normal types");
				if(sender.hasPermission("shelfit.setsingle"))
					sender.sendMessage(ChatColor.YELLOW + "setSingle:" + ChatColor.GREEN + " Toggles the shelf you are looking at between single book display and normal types");
				if(sender.hasPermission("shelfit.shopowner"))
					sender.sendMessage(ChatColor.YELLOW + "setShop [price]:" + ChatColor.GREEN + " Toggles the shelf you are looking at between shop and normal types");
				return true;
			}
			else if(args.length == 0 && !(sender instanceof Player))
			{
				sender.sendMessage(ChatColor.RED + "Command must be used in game!");
				return false;
			}
			else if(args[0].equalsIgnoreCase("reload"))
			{
				// Only loadConfig runs here, so unlike startup the effective values are not all
				// written back to config.yml.
				if(sender.hasPermission("shelfit.reload") || sender.hasPermission("*"))
				{
					if(loadConfig())
						sender.sendMessage(ChatColor.GREEN + "ShelfIt configuration reloaded!");
					else
					{
						sender.sendMessage(ChatColor.RED + "Reload Failed!");
						sender.sendMessage(ChatColor.RED + "See console for details");
					}
				}
				else
				{
					sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					return false;
				}
				return true;
			}
			else if(args[0].equalsIgnoreCase("reloadBookshelfData"))
			{
				if(sender.hasPermission("shelfit.reloaddata") || sender.hasPermission("*"))
				{
					// Reopens the file and merges it into the current collections through
					// loadShelfDb.
					if(loadShelfYml())
					{
						loadShelfDb();
						sender.sendMessage(ChatColor.GREEN + "bookshelf data reloaded!");
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "Reload Failed!");
						sender.sendMessage(ChatColor.RED + "See console for details");
					}
				}
				else
				{
					sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					return false;
				}
				return true;
			}
			else if(!(sender instanceof Player))
			{
				sender.sendMessage(ChatColor.RED + "Command must be used in game!");
				return false;
			}
			
			else if(args[0].equalsIgnoreCase("setFree") ||
					args[0].equalsIgnoreCase("setShop") ||
					args[0].equalsIgnoreCase("setSingle"))
			{
				Player player = (Player)sender;
				//a cautious method of determining what block a player is pointing at without selecting air
				//ids of blocks the line of sight passes through
				//air
				HashSet<Byte> trans = new HashSet<Byte>();
				trans.add((byte)Material.AIR.getId());
				//wall signs
				trans.add((byte)Material.WALL_SIGN.getId());
				//snow layers
				trans.add((byte)Material.SNOW.getId());
				//flowers and mushrooms
				trans.add((byte)Material.YELLOW_FLOWER.getId());
				trans.add((byte)Material.RED_ROSE.getId());
				trans.add((byte)Material.BROWN_MUSHROOM.getId());
				trans.add((byte)Material.RED_MUSHROOM.getId());
				// Traces up to 100 blocks; the last block in the list is where the sight stopped,
				// which is checked to be a bookshelf.
				List<Block> blocks = player.getLineOfSight(trans, 100);
				//if targeted block is not a bookshelf
				if(blocks.get(blocks.size() - 1).getType() != Material.BOOKSHELF)
				{
					player.sendMessage(ChatColor.RED + "Must be looking at a bookshelf to set its type!");
					return false;
				}
				Block block = blocks.get(blocks.size() - 1);
				// Builds the same "world.x,y,z" key used by the collections and the database, e.g.
				// "world.10,64,-3".
				String loc = player.getWorld().getName() + "." + 
				block.getLocation().getBlockX() + "," +
				block.getLocation().getBlockY() + "," +
				block.getLocation().getBlockZ(); 
				
					
				//if items are not stored in the bookshelf, do nothing
				if(!shelfInv.containsKey(loc))
				{
					player.sendMessage(ChatColor.RED + "Bookshelf must contain books to set a type!");
					return false;
				}
				
				//if player entered setFree command
				if(args[0].equalsIgnoreCase("setFree"))
				{
					// The types are kept exclusive: setFree first removes a single-display type
					// (with the first wall sign found north, south, east or west) and a shop type,
					// then toggles free.
					if(sender.hasPermission("shelfit.setfree") || sender.hasPermission("*"))
					{
						//drop single display type and its sign
						if(singles.contains(loc))
						{
							singles.remove(loc);
							if(block.getRelative(BlockFace.NORTH).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.NORTH).setType(Material.AIR);
							else if(block.getRelative(BlockFace.SOUTH).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.SOUTH).setType(Material.AIR);
							else if(block.getRelative(BlockFace.EAST).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.EAST).setType(Material.AIR);
							else if(block.getRelative(BlockFace.WEST).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.WEST).setType(Material.AIR);						
						}
						if(ecoS.containsKey(loc))
						{
							String seller = ecoS.get(loc).substring(0, ecoS.get(loc).indexOf(":"));
								// The empty if-body lets the owner (name matched without regard to
								// case) or an admin pass; anyone else is refused before the shop
								// entry is removed.
								if(player.getName().equalsIgnoreCase(seller) || sender.hasPermission("*") ||
										sender.hasPermission("shelfit.admin"));
								else
								{
									sender.sendMessage(ChatColor.RED + "Only the shop owner or Shelf-It admins can change this shop's type!");
									return false;
								}
								ecoS.remove(loc);
						}
						if(!isFree.contains(loc))
						{
							isFree.add(loc);
							player.sendMessage(ChatColor.GREEN + "Shelf type set to free");
						}
						else
						{
							isFree.remove(loc);
							player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
						}
						return true;
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
						return false;
					}
				}
				else if(args[0].equalsIgnoreCase("setShop"))
				{
					if(sender.hasPermission("*") || sender.hasPermission("shelfit.shopowner"))
					{
						// Creating a shop needs a price argument; when the shelf is already a shop
						// the command toggles it back to normal and any extra argument is ignored.
						if(args.length < 2 && !ecoS.containsKey(loc))
						{
							sender.sendMessage(ChatColor.RED + "Price must be specified!");
							return false;
						}
						else
						{
							if(!ecoS.containsKey(loc))
							{
								// With this option on, the shelf must be in a commercial Towny
								// plot whose resident name exactly matches the player's name. If
								// reading the resident throws, the error is printed and the shop
								// is still created. This is checked before a free or single
								// shelf loses its type.
								if(shopinShop)
								{
									TownBlock tBlock = TownyUniverse.getTownBlock(block.getLocation());
									if(tBlock == null)
									{
										sender.sendMessage(ChatColor.RED + "Shop type shelves must be in shop plots!");
										return false;
									}
									else
									{
										if(tBlock.getType() != TownBlockType.COMMERCIAL || tBlock.hasResident() == false)
										{
											sender.sendMessage(ChatColor.RED + "Shop type shelves can only be created in a shop plot you own!");
											return false;
										}
										try
										{
											if(!tBlock.getResident().getName().equals(player.getName()))
											{
												sender.sendMessage(ChatColor.RED + "Shop type shelves can only be created in a shop plot you own!");
												return false;
											}
										}
										catch(Exception e)
										{
											e.printStackTrace();
										}
									}
								}
								// Turning a free or single-display shelf into a shop needs
								// shelfit.admin or "*".
								if(isFree.contains(loc))
								{
									if(sender.hasPermission("shelfit.admin") || sender.hasPermission("*"))
										isFree.remove(loc);
									else
									{
										sender.sendMessage(ChatColor.RED + "shelfit.admin permission required to change this shelf's type!");
										return false;
									}
								}
								if(singles.contains(loc))
								{
									if(sender.hasPermission("shelfit.admin") || sender.hasPermission("*"))
									{
										singles.remove(loc);
										if(block.getRelative(BlockFace.NORTH).getType() == Material.WALL_SIGN)
											block.getRelative(BlockFace.NORTH).setType(Material.AIR);
										else if(block.getRelative(BlockFace.SOUTH).getType() == Material.WALL_SIGN)
											block.getRelative(BlockFace.SOUTH).setType(Material.AIR);
										else if(block.getRelative(BlockFace.EAST).getType() == Material.WALL_SIGN)
											block.getRelative(BlockFace.EAST).setType(Material.AIR);
										else if(block.getRelative(BlockFace.WEST).getType() == Material.WALL_SIGN)
											block.getRelative(BlockFace.WEST).setType(Material.AIR);
									}
									else
									{
										sender.sendMessage(ChatColor.RED + "shelfit.admin permission required to change this shelf's type!");
										return false;
									}
								}
								// The price is stored as the raw argument text, e.g. "/si setShop
								// 25" by owner1 stores "owner1:25".
								ecoS.put(loc, player.getName() + ":" + args[1]);
									player.sendMessage(ChatColor.GREEN + "Shelf type set to shop");
								return true;
							}
							else
							{
								// Removing a shop type is limited to its owner or an admin.
								String seller = ecoS.get(loc).substring(0, ecoS.get(loc).indexOf(":"));
								if(player.getName().equalsIgnoreCase(seller) || sender.hasPermission("*") ||
										sender.hasPermission("shelfit.admin"));
								else
								{
									sender.sendMessage(ChatColor.RED + "Only the shop owner or Shelf-It admins can change this shop's type!");
									return false;
								}
								ecoS.remove(loc);
								player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
								return true;
							}
						}
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
						return false;
					}
				}
				else if(args[0].equalsIgnoreCase("setSingle"))
				{
					if(sender.hasPermission("shelfit.setsingle") || sender.hasPermission("*"))
					{
						// The check counts stacks, not item amounts. Each stack must be a written
						// book and there must be exactly one: [written book] passes, [written
						// book, written book] gives 2 and is refused, and [book] is refused at
						// once. The title and author are kept for the sign.
						if(!singles.contains(loc))
						{
							//make sure only one written book is in shelf
							int totalBooks = 0;
							String[] book = new String[2];
							if(shelfInv.containsKey(loc))
							{
								for(ItemStack stack : shelfInv.get(loc))
								{
									if(stack.getType() != Material.WRITTEN_BOOK)
									{
										sender.sendMessage(ChatColor.RED + "Single book display type shelves must only contain one written book!");
										return false;
									}
									else
									{
										totalBooks++;
										book[0] = ((BookMeta)stack.getItemMeta()).getTitle();
										book[1] = ((BookMeta)stack.getItemMeta()).getAuthor();
									}
								}
							}
							if(totalBooks != 1)
							{
								sender.sendMessage(ChatColor.RED + "Single book display type shelves must only contain one written book!");
								return false;
							}
							else if(ecoS.containsKey(loc))
							{
								String seller = ecoS.get(loc).substring(0, ecoS.get(loc).indexOf(":"));
								if(player.getName().equalsIgnoreCase(seller) || sender.hasPermission("*") ||
										sender.hasPermission("shelfit.admin"));
								else
								{
									sender.sendMessage(ChatColor.RED + "Only the shop owner or Shelf-It admins can change this shop's type!");
									return false;
								}
								ecoS.remove(loc);
							}
							// A free type is replaced only with shelfit.admin or "*".
							if(isFree.contains(loc))
							{
								if(sender.hasPermission("*") || sender.hasPermission("shelfit.admin"))
									isFree.remove(loc);
								else
								{
									sender.sendMessage(ChatColor.RED + "shelfit.admin permission required to change this shelf's type!");
									return false;
								}
							}
							singles.add(loc);
							
							//place a sign on the side of the shelf facing the player
							if(makeSigns)
							{
								Block sblock;
								if(player.getLocation().getBlockZ() > block.getLocation().getBlockZ())
								{
									sblock = block.getRelative(BlockFace.SOUTH);
									if(sblock.getType() == Material.AIR)
										sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte)3, false);
								}
								else if(player.getLocation().getBlockZ() < block.getLocation().getBlockZ())
								{
									sblock = block.getRelative(BlockFace.NORTH);
									if(sblock.getType() == Material.AIR)
										sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte)2, false);
								}
								else
								{
									if(player.getLocation().getBlockX() > block.getLocation().getBlockX())
									{
										sblock = block.getRelative(BlockFace.EAST);
										if(sblock.getType() == Material.AIR)
											sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte)5, false);
									}
									else
									{
										sblock = block.getRelative(BlockFace.WEST);
										if(sblock.getType() == Material.AIR)
											sblock.setTypeIdAndData(Material.WALL_SIGN.getId(), (byte)4, false);
									}
								}
								// Placed and already present wall signs alike get the title, "by"
								// and the author on their first three lines; update(true) forces
								// the change.
								if(sblock.getType() == Material.WALL_SIGN)
								{
									Sign sign =(Sign)sblock.getState();
									sign.setLine(0, book[0]);
									sign.setLine(1, "by");
									sign.setLine(2, book[1]);
									sign.update(true);
								}	
							}
							
							player.sendMessage(ChatColor.GREEN + "Shelf type set to single-display");
							return true;
						}
						else
						{
							// Toggling off checks north, south, east and west in that order and
							// clears only the first wall sign found.
							singles.remove(loc);
							if(block.getRelative(BlockFace.NORTH).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.NORTH).setType(Material.AIR);
							else if(block.getRelative(BlockFace.SOUTH).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.SOUTH).setType(Material.AIR);
							else if(block.getRelative(BlockFace.EAST).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.EAST).setType(Material.AIR);
							else if(block.getRelative(BlockFace.WEST).getType() == Material.WALL_SIGN)
								block.getRelative(BlockFace.WEST).setType(Material.AIR);
							player.sendMessage(ChatColor.GREEN + "Shelf type set to normal");
							return true;
						}
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
						return false;
					}
				}
			}
			//make items storable in bookshelves
			else if(args[0].equalsIgnoreCase("makeStorable"))
			{
				// Toggles the held item's type id in itemFilter, then saves config.yml.
				if(sender.hasPermission("shelfit.makestorable") || sender.hasPermission("*"))
				{
					Player player = (Player)sender;
					if(player.getItemInHand().getType() != Material.AIR)
					{
						if(!itemFilter.contains(player.getItemInHand().getTypeId()))
						{
							itemFilter.add(player.getItemInHand().getTypeId());
							sender.sendMessage(ChatColor.GREEN + player.getItemInHand().getType().toString().toLowerCase() + "s can now be stored in bookshelves");
							saveConfig();
							return true;
						}
						else
						{
							// The id is removed by its index from indexOf, so the int id is not
							// taken as a list position by remove(int).
							itemFilter.remove(itemFilter.indexOf(player.getItemInHand().getTypeId()));
							sender.sendMessage(ChatColor.RED + player.getItemInHand().getType().toString().toLowerCase() + "s can now not be stored in bookshelves");
							saveConfig();
							return true;
						}
					}
					else
					{
						sender.sendMessage(ChatColor.RED + "Must be holding an item to use this command!");
						return false;
					}
				}
				else
				{
					sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
					return false;
				}	
			}
			else if(args[0].equalsIgnoreCase("excludeRegions") ||
					args[0].equalsIgnoreCase("includeRegions"))
					{
						// The empty if-body lets either permission, or "*", use both
						// excludeRegions and includeRegions.
						if(sender.hasPermission("shelfit.excluderegions") || sender.hasPermission("shelfit.includeregions") || sender.hasPermission("*"));
						else
						{
							sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
							return false; 
						}
						WorldGuardPlugin worldGuard = getWorldGuard();
						if(worldGuard == null)
						{
							sender.sendMessage(ChatColor.RED + "Could not access WorldGuard plugin!");
							return false;
						}
						
				    	// Regions are looked up in the player's world at the player's current
				    	// position.
				    	RegionManager regionManager = worldGuard.getRegionManager(((Player) sender).getWorld());
				    	if (regionManager != null) 
				    	{
				    		Vector playerVector = BukkitUtil.toVector(((Player)sender).getLocation());
							ApplicableRegionSet regionSet = regionManager.getApplicableRegions(playerVector);
							if(regionSet.size() > 0)
							{
								Iterator<ProtectedRegion> nameCheck = regionSet.iterator();
								String rName = "";
								// Each region the player stands in is added to or removed from
								// wgRegions, and a message is sent for each region, including
								// those already in the requested state.
								if(args[0].equalsIgnoreCase("excludeRegions"))
								{
									while(nameCheck.hasNext())
									{
										rName = nameCheck.next().getId();
										if(!wgRegions.contains(rName))
										{
											wgRegions.add(rName);
											sender.sendMessage(ChatColor.GREEN + wgRegions.get(wgRegions.size() - 1) + " added to excluded regions!");
										}
										else
											sender.sendMessage(ChatColor.YELLOW + rName + " is already excluded!");
									}	
								}
								else
								{
									while(nameCheck.hasNext())
									{
										rName = nameCheck.next().getId();
										if(wgRegions.contains(rName))
										{
											wgRegions.remove(wgRegions.indexOf(rName));
											sender.sendMessage(ChatColor.GREEN + rName + " removed from excluded regions!");
										}
										else
											sender.sendMessage(ChatColor.YELLOW + rName + " is already included!");
									}
								}
								// The updated list is stored under the same key loadConfig reads,
								// then saved.
								getConfig().set("Options.WorldGuard.Excluded_regions", wgRegions);
								saveConfig();
								return true;
							}
							else
							{
								sender.sendMessage(ChatColor.RED + "No regions found!");
								return false;
							}
				    	}
					}
		}
		// Reached for an unrecognised subcommand or command name, and when WorldGuard has no
		// region manager for the player's world.
		sender.sendMessage(ChatColor.RED + "Command not recognized!");
		return false;
	}
}
