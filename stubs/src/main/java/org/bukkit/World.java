/** Stand-in of a world of the server: its environment, and a time of day kept by its own clock. */
package org.bukkit;

public class World {
	public enum Environment { NORMAL }

	private final Environment environment;
	private final long start = System.currentTimeMillis();

	public World(Environment environment) {
		this.environment = environment;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/** Ticks of the day, 20 a second since the world began, a day being 24000 ticks. */
	public long getTime() {
		return (System.currentTimeMillis() - start) / 50 % 24000;
	}
}
