// Stand-in for Bukkit's MaterialData: a block's data value.
package org.bukkit.material;

import org.bukkit.Material;

public class MaterialData {
	private byte data;

	public MaterialData(Material type, byte data) {
		this.data = data;
	}

	public byte getData() {
		return data;
	}

	public void setData(byte data) {
		this.data = data;
	}
}
