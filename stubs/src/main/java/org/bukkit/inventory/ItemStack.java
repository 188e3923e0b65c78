// Stand-in for Bukkit's ItemStack: a type, an amount and the item's meta (a book's text), which
// YamlConfiguration saves and loads through serialize() and deserialize().
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
	private Material type;
	private int amount;
	private ItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = type;
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public int getTypeId() {
		return type.getId();
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getMaxStackSize() {
		return type.getMaxStackSize();
	}

	public ItemMeta getItemMeta() {
		return meta != null ? meta.clone() : ItemFactory.metaFor(type);
	}

	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = itemMeta == null ? null : itemMeta.clone();
		return true;
	}

	/**
	 * Compares the type and the text of the meta only, since this stub keeps no durability;
	 * Bukkit's isSimilar also compares durability.
	 */
	public boolean isSimilar(ItemStack other) {
		return other != null && other.type == type && String.valueOf(meta).equals(String.valueOf(other.meta));
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copy = (ItemStack) super.clone();
			copy.meta = meta == null ? null : meta.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return type + " x" + amount + (meta == null ? "" : " " + meta);
	}

	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", type.name());
		if (amount != 1) {
			map.put("amount", amount);
		}
		// Only book meta is written, as a plain map; Bukkit puts any non-empty meta under "meta"
		// as a serializable ItemMeta object.
		if (meta instanceof BookMeta) {
			BookMeta book = (BookMeta) meta;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (book.hasTitle()) {
				m.put("title", book.getTitle());
			}
			if (book.hasAuthor()) {
				m.put("author", book.getAuthor());
			}
			m.put("pages", new ArrayList<String>(book.getPages()));
			map.put("meta", m);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	public static ItemStack deserialize(Map<String, Object> map) {
		ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")),
				map.containsKey("amount") ? ((Number) map.get("amount")).intValue() : 1);
		Map<String, Object> m = (Map<String, Object>) map.get("meta");
		if (m != null) {
			BookMeta book = (BookMeta) item.getItemMeta();
			book.setTitle((String) m.get("title"));
			book.setAuthor((String) m.get("author"));
			book.setPages((List<String>) m.get("pages"));
			item.setItemMeta(book);
		}
		return item;
	}
}
