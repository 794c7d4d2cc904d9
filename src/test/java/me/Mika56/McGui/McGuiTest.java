/*
 * Runs the McGui plug-in inside the org.bukkit Server and checks it three ways: through the
 * console, through the Minecraft log, and through Client connections to its socket port 62484.
 * setUp empties the plugins folder, drops server.properties and white-list.txt, and sends
 * System.out into console, where player messages and broadcasts are printed. It also hooks handler
 * onto the logger so that log messages land in log. Each test calls start first, then creates
 * accounts and logs Clients in before other commands. tearDown closes every Client, shuts the
 * server down and restores System.out.
 */
package me.Mika56.McGui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.WhatIsMyIp;

/** The plug-in's jobs, each through the stand-in server as a real start does; the working folder is target/server. */
public class McGuiTest {
	/** Held here: the log manager keeps loggers weakly, and a collected one would lose the handler. */
	static final Logger MINECRAFT = Logger.getLogger("Minecraft");
	static final String MYSQL = "db:\n  useMySQL: true\n  host: 127.0.0.1\n  database: test\n  username: root\n  password: ''\n";

	/**
	 * Holds everything printed after setUp, such as "[to Steve] ..." lines and chat broadcasts. It
	 * is decoded as UTF-8 because the PrintStream writes UTF-8, which matters for the section-sign
	 * colour codes.
	 */
	final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * A copy-on-write list, so messages published from other threads can be added while the test
	 * thread searches it.
	 */
	final List<String> log = new CopyOnWriteArrayList<String>();
	final List<Client> clients = new ArrayList<Client>();
	final PrintStream stdout = System.out;
	final Handler handler = new Handler() {
		public void publish(LogRecord record) { log.add(record.getMessage()); }
		public void flush() {}
		public void close() {}
	};
	Server server;
	McGui plugin;

	@Before
	public void setUp() throws Exception {
		if (new File("plugins").exists()) Files.walk(Paths.get("plugins")).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		// The Server constructor reads server.properties, so a leftover file would give later
		// tests port 25570 and 7 players instead of the defaults 25565 and 20.
		new File("server.properties").delete();
		new File("white-list.txt").delete();
		System.setOut(new PrintStream(console, true, "UTF-8"));
		MINECRAFT.addHandler(handler);
	}

	@After
	public void tearDown() throws IOException {
		for (Client client : clients) client.socket.close();
		if (server != null) server.shutdown();
		System.setOut(stdout);
		MINECRAFT.removeHandler(handler);
	}

	/**
	 * A null config writes no config.yml, so the plug-in runs on its own defaults, the SQLite
	 * mode. Server.enable adds the plug-in before calling onEnable, so getPlugins()[0] is found
	 * even when enabling failed.
	 */
	void start(String config) throws Exception {
		if (config != null) {
			new File("plugins/McGui").mkdirs();
			Files.write(Paths.get("plugins/McGui/config.yml"), config.getBytes("UTF-8"));
		}
		server = new Server();
		server.loadPlugins(getClass().getClassLoader());
		plugin = (McGui) server.getPluginManager().getPlugins()[0];
		// a socket server stopped before it has bound its port would bind it afterwards
		if (plugin.socketServer != null) waitFor(() -> plugin.socketServer.serverSocket != null);
	}

	void create(String name) {
		server.dispatchCommand(server.getPlayer(name), "gui create secret " + name + "@example.org");
	}

