/*
 * Forwards player chat, join and quit events to the socket server as single text lines: a command
 * word, a space, then fields joined with "|". The fields are always the player's name and the
 * constant "ingame", plus the message text for chat. Each handler reads plugin.socketServer, which
 * McGui sets before registering this listener, and sendAll delivers only to logged-in clients.
 */
package me.Mika56.McGui;

import java.util.ArrayList;

import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handle events for all Player related events
 */
public class McGuiPlayerListener extends PlayerListener {
	public McGui plugin = null;
	public McGuiPlayerListener(McGui instance)
	{
		plugin = instance;
	}
	
    @Override
    public void onPlayerChat(PlayerChatEvent event) {
    	ArrayList<String> paquet = new ArrayList<String>();
    	paquet.add(event.getPlayer().getName());
    	paquet.add("ingame");
    	paquet.add(event.getMessage());
    	// For example, a player named Steve saying hi produces "CHATMSG Steve|ingame|hi".
    	plugin.socketServer.sendAll("CHATMSG "+Utils.implode("|", paquet));
    	
    }
    
    @Override
    public void onPlayerJoin(PlayerJoinEvent event) {
    	ArrayList<String> paquet = new ArrayList<String>();
    	paquet.add(event.getPlayer().getName());
    	paquet.add("ingame");
    	plugin.socketServer.sendAll("PLAYERJOIN "+Utils.implode("|", paquet));
    }

    @Override
    public void onPlayerQuit(PlayerQuitEvent event) {
    	ArrayList<String> paquet = new ArrayList<String>();
    	paquet.add(event.getPlayer().getName());
    	paquet.add("ingame");
    	plugin.socketServer.sendAll("PLAYERQUITS "+Utils.implode("|", paquet));
    }
    
}
