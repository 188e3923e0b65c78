/*
 * Keeps bookshelf contents and types in static collections keyed by a location string, loads them
 * from serialized files in a Data folder on enable, and writes them back on disable. onEnable
 * reads the config first, then loads the four files in a fixed order; the event listener is
 * registered and saving is enabled only if every load succeeds. The listener reads and changes the
 * same static state. The /si type command toggles a shelf between normal and free by adding or
 * removing its key in isFree.
 */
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

public class ShelfIt extends JavaPlugin{

	/**
	 * Keys of shelves set to free, persisted as TypeDb.
	 */
	protected static Set<String> isFree = new HashSet<String>();
	/**
	 * This and the next two maps share the key format built in onCommand and are persisted as
	 * ShelfDb1, ShelfDb2 and ShelfDb3.
	 */
	protected static Map<String, WrittenBook[]> bC = new HashMap<String, WrittenBook[]>();
	protected static Map<String, RawBook[]> rbC = new HashMap<String, RawBook[]>();
	protected static Map<String, List<Integer>> regbC = new HashMap<String, List<Integer>>();
	protected static Map<String, String> lC = new HashMap<String, String>();
	/**
	 * Capped at 6 by initYml.
	 */
	protected static int rows;
	protected static boolean protect;
	// Set once every data file has loaded; until then onDisable overwrites none of them.
	protected static boolean loaded;
	/**
	 * Set in onEnable so other code can reach the plugin instance.
	 */
	protected static ShelfIt bS;
	protected static shelfListener sl = new shelfListener();
	
	public void onEnable() {
		bS = this;
		initYml();
		// The && chain stops at the first failing file, so later files stay unloaded, the listener
		// is not registered and loaded stays false.
		if(loadData("ShelfDb1") && loadData("ShelfDb2")
				&& loadData("ShelfDb3") && loadData("TypeDb")) {
			loaded = true;
			getServer().getPluginManager().registerEvents(sl, this);
		}
	}
	
	public void onDisable() {
		if(!loaded) return;
		saveData("ShelfDb1");
		saveData("ShelfDb2");
		saveData("ShelfDb3");
		saveData("TypeDb");
	}
	
	public void initYml() {
		// Both defaults are written only when the rows key is absent, so a missing protect key
		// alone is read as false without being saved.
		if(!getConfig().isSet("Options.Rows_per_shelf")) {
			getConfig().set("Options.Rows_per_shelf", 2);
			getConfig().set("Options.Protect_shelves_containing_books", false);
			saveConfig();
		}
		rows = getConfig().getInt("Options.Rows_per_shelf");
		protect = getConfig().getBoolean("Options.Protect_shelves_containing_books");
		// A configured value of 8 becomes 6 with a console warning; values of 6 or less pass
		// unchanged.
		if(rows > 6) {
			rows = 6;
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Warning! Setting bookshelf rows above 6 breaks the interface!");
			getServer().getConsoleSender().sendMessage(ChatColor.RED + "Setting rows to 6");
		}
	}
	
	//Loads a db from a file
	@SuppressWarnings("unchecked")
	public boolean loadData(String fName) {
		// The path uses backslashes as separators.
		String path = getDataFolder().getAbsolutePath() + "\\Data\\" + fName;
		File file = new File(path);
		// A missing file counts as success and leaves its collection empty.
		if(file.exists()) {
			try (FileInputStream in = new FileInputStream(path)) {
				ObjectInputStream ois = new ObjectInputStream(in);
				Object result = ois.readObject();
				// putAll merges into the static contents; a wrong stored type throws a
				// ClassCastException, caught below, and returns false.
				if(fName.equalsIgnoreCase("ShelfDb1")) bC.putAll((HashMap<String, WrittenBook[]>)result);
				if(fName.equalsIgnoreCase("ShelfDb2")) rbC.putAll((HashMap<String, RawBook[]>)result);
				if(fName.equalsIgnoreCase("ShelfDb3")) regbC.putAll((HashMap<String, List<Integer>>)result);
				if(fName.equalsIgnoreCase("TypeDb")) isFree.addAll((HashSet<String>)result);
				ois.close();
		    } catch(Exception e) {
		    	e.printStackTrace();
		    	return false;
		    }
		}
		return true;
	}
	
