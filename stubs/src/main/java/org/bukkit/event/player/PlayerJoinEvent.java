/** Stand-in of the server API's event of a player who joins the game. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
	public PlayerJoinEvent(Player player) {
		super(Type.PLAYER_JOIN, player);
	}
}
