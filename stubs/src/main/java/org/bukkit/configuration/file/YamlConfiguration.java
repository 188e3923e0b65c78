// Stand-in for Bukkit's YamlConfiguration on SnakeYAML. Item stacks are written as maps tagged
// "==: org.bukkit.inventory.ItemStack" and read back as ItemStacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
	private static final String ITEM = "org.bukkit.inventory.ItemStack";

	/* A missing file gives an empty configuration; a file that is not YAML throws. */
	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration yml = new YamlConfiguration();
		if (file.exists()) {
			// Bukkit's loadConfiguration logs read and YAML errors and returns the configuration;
			// this stub throws instead.
			try {
				Object data = new Yaml().load(Files.readString(file.toPath()));
				if (data instanceof Map) {
					for (Map.Entry<Object, Object> e : ((Map<Object, Object>) data).entrySet()) {
						yml.set(String.valueOf(e.getKey()), fromYaml(e.getValue()));
					}
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot load " + file, e);
			}
		}
		return yml;
	}

	@SuppressWarnings("unchecked")
	private static Object fromYaml(Object value) {
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), fromYaml(e.getValue()));
			}
			// Only ItemStack maps are rebuilt; Bukkit deserializes any registered
			// ConfigurationSerializable by its == tag.
			return ITEM.equals(map.get("==")) ? ItemStack.deserialize(map) : map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<Object>) value) {
				list.add(fromYaml(o));
			}
			return list;
		}
		return value;
	}

	private static Object toYaml(Object value) {
		if (value instanceof ConfigurationSection) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((ConfigurationSection) value).getValues(false).entrySet()) {
				map.put(e.getKey(), toYaml(e.getValue()));
			}
			return map;
		}
		if (value instanceof ItemStack) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("==", ITEM);
			map.putAll(((ItemStack) value).serialize());
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) value) {
				list.add(toYaml(o));
			}
			return list;
		}
		return value;
	}

	@Override
	public String saveToString() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Object data = toYaml(this);
		return ((Map<?, ?>) data).isEmpty() ? "" : new Yaml(options).dump(data);
	}
}
