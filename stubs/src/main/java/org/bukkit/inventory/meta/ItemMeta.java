// Stand-in for Bukkit's ItemMeta: what an item carries beyond its type and amount.
package org.bukkit.inventory.meta;

public class ItemMeta implements Cloneable {
	@Override
	public ItemMeta clone() {
		try {
			return (ItemMeta) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "";
	}
}