	/**
	 * Polls up to 100 times with 50 ms sleeps, about 5 seconds, then checks once more so that a
	 * condition still false fails the test. Exceptions from the condition propagate.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(50);
		assertTrue(condition.call());
	}

	void assertConsole(String text) throws Exception {
		waitFor(() -> console.toString("UTF-8").contains(text));
	}

	/**
	 * The try-with-resources closes the probe at once. Only ConnectException counts as not
	 * listening; other I/O errors propagate.
	 */
	static boolean listening() throws IOException {
		try (Socket socket = new Socket("127.0.0.1", 62484)) {
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	class Client {
		final Socket socket;
		final InputStream in;

		Client() throws Exception {
			Socket connected = null;
			// Retries every 50 ms while the port may not be bound yet. Failure number 101 (i ==
			// 100) is rethrown, so it gives up after about 5 seconds.
			for (int i = 0; connected == null; i++) {
				try {
					connected = new Socket("127.0.0.1", 62484);
				} catch (ConnectException e) {
					if (i == 100) throw e;
					Thread.sleep(50);
				}
			}
			socket = connected;
			socket.setSoTimeout(5000);
			in = socket.getInputStream();
			clients.add(this);
		}

		/**
		 * Returns the next packet, which is this line's answer only if nothing is queued ahead of
		 * it. Tests therefore read off the packets that follow login first, or use expect.
		 */
		String send(String line) throws IOException {
			socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
			return read();
		}

		/** The next packet, less its end \u0019\u001a. */
		String read() throws IOException {
			// Reads byte by byte and decodes the whole buffer each time, so a packet stops exactly
			// at its two terminator bytes and later bytes stay in the stream. End of stream before
			// a terminator gives null.
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				packet.write(b);
				String text = packet.toString("UTF-8");
				if (text.endsWith("\u0019\u001a")) return text.substring(0, text.length() - 2);
			}
			return null;
		}

		/**
		 * Skips packets until one equals packet, for example RIGHTS 0 before PLAYERJOIN
		 * Alex|ingame. End of stream fails the test, and the read timeout throws.
		 */
		void expect(String packet) throws IOException {
			for (String read = read(); !packet.equals(read); read = read()) {
				if (read == null) fail("no " + packet);
			}
		}

		Client login(String name) throws IOException {
			assertEquals("100 Please send password", send("USER " + name));
			assertEquals("200 Logged in", send("PASS " + Utils.makePassword(name, "secret")));
			return this;
		}
	}

	@Test
	public void enableCreatesTablesAndServes() throws Exception {
		start(null);
		assertTrue(new File("plugins/McGui/dababase.db").exists());
		ResultSet ranks = plugin.SQLite.query("SELECT id, name, can_power FROM ranks ORDER BY id");
		assertTrue(ranks.next());
		assertEquals("1 Administrator 1", ranks.getInt(1) + " " + ranks.getString(2) + " " + ranks.getInt(3));
		assertTrue(ranks.next());
		assertEquals("2 User 0", ranks.getInt(1) + " " + ranks.getString(2) + " " + ranks.getInt(3));
		assertTrue(plugin.SQLite.checkTable("users"));
		assertTrue(plugin.isDev());
		assertEquals("HELLO 0.2", new Client().send("HELLO"));
	}

	@Test
	public void databaseThatCannotBeOpenedLeavesNothingServing() throws Exception {
		// With password wrong, the plug-in must log its connection error and still return from
		// onEnable: Server.enable logs "Error occurred while enabling" only when it throws.
		start(MYSQL.replace("''", "wrong"));
		assertTrue(log.contains("[McGUI][MySQL] Unable to connect to database !"));
		assertFalse(log.contains("Error occurred while enabling McGui"));
		Thread.sleep(500);
		waitFor(() -> !listening());
	}

	@Test
	public void disableStopsServingAndClosesDatabase() throws Exception {
		start(null);
		new Client();
		server.shutdown();
		waitFor(() -> !listening());
		assertNull(plugin.SQLite);
		assertTrue(log.contains("[McGui] McGui version Alpha 2 disabled !"));
	}

	@Test
	public void mysqlModeRegistersAndLogsIn() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
			connection.createStatement().execute("DROP TABLE IF EXISTS config, users, ranks");
		}
		start(MYSQL);
		assertTrue(log.contains("[McGUI][MySQL] Creating table ranks"));
		create("Steve");
		assertConsole("[to Steve] Account created with success !");
		Client client = new Client().login("Steve");
		assertEquals("RIGHTS 0", client.read());
	}

	@Test
	public void helpAndUsage() throws Exception {
		start(null);
		server.dispatchCommand(server.getPlayer("Steve"), "gui help help");
		server.dispatchCommand(server.getPlayer("Steve"), "gui help lostpass");
		server.dispatchCommand(server.getPlayer("Steve"), "gui");
		assertConsole("[to Steve] Do I really need to explain how it works ? :o");
		assertConsole("[to Steve] Sends you a new password to your email address");
		assertConsole("[to Steve] Usage : /gui help <help|create|lostpass>, /gui create <password> <email>");
	}

	@Test
	public void createRegistersOnceWithValidPasswordAndEmail() throws Exception {
		start(null);
		create("Steve");
		assertConsole("[to Steve] Account created with success !");
		PreparedStatement select = plugin.SQLite.prepare("SELECT password, email, rank FROM users WHERE pseudo = ?");
		select.setString(1, "Steve");
		ResultSet user = select.executeQuery();
		assertTrue(user.next());
		// The stored password is the makePassword hash of Steve and secret, and a new account gets
		// rank 2, the User rank.
		assertEquals(Utils.makePassword("Steve", "secret") + " Steve@example.org 2", user.getString(1) + " " + user.getString(2) + " " + user.getInt(3));
		create("Steve");
		assertConsole("[to Steve] An account is already registered with this pseudo.");
		server.dispatchCommand(server.getPlayer("Alex"), "gui create abc alex@example.org");
		assertConsole("[to Alex] Password length must be at least 4 characters.");
		server.dispatchCommand(server.getPlayer("Alex"), "gui create abcd alex@example");
		assertConsole("[to Alex] Please provide a valid email address.");
	}

	@Test
	public void gameEventsReachLoggedInClients() throws Exception {
		start(null);
		create("Steve");
		Client client = new Client().login("Steve");
		server.join("Alex");
		client.expect("PLAYERJOIN Alex|ingame");
		server.chat("Alex", "hi");
		client.expect("CHATMSG Alex|ingame|hi");
		server.quit("Alex");
		client.expect("PLAYERQUITS Alex|ingame");
	}

	@Test
	public void helloTestModeAndNotLoggedIn() throws Exception {
		start(null);
		create("Steve");
		Client client = new Client();
		assertEquals("400 Unknown command or not logged in", client.send("CHAT hi"));
		assertEquals("HELLO 0.2", client.send("HELLO 0.2 test"));
		client.login("Steve");
		assertTrue(client.send("SERVERINFOS").startsWith("SERVERINFOS "));
		assertEquals("403 command not allowed", client.send("RELOAD"));
	}

	@Test
	public void loginSendsRightsAndAnnounces() throws Exception {
		start(null);
		create("Steve");
		create("Alex");
		Client alex = new Client().login("Alex");
		Client wrong = new Client();
		assertEquals("100 Please send password", wrong.send("USER Steve"));
		assertEquals("403 Username or password incorrect", wrong.send("PASS " + Utils.makePassword("Steve", "nope")));
		Client steve = new Client().login("Steve");
		assertEquals("RIGHTS 0", steve.read());
		alex.expect("PLAYERJOIN Steve|gui");
		assertConsole("Steve joined from GUI.");
	}

	@Test
	public void basicInfosAskTheIpService() throws Exception {
		// Port 0 takes a free loopback port. The http.proxyHost and http.proxyPort properties send
		// HTTP requests made through java.net URL connections to that socket, where WhatIsMyIp
		// answers.
		ServerSocket ipService = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(new WhatIsMyIp(ipService)).start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + ipService.getLocalPort());
		try {
			start(null);
			create("Steve");
			Client client = new Client().login("Steve");
			client.read();
			client.read();
			String[] infos = client.send("BASICINFOS").substring("BASICINFOS ".length()).split("\\|");
			assertEquals(4, infos.length);
			assertEquals("127.0.0.1", infos[2]);
		} finally {
			System.clearProperty("http.proxyHost");
			ipService.close();
		}
	}

	@Test
	public void serverInfosFromTheServer() throws Exception {
		// Read by the Server constructor in start: the reply must carry port 25570, the string of
		// Server.getVersion and maximum 7.
		Files.write(Paths.get("server.properties"), "server-port=25570\nmax-players=7\n".getBytes());
		Files.write(Paths.get("white-list.txt"), "Steve\nAlex\n".getBytes());
		start(null);
		create("Steve");
		server.join("Alex");
		Client client = new Client().login("Steve");
		client.read();
		client.read();
		assertTrue(client.send("SERVERINFOS").matches("SERVERINFOS 25570\\|stand-in server 0.2\\|1\\|7\\|2\\|McGui\\|\\d+"));
	}

	@Test
	public void chatFromGuiReachesClientsAndGame() throws Exception {
		start(null);
		create("Steve");
		create("Alex");
		Client steve = new Client().login("Steve");
		// Alex's own answer is not read. Steve gets the line as gui chat, and the console gets it
		// with GUI between the codes of ChatColor GRAY (§7) and WHITE (§f).
		new Client().login("Alex").socket.getOutputStream().write("CHAT hello all\n".getBytes());
		steve.expect("CHATMSG Alex|gui|hello all");
		assertConsole("<Alex (\u00a77GUI\u00a7f)> hello all");
	}

	@Test(timeout = 30000)
	public void reloadAndStopOnlyForPower() throws Exception {
		start(null);
		create("Steve");
		create("Alex");
		// Makes Steve rank 1, the Administrator rank with can_power 1, directly in the database,
		// so his login gets RIGHTS 1.
		PreparedStatement admin = plugin.SQLite.prepare("UPDATE users SET rank = 1 WHERE pseudo = ?");
		admin.setString(1, "Steve");
		admin.executeUpdate();
		Client alex = new Client().login("Alex");
		alex.read();
		alex.read();
		assertEquals("403 command not allowed", alex.send("RELOAD"));
		assertEquals("403 command not allowed", alex.send("STOP SERVER"));
		Client steve = new Client().login("Steve");
		assertEquals("RIGHTS 1", steve.read());
		steve.socket.getOutputStream().write("RELOAD\n".getBytes());
		// Reload creates a new instance from the same class, so this waits for exactly one
		// plug-in, not the old one, whose socket server is bound.
		waitFor(() -> {
			Plugin[] plugins = server.getPluginManager().getPlugins();
			SocketServer socketServer = plugins.length == 1 && plugins[0] != plugin ? ((McGui) plugins[0]).socketServer : null;
			return socketServer != null && socketServer.serverSocket != null;
		});
		assertEquals("HELLO 0.2", new Client().send("HELLO"));
		// awaitShutdown returns only after Server.shutdown has run, so STOP SERVER must stop the
		// server; the 30-second timeout bounds the wait.
		steve.socket.getOutputStream().write("STOP SERVER\n".getBytes());
		server.awaitShutdown();
		waitFor(() -> !listening());
	}

	@Test
	public void leavingIsToldAndOthersStayServed() throws Exception {
		start(null);
		create("Steve");
		create("Alex");
		create("Bob");
		Client alex = new Client().login("Alex");
		Client bob = new Client().login("Bob");
		Client steve = new Client().login("Steve");
		alex.socket.close();
		steve.expect("PLAYERQUITS Alex|gui");
		assertConsole("Alex left the GUI.");
		bob.socket.close();
		steve.expect("PLAYERQUITS Bob|gui");
		// Notch never joined, yet getPlayer gives a player. The chat shows that Steve is still
		// served after two clients left.
		server.chat("Notch", "still here?");
		steve.expect("CHATMSG Notch|ingame|still here?");
	}
}
