// Stand-in for Vault's Economy service, with an in-memory bank of balances by player UUID; a
// player's name stands for the UUID that an offline-mode server derives from it.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.HumanEntity;

public class Economy {
	private final Map<UUID, Double> balances = new HashMap<UUID, Double>();

	public String format(double amount) {
		return String.format("$%.2f", amount);
	}

	public double getBalance(String playerName) {
		return getBalance(HumanEntity.offlineId(playerName));
	}

	public double getBalance(OfflinePlayer player) {
		return getBalance(player.getUniqueId());
	}

	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		return add(HumanEntity.offlineId(playerName), -amount);
	}

	public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
		return add(player.getUniqueId(), -amount);
	}

	public EconomyResponse depositPlayer(String playerName, double amount) {
		return add(HumanEntity.offlineId(playerName), amount);
	}

	public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
		return add(player.getUniqueId(), amount);
	}

	/* Stand-in only: the host's "money" line. */
	public void setBalance(String playerName, double amount) {
		balances.put(HumanEntity.offlineId(playerName), amount);
	}

	private double getBalance(UUID id) {
		return balances.getOrDefault(id, 0.0);
	}

	/* A withdrawal the balance does not cover is refused and changes nothing. */
	private EconomyResponse add(UUID id, double amount) {
		if (getBalance(id) + amount >= 0) {
			balances.put(id, getBalance(id) + amount);
		}
		return new EconomyResponse();
	}
}
