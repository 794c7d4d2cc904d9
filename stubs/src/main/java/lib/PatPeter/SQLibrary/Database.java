/** Stand-in of the database library's handler: one JDBC connection, its errors logged and answered with false or null. */
package lib.PatPeter.SQLibrary;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public abstract class Database {
	protected final Logger log;
	protected final String prefix;
	protected Connection connection;

	protected Database(Logger log, String prefix) {
		this.log = log;
		this.prefix = prefix;
	}

	protected void connect(String url, String username, String password) {
		try {
			connection = DriverManager.getConnection(url, username, password);
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
		}
	}

	public boolean checkConnection() {
		try {
			return connection != null && connection.isValid(5);
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean checkTable(String table) {
		try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, table, null)) {
			return tables.next();
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
			return false;
		}
	}

	public boolean createTable(String query) {
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(query);
			return true;
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
			return false;
		}
	}

	/** Runs a SELECT and returns its rows; runs anything else as an update and returns null. */
	public ResultSet query(String query) throws MalformedURLException, InstantiationException, IllegalAccessException {
		try {
			Statement statement = connection.createStatement();
			if (query.trim().toUpperCase().startsWith("SELECT")) return statement.executeQuery(query);
			statement.executeUpdate(query);
			statement.close();
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
		}
		return null;
	}

	public PreparedStatement prepare(String query) throws MalformedURLException, InstantiationException, IllegalAccessException {
		try {
			return connection.prepareStatement(query);
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
			return null;
		}
	}

	public void close() {
		try {
			if (connection != null) connection.close();
		} catch (SQLException e) {
			log.severe(prefix + " " + e.getMessage());
		}
	}
}
