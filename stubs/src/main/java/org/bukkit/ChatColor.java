/** Stand-in of the server API's chat colours, printed as their colour codes. */
package org.bukkit;

public enum ChatColor {
	GRAY('7'), WHITE('f'), YELLOW('e');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
