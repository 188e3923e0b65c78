package me.SelsaVo.shelfit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. All shelf state lives in static maps keyed by a location string
 * "x,y,z:world", and each map is written with Java serialization to its own file under Data.
 */
public class ShelfIt extends JavaPlugin
{
	//Map for all HashMaps/HashSets
	protected static Set<String> freeShelves = new HashSet<String>(); //freeShelves, a sub-HashSet of the type database
	
	/**
	 * Only shelves that hold that kind of book have an entry here. The listener treats a shelf as
	 * empty when none of these three maps has its key.
	 */
	protected static Map<String,WrittenBook[]> writtenBooks = new HashMap<String,WrittenBook[]>(); //WrittenBook database
	protected static Map<String,RawBook[]> rawBooks = new HashMap<String,RawBook[]>(); //RawBook database
	protected static Map<String,List<Integer>> regularBooks = new HashMap<String,List<Integer>>(); //RegularBook database
	
	/**
	 * Maps a player name to the location of the shelf window that player has open. Several players
	 * can map to the same location.
	 */
	protected static Map<String,String> playerShelves = new HashMap<String,String>();  //Map of currently open bookshelves
	
	/**
	 * Each row is 9 slots. initYml keeps this at 6 or below.
	 */
	protected static int rows;
	protected static boolean protect;
	
	/**
	 * Set once every data file has loaded. Until then onDisable saves nothing, so a file that
	 * failed to load, or was never read, is not overwritten with an empty collection.
	 */
	protected static boolean loaded;
	
	protected static ShelfIt plugin;
	protected static shelfListener listener = new shelfListener();
	
	//Plugin started
	public void onEnable()
	{
		// Set first because the listener reaches the plugin through this field to create
		// inventories.
		plugin = this;
		
		// Config is read first so rows and protect are set before any shelf opens. The loads below
		// stop at the first file that fails, and then the listener is never registered.
		initYml();
		
		//load the data
		if (loadData("ShelfDb1") && loadData("ShelfDb2") && loadData("ShelfDb3") && loadData("TypeDb"))
		{
			loaded = true;
			
			//Register the listener
			getServer().getPluginManager().registerEvents(listener, this);
		}
	}
	
	//Plugin disabled
	public void onDisable()
	{			
		if (!loaded) //Loading failed, keep the files as they are
		{
			return;
		}
		
		//Save data
		saveData("ShelfDb1");
		// Each save catches its own errors, so one failing file does not stop the others.
		saveData("ShelfDb2");
		saveData("ShelfDb3");
		saveData("TypeDb");
	}
	
	//Creates config.yml
	public void initYml()
	{
		// Defaults are written only when the rows key is missing.
		if (!getConfig().isSet("Options.Rows_per_shelf")) //If this is an empty config (new install)
		{
			getConfig().set("Options.Rows_per_shelf", 2); //Set default rows
			getConfig().set("Options.Protect_shelves_containing_books", false); //Set default protection
			saveConfig(); //Save the default config
		}
		
		rows = getConfig().getInt("Options.Rows_per_shelf");
		protect = getConfig().getBoolean("Options.Protect_shelves_containing_books");
		
		// 6 rows is 54 slots, the largest chest-style window.
		if (rows > 6) //Limit the shelf to 6 rows
		{
			rows = 6;
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows above 6 breaks the interface!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 6");
			
			getConfig().set("Options.Rows_per_shelf", 6);
			saveConfig();
		}
		
		// A value of 0 would give windows with no slots, so it is reset too.
		if (rows < 1) //Row counts below 1 are reset to 1
		{
			rows = 1;
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows below 0 breaks the interface!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 1");
			
			getConfig().set("Options.Rows_per_shelf", 1);
			saveConfig();		
		}
	}
	
	//Loads the chosen data file
	public boolean loadData(String fileName)						
	{
		//Create file path string
		String path = getDataFolder().getAbsolutePath() + File.separator + "Data" + File.separator + fileName;
		
		//Create new file object to test if the file already exists
		File file = new File(path);
		
		// A missing file counts as success, so a first start loads nothing and still registers the
		// listener.
		if (file.exists()) //If the file already exists
		{
			//create try block to catch problems
			try (FileInputStream in = new FileInputStream(path))
			{
				//Create data InputStream
				ObjectInputStream ois = new ObjectInputStream(in);
					
				// Each file holds exactly one serialized object. The file name decides which
				// collection it is merged into, and a name not listed is read and ignored.
				Object result = ois.readObject();
					
				if (fileName.equalsIgnoreCase("ShelfDb1"))
				{
					//Place WrittenBook data into writtenBooks
					writtenBooks.putAll((HashMap<String,WrittenBook[]>) result);
				}
					
				if (fileName.equalsIgnoreCase("ShelfDb2"))
				{
					//Place RawBook data into rawBooks
					rawBooks.putAll((HashMap<String,RawBook[]>) result);
				}
					
				if (fileName.equalsIgnoreCase("ShelfDb3"))
				{
					//Place RegularBook data into regularBooks
					regularBooks.putAll((HashMap<String,List<Integer>>) result);
				}
					
				if (fileName.equalsIgnoreCase("TypeDb"))
				{
					//Place HashSet data into freeShelves
					freeShelves.addAll((HashSet<String>) result);
				}
				
				//Close InputStream
				ois.close();
			}
			catch(Exception exception) //Don't register the listener if anything goes wrong
			{
				exception.printStackTrace(); //Alert the admin as to what went wrong
					
				// Returning false stops the remaining loads in onEnable.
				return false;
			}
		}
			
		return true;
	}
	
