/**
 * Stand-in of the what-is-my-IP web service, reached as the JVM's HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): answers each request with the address it came from.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class WhatIsMyIp implements Runnable {
	private final ServerSocket serverSocket;

	public WhatIsMyIp(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public static void main(String[] args) throws IOException {
		new WhatIsMyIp(new ServerSocket(Integer.parseInt(args[0]))).run();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket client = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				}
				String address = client.getInetAddress().getHostAddress();
				client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + address).getBytes("US-ASCII"));
			} catch (IOException e) {
				if (!serverSocket.isClosed()) e.printStackTrace();
			}
		}
	}
}
