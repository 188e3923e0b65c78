// Stand-in for Bukkit's BookMeta: a book's title, author and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookMeta extends ItemMeta {
	private String title;
	private String author;
	private List<String> pages = new ArrayList<String>();

	public boolean hasTitle() {
		return title != null;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Accepts a title of any length and always returns true; Bukkit refuses an over-long title and
	 * returns false.
	 */
	public boolean setTitle(String title) {
		this.title = title;
		return true;
	}

	public boolean hasAuthor() {
		return author != null;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public List<String> getPages() {
		return new ArrayList<String>(pages);
	}

	public void setPages(List<String> pages) {
		this.pages = pages == null ? new ArrayList<String>() : new ArrayList<String>(pages);
	}

	public void setPages(String... pages) {
		setPages(Arrays.asList(pages));
	}

	@Override
	public BookMeta clone() {
		BookMeta copy = (BookMeta) super.clone();
		copy.pages = new ArrayList<String>(pages);
		return copy;
	}

	@Override
	public String toString() {
		return (title == null ? "" : "\"" + title + "\"") + (author == null ? "" : " by " + author) + " " + pages;
	}
}
