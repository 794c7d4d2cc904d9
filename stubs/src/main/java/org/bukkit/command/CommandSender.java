package org.bukkit.command;

/** Stand-in of the server API's command sender. */
public interface CommandSender {
	void sendMessage(String message);
}
