// Stand-in for the update checker plug-ins embed: it reads the release list, one release name a
// line with the newest last, from the URL set as "releases" in plugins/Updater/config.yml (a file
// or a server on this machine), and compares the newest name's version with the plug-in's.
package net.gravitydevelopment.updater;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class Updater {
	public enum UpdateType {
		NO_DOWNLOAD
	}

	public enum UpdateResult {
		UPDATE_AVAILABLE, NO_UPDATE, FAIL
	}

	private static final Pattern VERSION = Pattern.compile("(\\d+(\\.\\d+)*)");
	private String latestName;
	private UpdateResult result = UpdateResult.FAIL;

	public Updater(Plugin plugin, UpdateType type) {
		File settings = new File(plugin.getDataFolder().getParentFile(), "Updater/config.yml");
		String releases = YamlConfiguration.loadConfiguration(settings).getString("releases");
		if (releases == null) {
			return;
		}
		try (InputStream in = new URL(releases).openStream()) {
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
				if (!line.isBlank()) {
					latestName = line.trim();
				}
			}
		} catch (Exception e) {
			plugin.getServer().getConsoleSender().sendMessage("[Updater] Could not read " + releases + ": " + e);
			return;
		}
		if (latestName != null) {
			result = newer(version(latestName), version(plugin.getDescription().getVersion())) ? UpdateResult.UPDATE_AVAILABLE : UpdateResult.NO_UPDATE;
		}
	}

	public UpdateResult getResult() {
		return result;
	}

	public String getLatestName() {
		return latestName;
	}

	private static String version(String text) {
		Matcher m = VERSION.matcher(text);
		String found = "0";
		while (m.find()) {
			found = m.group(1);
		}
		return found;
	}

	private static boolean newer(String latest, String current) {
		String[] a = latest.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}
}
