package me.SelsaVo.shelfit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Bookshelf Data-Container Object
 * Contains data for identification of the storage-container
 */
public class BookshelfData {
	public String title; 
	public String ownerName;
	public UUID owner;
	private int type;
	public int rows;
	private double price;
	public List<ItemStack> inv;
	public boolean isLocked;
	
	public static final int NORMAL = -1;
	public static final int FREE = 0;
	public static final int SHOP = 1;
	public static final int SINGLE = 2;
	
	/**
	 * This constructor is only used by fromYml. The -1 values for rows and price mark fields not
	 * yet loaded.
	 */
	private BookshelfData() {
		this.rows = -1;
		this.type = NORMAL;
		this.ownerName = "";
		this.title = "";
		this.owner = null;
		this.price = -1;
		this.inv = new ArrayList<ItemStack>();
		this.isLocked = false;
	}
	
	/**
	 * @param type type of the bookshelf	(use static field type identifiers of BookshelfData for this)
	 * @param rows number of rows the bookshelf has
	 * @param owner the UUID of the owner of the bookshelf
	 * @param ownerName the Name of the owner
	 */
	public BookshelfData(int type, int rows, String owner, String ownerName) {
		this.type = type;
		this.rows = rows;
		// UUID.fromString throws IllegalArgumentException for a malformed owner string.
		this.owner = UUID.fromString(owner);
		this.ownerName = ownerName;
		this.price = 0D;
		this.inv = new ArrayList<ItemStack>();
		this.isLocked = false;
		createTitle(this);
	}
	
	/**
	 * @param type type of the bookshelf	(use static field type identifiers of BookshelfData for this)
	 * @param rows number of rows the bookshelf has
	 * @param price price of the bookshelf (only used in the title if bookshelf is shop type)
	 * @param owner the UUID of the owner of the bookshelf
	 * @param ownerName the Name of the owner
	 */
	public BookshelfData(int type, int rows, double price, String owner, String ownerName) {
		this.type = type;
		this.rows = rows;
		this.owner = UUID.fromString(owner);
		this.ownerName = ownerName;
		this.price = price;
		this.inv = new ArrayList<ItemStack>();
		this.isLocked = false;
		createTitle(this);
	}
	
	/**
	 * Get the type of the bookshelf
	 * use static fields of BookshelfData for type identifiers
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Set the type, owner and ownerName of the bookshelf and rebuild its title
	 * use static fields of BookshelfData for type identifiers
	 */
	public void setType(int type, UUID owner, String ownerName) {
		setType(type, owner, ownerName, -1);
	}
	
	/**
	 * Set the type, owner and ownerName of the bookshelf and rebuild its title
	 * use static fields of BookshelfData for type identifiers
	 * 
	 * The price is only stored for shop type shelves
	 */
	public void setType(int type, UUID owner, String ownerName, double price) {
		// The title is built from the argument price and ownerName before the fields are assigned.
		// An unknown type keeps the previous title unless that title is empty.
		if(type == FREE) {		//Free Shelves
			this.title = ShelfIt.freeName;
		}
		if(type == SHOP) {		//Shop Shelves
			this.title = ShelfIt.shopName;
			if(title.contains("!$!")) {
				this.title = title.replace("!$!", ShelfIt.eco.format(price));
			}
			if(title.contains("!N!")) {
				this.title = title.replace("!N!", ownerName);
			}
			// The price is only stored for shop shelves. Other types keep their old price, and the
			// three-argument overload passes -1.
			this.price = price;
		}
		if(type == SINGLE) {		//Display Shelves
			this.title = ShelfIt.singleName;
		}
		// NORMAL, or an empty configured name, falls back to the normal shelf name.
		if(type == NORMAL || this.title.equalsIgnoreCase("")) {		//Normal Shelves
			this.title = ShelfIt.shelfName;
		}
		// Titles are cut to at most 32 characters. For example, a 40-character shop title keeps
		// only its first 32.
		if(this.title.length() > 32) {
			this.title = this.title.substring(0, 32);
		}
		this.owner = owner;
		this.ownerName = ownerName;
		this.type = type;
	}
	
	/**
	 * returns defined price of the bookshelf
	 */
	public double getPrice() {
		return price;
	}
	
	/**
	 * Check ownership
	 * @param owner UUID to check ownership for
	 * @return boolean to conclude if the given UUID owns the bookshelf
	 */
	public boolean isOwner(UUID owner) {
		// A shelf with no owner counts as owned by every UUID, so ownerless shelves pass any
		// ownership check.
		if(this.owner != null && !this.owner.equals(owner)) return false;
		return true;
	}
	
