/** Stand-in server's console: loads plugins/*.jar, then takes one action a line until stop. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

public class Main {
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.loadPlugins(new URLClassLoader(new URL[] { jar.toURI().toURL() }));
		}
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
					String[] words = line.split(" ", 3);
					try {
						switch (words[0]) {
						case "join": server.join(words[1]); break;
						case "quit": server.quit(words[1]); break;
						case "chat": server.chat(words[1], words[2]); break;
						case "cmd": server.dispatchCommand(server.getPlayer(words[1]), words[2]); break;
						case "reload": server.reload(); break;
						default: System.out.println("join NAME | quit NAME | chat NAME TEXT | cmd NAME COMMAND | reload | stop");
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			server.shutdown();
		});
		console.setDaemon(true);
		console.start();
		server.awaitShutdown();
		System.exit(0);
	}
}
