/*
 * Static helpers that put an aqua [STAB] tag before the text and send it to the whole server or to
 * one player.
 */
package me.blackburn.STAB;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class Message {

	public static void serverMessage(Server server, String msg){
		server.broadcastMessage(ChatColor.AQUA + "[STAB] " + ChatColor.WHITE + msg);
	}
	
	public static void playerMessage(Player player, String msg){
		player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.WHITE + msg);
	}

}
