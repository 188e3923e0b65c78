/*
 * Holds one bookshelf's type, owner, title, rows, price, lock flag and items, and moves them to
 * and from a YAML config under "Bookshelves.<loc>". The constructors, setType and createTitle
 * build the title from the type, using ShelfIt's configured names. For shops, "!$!" in the name is
 * replaced with the formatted price and "!N!" with the owner. fromYml rebuilds a shelf from stored
 * keys, using defaults for missing ones, and toYml writes the same keys back.
 */
package me.SelsaVo.shelfit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

public class BookshelfData
{

	// CONSTANTS //
	public static final int NORMAL = -1, FREE = 0, SHOP = 1, SINGLE = 2;
	// END CONSTANTS //
	
	// VARIABLES //
	public String title, owner;
	private int type;
	public int rows;
	private double price;
	public List<ItemStack> inv;
	public boolean isLocked;
	// END VARIABLES //
	
	// CONSTRUCTORS //
	private BookshelfData()
	{
		// Only fromYml calls this constructor, and it sets every field afterwards; rows and price
		// of -1 mark values not yet read.
		rows = -1;
		type = NORMAL;
		owner = "";
		title = "";
		price = -1.0D;
		inv = new ArrayList<ItemStack>();
		isLocked = false;
	}
	
	public BookshelfData(int sType, int sRows, String sOwner)
	{
		type = sType;
		rows = sRows;
		owner = sOwner;
		price = 0.0D;
		inv = new ArrayList<ItemStack>();
		isLocked = false;
		// createTitle runs last because it reads type, price and owner, so a shop built here shows
		// a formatted price of 0.
		createTitle(this);
	}
	
	public BookshelfData(int sType, int sRows, double sPrice, String sOwner)
	{
		type = sType;
		rows = sRows;
		owner = sOwner;
		price = sPrice;
		inv = new ArrayList<ItemStack>();
		isLocked = false;
		createTitle(this);
	}
	// END CONSTRUCTORS //
	
	// METHODS //
	public int getType()
	{
		return type;
	}
	
	public void setType(int sType, String sOwner)
	{
		// A shop set through this overload gets a price of -1.
		setType(sType, sOwner, -1);
	}
	
	public void setType(int sType, String sOwner, double sPrice)
	{
		// Each matching branch replaces title; for a type outside the four constants the old title
		// stays, unless it is empty, when the shelf name is used.
		if(sType == FREE)
		{
			title = ShelfIt.freeName;
		}
		if(sType == SHOP)
		{			
			title = ShelfIt.shopName;
			if(title.contains("!$!"))
			{
				title = title.replace("!$!", ShelfIt.eco.format(sPrice));
			}
			if(title.contains("!N!"))
			{
				title = title.replace("!N!", sOwner);
			}
			price = sPrice;
		}
		if(sType == SINGLE)
		{
			title = ShelfIt.singleName;
		}
		if(sType == NORMAL || title.equalsIgnoreCase(""))
		{
			title = ShelfIt.shelfName;
		}
		// Titles are cut to 32 characters, so a 40-character shop title keeps only its first 32;
		// createTitle does no such cut.
		if(title.length() > 32)
		{
			title = title.substring(0, 32);
		}
		
		owner = sOwner;
		type = sType;
	}
	
	public double getPrice()
	{
		return price;
	}
	
	public boolean isOwner(String sOwner)
	{
		// An empty owner means the shelf belongs to no one, so any name passes; otherwise names
		// must match exactly, case included.
		if(!owner.equals(sOwner) && !owner.equals(""))
		{
			return false;
		}
		return true;
	}
	
	public static void createTitle(BookshelfData sD)
	{
		// A type matching no case leaves the title as it was.
		switch(sD.getType())
		{
			case NORMAL:
				sD.title = (ShelfIt.shelfName);
				break;
			case FREE:
				sD.title = (ShelfIt.freeName);
				break;
			case SHOP:
				sD.title = (ShelfIt.shopName);
				if(sD.title.contains("!$!"))
				{
					sD.title = sD.title.replace("!$!", ShelfIt.eco.format(sD.getPrice()));
				}
				if(sD.title.contains("!N!"))
				{
					sD.title = sD.title.replace("!N!", sD.owner);
				}
				break;
			case SINGLE:
				sD.title = (ShelfIt.singleName);
				break;
			default:
				break;
		}
	}
	
	public static BookshelfData fromYml(FileConfiguration yml, String loc)
	{
		BookshelfData sD = new BookshelfData();
		
		// With no Items list stored, the empty list from the private constructor is kept.
		if(yml.getList("Bookshelves." + loc + ".Items") != null)
		{
			sD.inv = (List<ItemStack>) yml.getList("Bookshelves." + loc + ".Items");
		}
		if(yml.contains("Bookshelves." + loc + ".Type"))
		{
			String type = yml.getString("Bookshelves." + loc + ".Type");
			// A Type string matching none of the four names leaves type at NORMAL, as set by the
			// private constructor.
			if(type.equalsIgnoreCase("Normal"))
			{
				sD.type = NORMAL;
			}
			else if(type.equalsIgnoreCase("Free"))
			{
				sD.type = FREE;
			}
			else if(type.equalsIgnoreCase("Shop"))
			{
				sD.type = SHOP;
			}
			else if(type.equalsIgnoreCase("Single Display"))
			{
				sD.type = SINGLE;
			}
		}
		else
		{
			sD.type = NORMAL;
		}		
		
		sD.owner = yml.getString("Bookshelves." + loc + ".Owner", "");
		// Price is read as a string and parsed, so a missing key gives -1.0.
		sD.price = Double.valueOf(yml.getString("Bookshelves." + loc + ".Price", "-1"));
		sD.rows = yml.getInt("Bookshelves." + loc + ".Rows", ShelfIt.rows);
		// The stored title is used as saved and is not rebuilt from type, owner or price.
		sD.title = yml.getString("Bookshelves." + loc + ".Title", "");
		sD.isLocked = yml.getBoolean("Bookshelves." + loc + ".Locked", false);
		
		return sD;
	}
	
	public static void toYml(FileConfiguration yml, BookshelfData sD, String loc)
	{
		switch(sD.getType())
		{
			case NORMAL:
				yml.set("Bookshelves." + loc + ".Type", "Normal");
				break;
			case FREE:
				yml.set("Bookshelves." + loc + ".Type", "Free");
				break;
			case SHOP:
				yml.set("Bookshelves." + loc + ".Type", "Shop");
				break;
			case SINGLE:
				yml.set("Bookshelves." + loc + ".Type", "Single Display");
				break;
			// A type outside the constants writes no Type key, so a shelf with no Type saved
			// before loads back as NORMAL.
			default:
				break;
		}
		yml.set("Bookshelves." + loc + ".Owner", sD.owner);
		yml.set("Bookshelves." + loc + ".Title", sD.title);
		// Only shops write Price, so a shelf changed away from shop keeps any Price key saved
		// earlier.
		if(sD.type == SHOP)
		{
			yml.set("Bookshelves." + loc + ".Price", sD.getPrice());
		}
		yml.set("Bookshelves." + loc + ".Rows", sD.rows);
		yml.set("Bookshelves." + loc + ".Locked", sD.isLocked);
		yml.set("Bookshelves." + loc + ".Items", sD.inv);
	}
	// END METHODS //
}
