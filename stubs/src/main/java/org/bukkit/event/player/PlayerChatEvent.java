/** Stand-in of the server API's event of a player's chat message. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChatEvent extends PlayerEvent {
	private final String message;

	public PlayerChatEvent(Player player, String message) {
		super(Type.PLAYER_CHAT, player);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
