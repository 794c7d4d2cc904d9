/*
 * Bukkit plugin entry point. On enable it opens a MySQL or SQLite database, chosen by config, and
 * creates and seeds the config, users and ranks tables when they are missing. It then reads the
 * dev flag, starts the socket server and registers the player listener. The listener and socket
 * code reach the database handles and socket server through public fields, so the server must
 * exist before events are registered. onDisable tears these down, and the /gui create command lets
 * an in-game player register an account whose password is mixed with their name and hashed by
 * Utils before insertion.
 */
package me.Mika56.McGui;

import java.net.MalformedURLException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lib.PatPeter.SQLibrary.MySQL;
import lib.PatPeter.SQLibrary.SQLite;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class McGui extends JavaPlugin {
	
	final static String versionDesc			= "Alpha 2";
	final static double versionNum			= 0.2;
	
	// SQL Requests
	final static String createTableConfig = "CREATE TABLE `config` (" +
			"`config_name` varchar(20) NOT NULL, " +
			"`config_value` text NOT NULL, " +
			"PRIMARY KEY (`config_name`)" +
			");";
	/**
	 * Seeds is_dev as 'true'. It only runs right after the config table is created, so an existing
	 * row is never overwritten, and onEnable later reads this row into isDev.
	 */
	final static String insertTableConfig = "INSERT INTO `config` VALUES ('is_dev', 'true');";
	final static String createTableUsersMySQL = "CREATE TABLE `users` (" + 
            "`id` int(3) NOT NULL AUTO_INCREMENT, " +
            "`pseudo` varchar(30) NOT NULL, " +
            "`password` varchar(40) NOT NULL, " +
            "`email` varchar(100) NOT NULL, " +
            "`rank` int(2) NOT NULL, " +
            "PRIMARY KEY (`id`)" +
            ") AUTO_INCREMENT=1;";
	final static String createTableUsersSQLite = "CREATE TABLE `users` (" + 
			"`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"`pseudo` TEXT NOT NULL, " +
			"`password` TEXT NOT NULL, " +
			"`email` varchar(100) NOT NULL, " +
			"`rank` INTEGER NOT NULL" +
			");";
	final static String createTablePermsMySQL = "CREATE TABLE `ranks` (" +
			"`id` int(3) NOT NULL AUTO_INCREMENT, " +
			"`name` varchar(30) NOT NULL, " +
			"`can_power` int(1) NOT NULL, " +
			"PRIMARY KEY(`id`)" +
			") AUTO_INCREMENT=1;";
	final static String createTablePermsSQLite = "CREATE TABLE `ranks` (" +
			"`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"`name` TEXT NOT NULL, " +
			"`can_power` INTEGER NOT NULL" +
			");";
	/**
	 * Fixed ids 1 and 2 give Administrator can_power 1 and User can_power 0; insertUser hardcodes
	 * rank 2, so every account made by /gui create starts as User.
	 */
	final static String insertRanks = "INSERT INTO `ranks` VALUES ('1', 'Administrator', '1'), " +
			"('2', 'User', '0');";
	final static String insertUser = "INSERT INTO `users`(pseudo, password, email, rank) VALUES(?, ?, ?, 2);";
	/**
	 * Counts rows for one pseudo; registerUser treats a count of exactly one as an existing
	 * account.
	 */
	final static String checkUserAccount = "SELECT COUNT(*) AS nb FROM users WHERE pseudo = ?";
	
	final static Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
	
	public Logger log						= null;
	public SocketServer socketServer		= null;
	private final McGuiPlayerListener playerListener = new McGuiPlayerListener(this);
	public MySQL MySQL;
	public SQLite SQLite;
	
	private boolean	isMySQL				= true; // MySQL ou SQLite, variable modifiable depuis la configuration
	/**
	 * Stays false unless the config table's is_dev row parses as true.
	 */
	private boolean isDev				= false;
	public ArrayList<String> basicInfos	= new ArrayList<String>();
	
	public McGui() {
		// Uses the server's shared "Minecraft" logger, which is why every message carries a
		// [McGui] prefix written by hand.
		this.log = Logger.getLogger("Minecraft");
	}
	
	public void onEnable() {
		// Merges the bundled default values into the loaded config so the getConfig lookups below
		// can fall back on them.
		getConfig().options().copyDefaults(true);
		log.info("[McGui] McGui version "+ versionDesc +" enabled !");
		
		// An absent key yields false, so SQLite is the backend unless the config asks for MySQL.
		isMySQL	= getConfig().getBoolean("db.useMySQL", false);
		
		// On vérifie que la connexion à la BDD marche, sinon, on ferme le plugin et on affiche une erreur
		if (isMySQL) {
			MySQL = new MySQL(this.log, "[McGui]", getConfig().getString("db.host"), getConfig().getString("db.port", "3306"), getConfig().getString("db.database"), getConfig().getString("db.username"), getConfig().getString("db.password"));
			try {
				MySQL.open();
				// On failure the handle is nulled before onDisable, which returns early because
				// socketServer is still null, so no close is attempted and no listener gets
				// registered.
				if (!MySQL.checkConnection()) {
					MySQL	= null;
					this.log.severe("[McGUI][MySQL] Unable to connect to database !");
					this.onDisable();
					return;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
		} else {
			SQLite = new SQLite(this.log, "[McGui]", "dababase", getDataFolder().getPath());
			SQLite.open();
			if (!SQLite.checkConnection()) {
				SQLite	= null;
				this.log.severe("[McGUI][SQLite] Unable to connect to database !");
				this.onDisable();
				return;
			}
			
		}
		
		// On check si les tables exixtent. On les crée si besoin
		
		String query = "SELECT config_value FROM config WHERE config_name = 'is_dev'";
		
		// Tables are checked and created before is_dev is read, so on a fresh database the seed
		// row exists by the time the query runs.
		try {
			ResultSet dev = null;
			if (isMySQL) {
				if (!MySQL.checkTable("config")) {
					this.log.info("[McGUI][MySQL] Creating table config");
					MySQL.createTable(createTableConfig);
					MySQL.query(insertTableConfig);
				}
				if (!MySQL.checkTable("users")) {
					this.log.info("[McGUI][MySQL] Creating table users");
					MySQL.createTable(createTableUsersMySQL);
				}
				if (!MySQL.checkTable("ranks")) {
					this.log.info("[McGUI][MySQL] Creating table ranks");
					MySQL.createTable(createTablePermsMySQL);
					MySQL.query(insertRanks);
				}
				dev = MySQL.query(query);
			} else {
				if (!SQLite.checkTable("config")) {
					this.log.info("[McGUI][SQLite] Creating table config");
					SQLite.createTable(createTableConfig);
					SQLite.query(insertTableConfig);
				}
				if (!SQLite.checkTable("users")) {
					this.log.info("[McGUI][SQLite] Creating table users");
					SQLite.createTable(createTableUsersSQLite);
				}
				if (!SQLite.checkTable("ranks")) {
					this.log.info("[McGUI][SQLite] Creating table ranks");
					SQLite.createTable(createTablePermsSQLite);
					SQLite.query(insertRanks);
				}
				dev = SQLite.query(query);
			}

			// No row leaves isDev false; parseBoolean turns anything other than a case-insensitive
			// "true" into false.
			if (dev!=null && dev.next()) {
				this.isDev = Boolean.parseBoolean(dev.getString("config_value"));
				if (isDev) this.log.info("[McGui] Dev mode enabled");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// On launch la liaison socket
		PluginManager pm	= getServer().getPluginManager();
		// The port defaults to 62484, and the server starts its accept thread inside its
		// constructor. Listeners are registered only after this assignment because each handler
		// calls socketServer.sendAll.
		socketServer	= new SocketServer(getConfig().getInt("server.port", 62484), this);
		
		// Attachement des events
		pm.registerEvent(Event.Type.PLAYER_CHAT, this.playerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_JOIN, this.playerListener, Event.Priority.Normal, this);
		pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Normal, this);
	
	}
	
	public void onDisable() {
		if (socketServer == null) return; // never enabled: the database could not be opened
		// Stopping closes the listening socket, which ends the accept loop. Then whichever
		// database onEnable opened is closed, chosen by the same isMySQL flag.
		socketServer.stop();
		socketServer	= null;
		if (isMySQL) {
			MySQL.close();
			MySQL	= null;
		} else {
			SQLite.close();
			SQLite	= null;
		}
		log.info("[McGui] McGui version " + versionDesc + " disabled !");
	}
	
	// Gestion des commandes
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

		// Returning false for unmatched input, including /gui help with no topic or an unknown
		// one, lets Bukkit show the command's usage text.
		if (commandLabel.equalsIgnoreCase("gui")) {
			if (args.length > 0) {
				if (args[0].equalsIgnoreCase("help")) {
					if (args.length>1) {
						if (args[1].equalsIgnoreCase("help")) {
							sender.sendMessage("You asked help on... help command !");
							sender.sendMessage("Do I really need to explain how it works ? :o");
							return true;
						} else if (args[1].equalsIgnoreCase("create")) {
							sender.sendMessage("Usage : /gui create <password> <email>");
							sender.sendMessage("Creates an account on Minecraft GUI.");
							sender.sendMessage("Replace <password> by the desired password and <email> by your email address.");
							return true;
						} else if (args[1].equalsIgnoreCase("lostpass")) {
							sender.sendMessage("Usage : /gui lostpass");
							sender.sendMessage("Sends you a new password to your email address");
							return true;
						}
					}
				} else if (args[0].equalsIgnoreCase("create") && (args.length==3) && sender instanceof Player) {
					this.registerUser(sender, args[1], args[2]);
					return true;
				}
			}
		}
	    return false;
	}

	/**
	 * Checks for an existing pseudo, then validates the password length and the email, hashes the
	 * password and inserts the row. Each validation failure sends its own message and returns,
	 * while caught exceptions and a null insert statement reach the generic error at the end.
	 */
	private void registerUser(CommandSender sender, String pwd, String email) {
		// onCommand only calls this after checking the sender is a Player.
		Player p	= (Player) sender;
		try {
			PreparedStatement selectStatement;
			if (isMySQL) {
				selectStatement = MySQL.prepare(checkUserAccount);
			} else {
				selectStatement = SQLite.prepare(checkUserAccount);
			}
			
			// The pseudo is bound as a statement parameter rather than concatenated into the SQL
			// text.
			selectStatement.setString(1, p.getName());
			
			ResultSet userFound = selectStatement.executeQuery();
			
			if (userFound.next() && userFound.getInt(1) == 1) {
				sender.sendMessage("An account is already registered with this pseudo.");
				sender.sendMessage("If you lost your password, please use the /gui lostpass command");
				return;
			} else {
				// Four characters is the minimum: "abc" is refused, "abcd" accepted.
				if (pwd.length() < 4) {
					sender.sendMessage("Password length must be at least 4 characters.");
					return;
				}
				if (!emailPattern.matcher(email).matches()) {
					sender.sendMessage("Please provide a valid email address.");
					return;
				}
				
				// Yields a 40-character SHA-1 hex string, which fits the MySQL password column
				// width of 40.
				String encodedPass = Utils.makePassword(p.getName(), pwd);
				
				PreparedStatement insertStatement = null;
				
				if (isMySQL) {
					insertStatement = MySQL.prepare(insertUser);
				} else {
					insertStatement = SQLite.prepare(insertUser);
				}
				if (insertStatement!=null){
					insertStatement.setString(1, p.getName());
					insertStatement.setString(2, encodedPass);
					insertStatement.setString(3, email);
					
					// One affected row means the account was inserted.
					if (insertStatement.executeUpdate() == 1) {
						sender.sendMessage("Account created with success !");
					} else {
						sender.sendMessage("An error occured while trying to create your account.");
						sender.sendMessage("Please try again later.");
					}
					return;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		// Reached after any caught exception, or when the insert statement came back null.
		sender.sendMessage("An error occured while trying to create your account. Please try again later.");
		
	}

	public boolean isDev() {
		return this.isDev;
	}
	
	public boolean isMySQL() {
		return this.isMySQL;
	}
	
}
