package org.bukkit.event;

/** Stand-in of the server API's listener. */
public interface Listener {
}