	//Saves a db to a file
	public void saveData(String fName) {
		String path = getDataFolder().getAbsolutePath() + "\\Data\\";
		File fTest  = new File(path);
		//If the data folder does not exist, create it
    	if(!fTest.exists()) {
    		try {
    			// If mkdir fails, the write below throws and its exception is printed.
    			if(!fTest.mkdir()) getServer().getConsoleSender().sendMessage(ChatColor.RED + "Saving failed! Aborting...");
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
    	}
		// Each recognised name writes one object; any other name writes only the stream header.
		path += fName;
		try (FileOutputStream out = new FileOutputStream(path)) {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            //This is ugly, but working
            if(fName.equalsIgnoreCase("ShelfDb1")) oos.writeObject(bC);
            if(fName.equalsIgnoreCase("ShelfDb2")) oos.writeObject(rbC);
            if(fName.equalsIgnoreCase("ShelfDb3")) oos.writeObject(regbC);
            if(fName.equalsIgnoreCase("TypeDb")) oos.writeObject(isFree);
            oos.flush();
            oos.close();
		}
        catch(Exception e) {
        	e.printStackTrace();
        }
	}
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(sender instanceof Player) {
			// Only players with shelfit.admin or the * permission get past here.
			if(sender.hasPermission("shelfit.admin") || sender.hasPermission("*")) {
				if(command.getName().equalsIgnoreCase("si") || command.getName().equalsIgnoreCase("shelfit")) {
					if(args.length == 0) {
						sender.sendMessage(ChatColor.YELLOW + "Use: /si [Command]");
						sender.sendMessage(ChatColor.YELLOW + "Commands:");
						sender.sendMessage(ChatColor.YELLOW + "Type:" + ChatColor.GREEN + " Toggles the type of the bookshelf you're looking at between normal and free");
						return true;
					}
					if(args[0].equalsIgnoreCase("type")) {
						Player player = (Player)sender;
						// With a null set only air counts as transparent, so the last block is the
						// first solid block seen or the block at the 100-block limit.
						List<Block> blocks = player.getLineOfSight(null, 100);
						if(blocks.get(blocks.size()-1).getType() == Material.BOOKSHELF) {
							Block block = blocks.get(blocks.size()-1);
							// Coordinates are doubles, so a shelf at 10, 64, -3 in world gives
							// "10.0,64.0,-3.0:world".
							String loc = block.getLocation().getX() + "," + block.getLocation().getY() + "," + block.getLocation().getZ() + ":" + player.getWorld().getName();
							// A type can be set only on shelves with an entry in at least one of
							// the three book maps.
							if(bC.containsKey(loc) || rbC.containsKey(loc) || regbC.containsKey(loc)) {
								if(isFree.contains(loc)) {
									isFree.remove(loc);
									player.sendMessage(ChatColor.GREEN + "Bookshelf type set to " + ChatColor.YELLOW + "[NORMAL]");
								} else {
									isFree.add(loc);
									player.sendMessage(ChatColor.GREEN + "Bookshelf type set to " + ChatColor.YELLOW + "[FREE]");
								}
								return true;
							} else player.sendMessage(ChatColor.RED + "Bookshelf must contain books to set a type!");
						} else player.sendMessage(ChatColor.RED + "Must be looking at a bookshelf to set its type!");
						// Returning false makes Bukkit show the command's usage text.
						return false;
					}
				}
				return false;
			} else {
				sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
				return false;
			}
		} else {
			sender.sendMessage(ChatColor.RED + "Command must be used in game!");
			return false;
		}
	}
	
}
