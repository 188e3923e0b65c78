package me.SelsaVo.shelfit;

import java.io.Serializable;
import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * A book and quill kept as its pages and amount, so shelf contents can be written with Java
 * serialization to Data/ShelfDb2.
 */
public class RawBook implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private ArrayList<String> pages;
	private int amount;
	
	public RawBook(ItemStack book)
	{
		pages = new ArrayList<String>(((BookMeta) book.getItemMeta()).getPages());
		amount = book.getAmount();
	}
	
	//Gives the same book and quill back as an item
	public ItemStack generateItemStack()
	{
		ItemStack book = new ItemStack(Material.BOOK_AND_QUILL, amount);
		BookMeta meta = (BookMeta) book.getItemMeta();
		meta.setPages(pages);
		book.setItemMeta(meta);
		return book;
	}
}
