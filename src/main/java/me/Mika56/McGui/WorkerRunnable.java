/*
 * Serves one client connection of the plugin's socket server on its own thread. The constructor
 * wires the socket streams, registers with SocketServer for a client number and starts a thread
 * that runs run(). run() reads newline-terminated commands: before login only HELLO, USER and PASS
 * are accepted, and PASS checks the pair against the users table on MySQL or SQLite. After login
 * it dispatches info, chat, reload and stop commands, each replying through sendPacket. When the
 * stream ends, the worker deregisters and, if it was logged in, announces the departure to other
 * clients and in-game players.
 */
package me.Mika56.McGui;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Server;

public class WorkerRunnable implements Runnable {

    protected		Socket clientSocket = null;
    protected 		SocketServer server = null;
    /**
     * Number handed back by server.addClient; used only in dev log messages.
     */
    protected		int _numclient = 0;
    protected 		Thread _t;
    protected 		BufferedReader _in = null;
    protected		DataOutputStream _out = null;
    /**
     * Set when the HELLO line ends with "test"; a test session skips loading rights and the join
     * announcements.
     */
    protected 		boolean isTest = false;
    protected 		String username = null;
    protected 		String password = null;
    protected 		String email = null;
    protected 		String rank = null;
    /**
     * After a non-test login holds one entry, the rank's can_power value; initStop and initReload
     * require that entry to be "1".
     */
    protected 		ArrayList<String> rights = new ArrayList<String>();
    protected 		boolean isLogged = false;
    
	public WorkerRunnable(Socket clientSocket, SocketServer server) {
		super();
		
		try {
			this.clientSocket = clientSocket;
			this.server = server;
			this._in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			this._out = new DataOutputStream(clientSocket.getOutputStream());
			this._numclient = server.addClient(this);
			
		}
		catch(IOException e) {
			
		}
		// The thread is created last, after the fields set above, so run() starts with the streams
		// and client number in place.
		this._t = new Thread(this);
		this._t.start();
	}

