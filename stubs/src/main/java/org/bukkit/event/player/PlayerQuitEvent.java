/** Stand-in of the server API's event of a player who leaves the game. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
	public PlayerQuitEvent(Player player) {
		super(Type.PLAYER_QUIT, player);
	}
}
