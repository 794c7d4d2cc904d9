/** Stand-in of the server's plug-in manager: the plug-ins loaded, and the listeners they registered by event type. */
package org.bukkit.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PluginManager {
	private final List<Plugin> plugins = new CopyOnWriteArrayList<Plugin>();
	private final Map<Event.Type, List<Listener>> listeners = new ConcurrentHashMap<Event.Type, List<Listener>>();

	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<Listener>()).add(listener);
	}

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	public void addPlugin(Plugin plugin) {
		plugins.add(plugin);
	}

	/** Forgets every plug-in and listener, once the plug-ins are disabled. */
	public void clear() {
		plugins.clear();
		listeners.clear();
	}

	/** Hands the event to each listener registered for its type. */
	public void callEvent(Event event) {
		for (Listener listener : listeners.getOrDefault(event.getType(), Collections.<Listener>emptyList())) {
			PlayerListener playerListener = (PlayerListener) listener;
			switch (event.getType()) {
			case PLAYER_CHAT:
				playerListener.onPlayerChat((PlayerChatEvent) event);
				break;
			case PLAYER_JOIN:
				playerListener.onPlayerJoin((PlayerJoinEvent) event);
				break;
			case PLAYER_QUIT:
				playerListener.onPlayerQuit((PlayerQuitEvent) event);
				break;
			}
		}
	}
}
