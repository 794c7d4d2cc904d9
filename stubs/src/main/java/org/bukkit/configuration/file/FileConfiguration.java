/** Stand-in of the server API's YAML configuration: values by dotted path, falling back on the defaults. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<?, ?> defaults;
	private final Map<?, ?> values;

	public FileConfiguration(InputStream defaults, File file) throws IOException {
		this.defaults = load(defaults);
		this.values = file.exists() ? load(new FileInputStream(file)) : Collections.emptyMap();
	}

	private static Map<?, ?> load(InputStream stream) throws IOException {
		if (stream == null) return Collections.emptyMap();
		try (InputStream in = stream) {
			Object yaml = new Yaml().load(in);
			return yaml instanceof Map ? (Map<?, ?>) yaml : Collections.emptyMap();
		}
	}

	private static Object find(Map<?, ?> map, String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value;
	}

	/** Nothing is saved here, and defaults are read through in any case. */
	public FileConfiguration options() {
		return this;
	}

	/**
	 * The flag is ignored, unlike Bukkit, where copyDefaults(true) makes the defaults part of what
	 * is saved.
	 */
	public FileConfiguration copyDefaults(boolean value) {
		return this;
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value != null ? value.toString() : def;
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}
}
