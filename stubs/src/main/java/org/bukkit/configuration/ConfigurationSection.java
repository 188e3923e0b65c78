// Stand-in for Bukkit's ConfigurationSection: values under dotted paths, sections within sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Object get(String path, Object def) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			Object value = map.get(path);
			return value == null ? def : value;
		}
		Object section = map.get(path.substring(0, dot));
		return section instanceof ConfigurationSection ? ((ConfigurationSection) section).get(path.substring(dot + 1), def) : def;
	}

	public Object get(String path) {
		return get(path, null);
	}

	/* A Map value becomes a section; null removes the path. */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot >= 0) {
			String key = path.substring(0, dot);
			if (!(map.get(key) instanceof ConfigurationSection)) {
				if (value == null) {
					return;
				}
				map.put(key, new ConfigurationSection());
			}
			((ConfigurationSection) map.get(key)).set(path.substring(dot + 1), value);
		} else if (value == null) {
			map.remove(path);
		} else if (value instanceof Map) {
			ConfigurationSection section = new ConfigurationSection();
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				section.set(entry.getKey(), entry.getValue());
			}
			map.put(path, section);
		} else {
			map.put(path, value);
		}
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public boolean isSet(String path) {
		return contains(path);
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}

	public Set<String> getKeys(boolean deep) {
		// The deep flag is ignored: Bukkit with deep true also lists nested paths such as a.b, but
		// this stub gives only the top keys.
		return new LinkedHashSet<String>(map.keySet());
	}

	public Map<String, Object> getValues(boolean deep) {
		// The deep flag is ignored here too, whereas Bukkit's deep form also returns every nested
		// path.
		return new LinkedHashMap<String, Object>(map);
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value == null || value instanceof ConfigurationSection ? def : value.toString();
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public List<?> getList(String path) {
		return getList(path, null);
	}

	public List<?> getList(String path, List<?> def) {
		Object value = get(path);
		return value instanceof List ? (List<?>) value : def;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		List<?> value = getList(path);
		if (value != null) {
			for (Object o : value) {
				// Bukkit keeps only strings and primitive wrappers; this stub turns every element,
				// even null or a map, into text.
				list.add(String.valueOf(o));
			}
		}
		return list;
	}
}
