/**
 * Stand-in of the Minecraft server, with no game in it: it loads plug-ins, hands them
 * commands, chat, joins and quits, and prints on the console what players are sent.
 */
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final Logger log = Logger.getLogger("Minecraft");
	private final PluginManager pluginManager = new PluginManager();
	private final List<Player> players = new CopyOnWriteArrayList<Player>();
	private final List<World> worlds = Collections.singletonList(new World(World.Environment.NORMAL));
	private final Properties properties = new Properties();
	private boolean stopped = false;

	public Server() throws IOException {
		File file = new File("server.properties");
		if (file.exists()) {
			try (Reader reader = new FileReader(file)) {
				properties.load(reader);
			}
		}
	}

	/** Creates and enables the plug-in of each plugin.yml that the loader finds. */
	public void loadPlugins(ClassLoader loader) throws IOException, ClassNotFoundException {
		for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
			try (InputStream in = url.openStream()) {
				PluginDescriptionFile description = new PluginDescriptionFile(in);
				enable(loader.loadClass(description.getMain()), description);
			}
		}
	}

	private void enable(Class<?> main, PluginDescriptionFile description) {
		try {
			JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
			plugin.initialize(this, description, new File("plugins", description.getName()));
			pluginManager.addPlugin(plugin);
			plugin.onEnable();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
		}
	}

	private void disablePlugins() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			try {
				plugin.onDisable();
			} catch (RuntimeException e) {
				log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getName(), e);
			}
		}
		pluginManager.clear();
	}

	/** Disables the plug-ins, then creates and enables them anew. */
	public void reload() {
		Plugin[] plugins = pluginManager.getPlugins();
		disablePlugins();
		for (Plugin plugin : plugins) {
			enable(plugin.getClass(), plugin.getDescription());
		}
	}

	/** Disables the plug-ins and ends the server: awaitShutdown returns. */
	public void shutdown() {
		disablePlugins();
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
	}

	public synchronized void awaitShutdown() throws InterruptedException {
		while (!stopped) {
			wait();
		}
	}

	/** The online player of that name, or one who has not joined. */
	public Player getPlayer(String name) {
		for (Player player : players) {
			if (player.getName().equals(name)) return player;
		}
		return new Player(name);
	}

	public void join(String name) {
		Player player = new Player(name);
		players.add(player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	public void quit(String name) {
		Player player = getPlayer(name);
		players.remove(player);
		pluginManager.callEvent(new PlayerQuitEvent(player));
	}

	/**
	 * Printed after the listeners, in a fixed format, whatever they did; in Bukkit a listener can
	 * cancel the chat or change its message and format.
	 */
	public void chat(String name, String message) {
		pluginManager.callEvent(new PlayerChatEvent(getPlayer(name), message));
		broadcastMessage("<" + name + "> " + message);
	}

	/** Hands a typed command line to the plug-in that declares it; its usage line goes back when it answers false. */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.split(" ");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		for (Plugin plugin : pluginManager.getPlugins()) {
			Map<String, Object> command = plugin.getDescription().getCommands().get(words[0]);
			if (command != null && !plugin.onCommand(sender, new Command(words[0]), words[0], args)) {
				// The usage goes out as written, and as null when none is declared. Bukkit sends
				// nothing in that case, and otherwise puts the label in place of <command>.
				sender.sendMessage(String.valueOf(command.get("usage")));
			}
		}
	}

	public void broadcastMessage(String message) {
		System.out.println(message);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Player[] getOnlinePlayers() {
		return players.toArray(new Player[0]);
	}

	public List<World> getWorlds() {
		return worlds;
	}

	public int getPort() {
		return Integer.parseInt(properties.getProperty("server-port", "25565"));
	}

	public int getMaxPlayers() {
		return Integer.parseInt(properties.getProperty("max-players", "20"));
	}

	public String getVersion() {
		return "stand-in server 0.2";
	}
}
