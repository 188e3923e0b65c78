// Stand-in for Bukkit's ItemFactory: makes the meta that fits an item type.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemFactory {

	static ItemMeta metaFor(Material material) {
		if (material == Material.AIR) {
			return null;
		}
		return material == Material.WRITTEN_BOOK || material == Material.BOOK_AND_QUILL ? new BookMeta() : new ItemMeta();
	}
}