	@Override
	public void run() {
		String line = "";
		
		try {
			if(server.plugin.isDev()) server.plugin.log.info("Connection of client No" + this._numclient);
			// readLine returns null when the client closes its side, which ends the loop and leads
			// into the finally block.
			while((line = _in.readLine()) != null) {
				ArrayList<String> paquet;
				// Passwords are kept out of the log
				if(server.plugin.isDev()) server.plugin.log.info("< "+ (line.startsWith("PASS") ? "PASS ****" : line));
				
				try {
					if(!isLogged) {
						if(line.startsWith("HELLO")) {
							// For example "HELLO test" marks a test session; "HELLO" alone does
							// not.
							if(line.endsWith("test")) this.isTest = true;
							sendPacket("HELLO " + McGui.versionNum);	
						} else if (line.startsWith("USER") && this.username == null) {
							
							// Only the first USER line counts, since the branch needs username to
							// be null; "USER alice" stores "alice".
							this.username = line.replace("USER ", "");
							sendPacket("100 Please send password");
						} else if (line.startsWith("PASS") && this.password == null) {
							// PASS is also taken once; after a failed check password stays set, so
							// later PASS lines fall through to the 400 reply.
							this.password = line.replace("PASS ", "");
							try {
								String querySQL = "SELECT email, rank FROM users WHERE pseudo = ? AND password = ? LIMIT 0, 1";
								PreparedStatement query;
								if(server.plugin.isMySQL()) query = server.plugin.MySQL.prepare(querySQL);
								else query = server.plugin.SQLite.prepare(querySQL);
								query.setString(1, this.username);
								query.setString(2, this.password);
								ResultSet result = query.executeQuery();
								// The query is limited to one row, so only the first match
								// supplies email and rank.
								if(result != null && result.next()) {
									this.email = result.getString("email");
									this.rank = result.getString("rank");
									this.isLogged = true;
									sendPacket("200 Logged in");
									
									if(!isTest) {
										// The rank read from the users row is used as the id in
										// the ranks table.
										String queryRights = "SELECT can_power FROM ranks WHERE id = " + rank;
										ResultSet resultRights;
										if(server.plugin.isMySQL()) resultRights = server.plugin.MySQL.query(queryRights);
										else resultRights = server.plugin.SQLite.query(queryRights);
										resultRights.next();
										// The loop runs for column 1 only, so rights gets exactly
										// one entry.
										for(int i = 1; i <= 1; i++) {
											this.rights.add(resultRights.getString(i));
										}
										
										//Envoi info aux joueurs connectés sur le serveur Mine
										sendPacket("RIGHTS " + Utils.implode("|", this.rights));
										paquet = new ArrayList<String>();
										paquet.add(this.username);
										paquet.add("gui");
										// For user alice this sends "PLAYERJOIN alice|gui" to the
										// connected clients.
										server.sendAll("PLAYERJOIN " +  Utils.implode("|", paquet));
										server.plugin.getServer().broadcastMessage(ChatColor.YELLOW + this.username + " joined from GUI.");
									}
									
								}
								else {
									this.isLogged = false;
									sendPacket("403 Username or password incorrect");
								}
							} catch (InstantiationException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} else {
							sendPacket("400 Unknown command or not logged in");
						}
					}
					else {
						if(line.startsWith("BASICINFOS")) {
							sendBasicInfos();
						} else if(line.startsWith("SERVERINFOS")) {
							sendServerInfos();
						} else if(line.startsWith("CHAT")) {
							sendChat(line);
						} else if(line.startsWith("RELOAD")) {
							initReload();
						} else if(line.startsWith("STOP SERVER")) {
							initStop();
						}
						else {
							sendPacket("400 Unknown command");
						}
					}
							
				} 
				catch (IOException e) {
					// An IOException while handling one line is printed and the loop goes on with
					// the next line.
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// An IOException from readLine ends the session; the finally block then cleans up.
			try {
				clientSocket.close();
			} catch (IOException e1) {
			}
		} 
		finally {
			// Runs on normal end and after errors: the worker is removed before the quit notice is
			// sent.
			if(server.plugin.isDev()) server.plugin.log.info("Client no" + this._numclient + " deconnected");
			server.delClient(this);
			if(isLogged) {
				ArrayList<String> paquet = new ArrayList<String>();
				paquet.add(this.username);
				paquet.add("gui");
				server.sendAll("PLAYERQUITS " + Utils.implode("|", paquet));
				server.plugin.getServer().broadcastMessage(ChatColor.YELLOW + this.username + " left the GUI.");
			}
			try {
				clientSocket.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public String getName() {
		return this.username;
	}

	private void initStop() {
		// Rights stay empty for test sessions, so those always get the 403 reply.
		if(!this.rights.isEmpty() && this.rights.get(0).equals("1")) {
			server.plugin.getServer().shutdown();
		}
		else sendPacket("403 command not allowed");
	}
	
	private void initReload() {
		if(!this.rights.isEmpty() && this.rights.get(0).equals("1")) {
			server.plugin.getServer().reload();
		}
		else sendPacket("403 command not allowed");
	}


	private void sendChat(String line) {
		ArrayList<String> paquet;
		// Drops the five-character "CHAT " prefix: "CHAT hi" gives "hi", while "CHAT" or "CHAT "
		// gives an empty message and nothing is sent.
		String msg = line.length() > 5 ? line.substring(5) : "";
		
		if(msg.isEmpty()) return;
		paquet = new ArrayList<String>();
		paquet.add(this.username);
		paquet.add("gui");
		paquet.add(msg);
		// For alice saying hi this sends "CHATMSG alice|gui|hi".
		server.sendAll("CHATMSG "+ Utils.implode("|", paquet));
		server.plugin.getServer().broadcastMessage("<"+ this.username +" ("+ChatColor.GRAY +"GUI"+ChatColor.WHITE+")> " + paquet.get(2));
		
	}

	/**
	 * Sends port, version, online count, max players, whitelist count, plugins and hour, in that
	 * order, joined by "|".
	 */
	private void sendServerInfos() throws IOException {
		ArrayList<String> infos = new ArrayList<String>();
		Server serveur = server.plugin.getServer();
		infos.add(serveur.getPort()+"");
		infos.add(serveur.getVersion());
		infos.add(serveur.getOnlinePlayers().length+"");
		infos.add(serveur.getMaxPlayers()+"");
		infos.add(Utils.getWhitelistCount()+"");
		infos.add(Utils.getPlugins(serveur));
		infos.add(Utils.getHour(serveur)+"");
		sendPacket("SERVERINFOS " + Utils.implode("|", infos));
	}

	private void sendBasicInfos() throws IOException {
		synchronized(server.plugin.basicInfos) { // filled once, by the first client to ask
			// basicInfos is shared by all workers; the lock keeps two clients from filling it at
			// the same time.
			if(server.plugin.basicInfos.isEmpty()) {
				Utils.getOsVersion(server.plugin.basicInfos);
				Utils.getIp(server.plugin.basicInfos);
				Utils.getUptime(server.plugin.basicInfos);
			}
		}
		sendPacket("BASICINFOS "+ Utils.implode("|", server.plugin.basicInfos));		
	}
	
	public void sendPacket(String paquet) {
		try {
			// Every outgoing packet is logged, not only in dev mode, and before the terminator is
			// added.
			server.plugin.log.info("> " + paquet);
			// Each packet ends with these two characters so the client can split the stream into
			// packets.
			paquet += "\u0019\u001a";
			// Encoding or write errors are printed, not thrown, so callers carry on as if the
			// packet was sent.
			_out.write(paquet.getBytes("UTF-8"));
			_out.flush();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