	/**
	 * Static method for (re)creating the title of a bookshelf
	 * @param sD the bookshelfObject with it's type 
	 */
	public static void createTitle(BookshelfData sD) {
		switch(sD.getType()) {
		case(NORMAL): {
			sD.title = ShelfIt.shelfName;
			break;
		}
		case(FREE): {
			sD.title = ShelfIt.freeName;
			break;
		}
		// "!$!" becomes the formatted price and "!N!" becomes the owner name. The price is
		// substituted first.
		case(SHOP): {
			sD.title = ShelfIt.shopName;
			if(sD.title.contains("!$!")) {
				sD.title = sD.title.replace("!$!", ShelfIt.eco.format(sD.getPrice()));
			}
			if(sD.title.contains("!N!")) {
				sD.title = sD.title.replace("!N!", sD.ownerName);
			}
			break;
		}
		case(SINGLE): {
			sD.title = ShelfIt.singleName;
			break;	
		}
		// Unknown types leave the existing title untouched.
		default:	
		}	
	}
	
	/**
	 * Static method for generating a bookshelfData object from given yml file. 
	 * @param yml file to load from
	 * @param loc location of the bookshelf
	 * @return bookshelfData object of the specified location
	 */
	@SuppressWarnings("unchecked")
	public static BookshelfData fromYml(FileConfiguration yml, String loc) {
		BookshelfData sD = new BookshelfData();
		if(yml.getList("Bookshelves." + loc + ".Items") != null) sD.inv = (List<ItemStack>) yml.getList("Bookshelves." + loc + ".Items");
		if(yml.contains("Bookshelves." + loc + ".Type")) {
			String type = yml.getString("Bookshelves." + loc + ".Type");
			// Type strings must match those written by toYml. An unrecognised string keeps the
			// NORMAL default from the private constructor.
			if(type.equalsIgnoreCase("Normal")) {
				sD.type = NORMAL;
			} else if (type.equalsIgnoreCase("Free")) {
				sD.type = FREE;
			} else if (type.equalsIgnoreCase("Shop")) {
				sD.type = SHOP;
			} else if (type.equalsIgnoreCase("Single Display")) {
				sD.type = SINGLE;
			}
		} else {
			sD.type = NORMAL;
		}
		boolean parsedUUID = true;
		try {
				// An empty or missing Owner means an ownerless shelf. OwnerName is only read when
				// an owner is present.
				if(!yml.getString("Bookshelves." + loc + ".Owner", "").equalsIgnoreCase("")) {
					sD.owner = UUID.fromString(yml.getString("Bookshelves." + loc + ".Owner", ""));
					sD.ownerName = yml.getString("Bookshelves." + loc + ".OwnerName", "");
				} else {
					sD.owner = null;
				}
		} catch(IllegalArgumentException e) {
			ShelfIt.getInstance().getServer().getConsoleSender().sendMessage(ChatColor.RED + "[ShelfIt] Failed to parse Owner UUID \"" + yml.getString("Bookshelves." + loc + ".Owner", "") + "\"\nat " + loc + " from BookshelfData.yml!");
			ShelfIt.getInstance().getServer().getConsoleSender().sendMessage(ChatColor.RED + "[ShelfIt] Reverting bookshelf to ownerless normal-type shelf!");
			sD.owner = null;
			sD.type = NORMAL;
			parsedUUID = false;
		}
		sD.price = (parsedUUID) ? Double.valueOf(yml.getString("Bookshelves." + loc + ".Price", "-1")):-1;
		sD.rows = yml.getInt("Bookshelves." + loc + ".Rows", ShelfIt.rows);
		// The title is taken from the file as stored and is not rebuilt from the type.
		sD.title = yml.getString("Bookshelves." + loc + ".Title", "");
		sD.isLocked = (parsedUUID) ? yml.getBoolean("Bookshelves." + loc + ".Locked", false):false;
		return sD;
	}
	
	/**
	 * Static method to save a specified bookshelf-data to the given file
	 * @param yml file to save to
	 * @param sD Bookshelf data to save to file
	 * @param loc location of the bookshelf (same location of sD should probably be)
	 */
	public static void toYml(FileConfiguration yml, BookshelfData sD, String loc) {
		switch(sD.getType()) {
		case(NORMAL):	yml.set("Bookshelves." + loc + ".Type", "Normal");
						break;
		case(FREE):		yml.set("Bookshelves." + loc + ".Type", "Free");
						break;
		case(SHOP):		yml.set("Bookshelves." + loc + ".Type", "Shop");
						break;
		case(SINGLE):	yml.set("Bookshelves." + loc + ".Type", "Single Display");
						break;
		default:
			break;
		}
		if(sD.owner != null) {
			yml.set("Bookshelves." + loc + ".Owner", sD.owner.toString());
		} else {
			// A null owner is written as an empty string, which fromYml reads back as ownerless.
			yml.set("Bookshelves." + loc + ".Owner", "");
		}
		yml.set("Bookshelves." + loc + ".OwnerName", sD.ownerName);
		yml.set("Bookshelves." + loc + ".Title", sD.title);
		// Price is only written for shop shelves, and fromYml defaults a missing Price to -1.
		if(sD.type == SHOP) yml.set("Bookshelves." + loc + ".Price", sD.getPrice());
		yml.set("Bookshelves." + loc + ".Rows", sD.rows);
		yml.set("Bookshelves." + loc + ".Locked", sD.isLocked);
		yml.set("Bookshelves." + loc + ".Items", sD.inv);
	}
}