	//Saves the chosen data file
	public void saveData(String fileName)						
	{
		//Create folder path string
		String path = getDataFolder().getAbsolutePath() + File.separator + "Data" + File.separator;
			
		//Create new file object to test if the folder already exists
		File folder = new File(path);
			
		// mkdir creates only the Data level, not any missing parent folders.
		if (!folder.exists()) //If the Data directory does not exist
		{
			//create try block to catch problems
			try
			{
				if (!folder.mkdir()) //If the directory can't be created
				{
					getServer().getConsoleSender().sendMessage(ChatColor.RED + "Saving failed! Aborting...");
				}
			}
			catch(Exception exception) //alert the admin as to what went wrong
			{
				exception.printStackTrace(); 
			}
		}
			
		//create new path string for specific file
		path = path + fileName;
			
		//create try block to catch problems
		try (FileOutputStream out = new FileOutputStream(path))
		{
			//Create data OutputStream
			ObjectOutputStream oos = new ObjectOutputStream(out);
				
			// These names must match the ones loadData checks, or the file is written but never
			// read back.
			if (fileName.equalsIgnoreCase("ShelfDb1"))
			{
				//Save WrittenBook data
				oos.writeObject(writtenBooks);
			}
					
			if (fileName.equalsIgnoreCase("ShelfDb2"))
			{
				//Save RawBook data
				oos.writeObject(rawBooks);
			}
					
			if (fileName.equalsIgnoreCase("ShelfDb3"))
			{
				//Save RegularBook data
				oos.writeObject(regularBooks);
			}
					
			if (fileName.equalsIgnoreCase("TypeDb"))
			{
				//Save type data
				oos.writeObject(freeShelves);
			}
				
			oos.flush();
			oos.close();
		}
		catch (Exception exception)
		{
			exception.printStackTrace(); //alert the admin as to what went wrong
		}
	}
	
	//Handle commands
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		//Only a player may use this command
		if (!(sender instanceof Player))
		{
			// Returning false from onCommand makes the server also show the command's usage text.
			sender.sendMessage(ChatColor.RED + "Command must be used in game!");
			return false;
		}
		else if (!(sender.hasPermission("shelfit.admin")) && !(sender.hasPermission("*"))) //Only permitted players can use commands
		{
			sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
			return false;
		}
		else if (command.getName().equalsIgnoreCase("si") || command.getName().equalsIgnoreCase("shelfit")) //Commands for ShelfIt
		{
			if (args.length == 0) //No subcommand given
			{
				//Inform of proper command use
				sender.sendMessage(ChatColor.YELLOW + "Use: /si [Command]");
				sender.sendMessage(ChatColor.YELLOW + "Commands:");
				sender.sendMessage(ChatColor.YELLOW + "Type:" + ChatColor.GREEN + " Toggles the type of the bookshelf you're looking at between normal and free");
				
				return true;
			}
			else if (args[0].equalsIgnoreCase("type"))
			{
				Player player = (Player) sender;
				
				//Get the current line of sight
				List<Block> blocks = player.getLineOfSight(null, 100);
				
				//If the target block is a bookshelf
				if (blocks.get(blocks.size()-1).getType() == Material.BOOKSHELF)
				{
					//Store the target block
					Block block = blocks.get(blocks.size()-1);
					
					//Generate the location data string
					String location = block.getLocation().getX() + "," + block.getLocation().getY() + "," + 
										block.getLocation().getZ() + ":" + player.getWorld().getName();
					
					// The key must match the listener's format exactly. Coordinates are doubles,
					// e.g. "10.0,64.0,-3.0:world". Only shelves with stored books can carry a
					// type.
					if (writtenBooks.containsKey(location) || rawBooks.containsKey(location) || regularBooks.containsKey(location)) //if the bookshelf contains books
					{
						// Each use toggles the shelf between free and normal.
						if (freeShelves.contains(location)) //if the bookshelf is currently "free"
						{
							freeShelves.remove(location); //make the bookshelf use standard storage
							
							//Alert the player to what has happened
							player.sendMessage(ChatColor.GREEN + "Bookshelf type set to " + ChatColor.YELLOW + "[NORMAL]");
						}
						else //If the bookshelf is currently "normal"
						{
							freeShelves.add(location); //make the bookshelf use free storage
							
							//Alert the player to what has happened
							player.sendMessage(ChatColor.GREEN + "Bookshelf type set to " + ChatColor.YELLOW + "[FREE]");
						}
						
						return true; //Success!
					}
					else //If the bookshelf contains no books
					{
						player.sendMessage(ChatColor.RED + "Bookshelf must contain books to set a type!"); //Inform the player
						
						return false; //Fail!
					}										
				}
				else //if the target block is NOT a bookshelf
				{
					player.sendMessage(ChatColor.RED + "Must be looking at a bookshelf to set its type!"); //Inform the player
					
					return false; //Fail!
				}
			}
		}
		
		// Unknown subcommands end here.
		return false;
	}
}
