/** Stand-in of the server API's event of the old API: its type names the listener method it goes to. */
package org.bukkit.event;

public abstract class Event {
	public enum Type { PLAYER_CHAT, PLAYER_JOIN, PLAYER_QUIT }

	public enum Priority { Normal }

	private final Type type;

	protected Event(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
