package me.SelsaVo.shelfit;

import java.io.Serializable;
import java.util.ArrayList;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * A written book kept in plain fields (title, author, pages, amount), so shelf contents can be
 * written with Java serialization to Data/ShelfDb1.
 */
public class WrittenBook implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String title;
	private String author;
	private ArrayList<String> pages;
	private int amount;
	
	public WrittenBook(ItemStack book)
	{
		BookMeta meta = (BookMeta) book.getItemMeta();
		title = meta.getTitle();
		author = meta.getAuthor();
		pages = new ArrayList<String>(meta.getPages());
		amount = book.getAmount();
	}
	
	//Gives the same written book back as an item
	public ItemStack generateItemStack()
	{
		ItemStack book = new ItemStack(Material.WRITTEN_BOOK, amount);
		BookMeta meta = (BookMeta) book.getItemMeta();
		meta.setTitle(title);
		meta.setAuthor(author);
		meta.setPages(pages);
		book.setItemMeta(meta);
		return book;
	}
}
