/** Stand-in of the database library's SQLite handler: the file FOLDER/NAME.db, on the SQLite JDBC driver. */
package lib.PatPeter.SQLibrary;

import java.io.File;
import java.util.logging.Logger;

public class SQLite extends Database {
	private final File file;

	public SQLite(Logger log, String prefix, String name, String location) {
		super(log, prefix);
		this.file = new File(location, name + ".db");
	}

	public void open() {
		file.getParentFile().mkdirs();
		connect("jdbc:sqlite:" + file.getPath(), null, null);
	}
}
