/** Stand-in of the database library's MySQL handler, on the MariaDB JDBC driver. */
package lib.PatPeter.SQLibrary;

import java.net.MalformedURLException;
import java.util.logging.Logger;

public class MySQL extends Database {
	private final String url;
	private final String username;
	private final String password;

	public MySQL(Logger log, String prefix, String hostname, String port, String database, String username, String password) {
		super(log, prefix);
		this.url = "jdbc:mariadb://" + hostname + ":" + port + "/" + database;
		this.username = username;
		this.password = password;
	}

	public void open() throws MalformedURLException, InstantiationException, IllegalAccessException {
		connect(url, username, password);
	}
}
