// Stand-in for Vault's Economy service, with an in-memory bank of balances by player name.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.OfflinePlayer;

public class Economy {
	private final Map<String, Double> balances = new HashMap<String, Double>();

	public String format(double amount) {
		return String.format("$%.2f", amount);
	}

	public double getBalance(String playerName) {
		return balances.getOrDefault(playerName.toLowerCase(), 0.0);
	}

	public double getBalance(OfflinePlayer player) {
		return getBalance(name(player));
	}

	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		if (getBalance(playerName) < amount) {
			return new EconomyResponse(amount, getBalance(playerName), false);
		}
		setBalance(playerName, getBalance(playerName) - amount);
		return new EconomyResponse(amount, getBalance(playerName), true);
	}

	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		return withdrawPlayer(name(player), amount);
	}

	public EconomyResponse depositPlayer(String playerName, double amount) {
		setBalance(playerName, getBalance(playerName) + amount);
		return new EconomyResponse(amount, getBalance(playerName), true);
	}

	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		return depositPlayer(name(player), amount);
	}

	/* An offline player the server never saw by name is kept under its UUID. */
	private static String name(OfflinePlayer player) {
		return player.getName() != null ? player.getName() : player.getUniqueId().toString();
	}

	/* Stand-in only: the host's "money" line. */
	public void setBalance(String playerName, double amount) {
		balances.put(playerName.toLowerCase(), amount);
	}
}
