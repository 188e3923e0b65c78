// Stand-in for Bukkit's CommandSender: whoever sends a command and is told its answers.
package org.bukkit.command;

public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String permission);
}
