/** Stand-in of the server API's listener. */
package org.bukkit.event;

public interface Listener {
}
