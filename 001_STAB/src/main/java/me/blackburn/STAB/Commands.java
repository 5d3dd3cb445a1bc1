/*
 * Carries out the /stab subcommands, each replying to the sender given to the constructor. The
 * offence list is a text file with one player name per line. Reads trim each line and compare
 * names exactly, and rewrites go through Formatter, which empties the file before writing. A
 * FileNotFoundException makes the file methods stop without a message.
 */
package me.blackburn.STAB;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Formatter;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Commands {
	Logger log = Logger.getLogger("Minecraft");
	CommandSender player;
	
	public Commands(CommandSender p){
		player = p;
	}
	
	/**
	 * Removes only the first line that is name, then rewrites the whole file with CRLF endings.
	 * With no match the file is rewritten unchanged, and a missing file does nothing.
	 */
	public void removeOffence(String name, File offenceFile){
		String temp;
		Vector<String> names = new Vector<String>();
		Scanner scanner;
		try {
			scanner = new Scanner(offenceFile);
			while(scanner.hasNextLine()){
    			names.add(scanner.nextLine().trim());
    		}
			scanner.close();
			for(int i =0; i < names.size();i++){
				temp = names.get(i);
				if(temp.equals(name.trim())){
					// Breaking right after the removal means the shifted indexes are never used,
					// and any later duplicate of the name stays in the file.
					names.remove(i);
					log.info("[STAB] Removing user [" + temp.trim() + "] from the Offencelist!");
					player.sendMessage(ChatColor.GREEN+ temp.trim() + " was removed from the Offencelist!");
					break;
				}
			}
			// Every kept name gets a CRLF ending, so an empty list writes an empty file.
			temp = "";
			for(int q =0; q < names.size();q++){
    			temp = temp + names.get(q) + "\r\n";
    		}
			// Opening the Formatter truncates the file before the joined names are written.
			Formatter formatter = new Formatter(offenceFile);
			formatter.format(temp);
			formatter.flush();
			formatter.close();
			
		} catch (FileNotFoundException e) {}
	}
	
	public void displayAvailableCmds(){
		player.sendMessage(ChatColor.DARK_AQUA + "====Available Commands====");
		player.sendMessage(ChatColor.GREEN + "/stab list");
		player.sendMessage(ChatColor.GREEN + "/stab ro <player>");
		player.sendMessage(ChatColor.GREEN + "/stab unban <player>");
		player.sendMessage(ChatColor.GREEN + "/stab removeall confirm");
		player.sendMessage(ChatColor.GREEN + "/stab help");
		player.sendMessage(ChatColor.DARK_AQUA + "==========================");
	}

    public void unbanSpammer(String name,Plugin instance) { 
    	OfflinePlayer bannedPlayer = instance.getServer().getOfflinePlayer(name);
    	// A null result is reported as unknown; a player who exists but is not banned gets the
    	// final message.
    	if(bannedPlayer == null){
    		player.sendMessage(ChatColor.RED + "Player [" + name + "] does not exist!");
    	}else if(bannedPlayer.isBanned()){
    		bannedPlayer.setBanned(false);
    		player.sendMessage(ChatColor.GREEN + "[" + bannedPlayer.getName() + "]" + " was unbanned successfully!");
    	}else{
    		player.sendMessage(ChatColor.RED + "[" + bannedPlayer.getName() + "]" + " is NOT banned or DOES NOT exist!");
    	}
    }
    
    public void exemptPlayers(Plugin instance){
    	// Only players online now are checked, so exempt players who are offline are not listed.
    	Player[] onlinePlayers = instance.getServer().getOnlinePlayers();
    	player.sendMessage(ChatColor.DARK_AQUA + "======Exempt Players======");
    	for(int q = 0; q < onlinePlayers.length;q++){
    		if(onlinePlayers[q].hasPermission("stab.exempt")){
    			player.sendMessage(ChatColor.GREEN+onlinePlayers[q].getName());
    		}
    	}
    	player.sendMessage(ChatColor.DARK_AQUA+"==========================");
    }

	public void showList(File offenceFile, Plugin instance) {
		String name;
		Scanner scanner;
		Player offenderPlayer;
		OfflinePlayer oPlayer;
		boolean isBanned = false;
		player.sendMessage(ChatColor.DARK_AQUA + "===Current List of Offenders===");
		player.sendMessage(ChatColor.DARK_AQUA + "===" + ChatColor.GREEN + "GREEN=WARNING " + ChatColor.RED + " RED=BANNED===");
		try {
			scanner = new Scanner(offenceFile);
			while(scanner.hasNextLine()){
    			name = scanner.nextLine().trim();
    			// Online players are checked directly and others through getOfflinePlayer. The
    			// colour shows only the ban flag, so a name that was kicked but not banned is
    			// green.
    			offenderPlayer = instance.getServer().getPlayer(name);
    			 if(offenderPlayer == null){
    				 oPlayer = instance.getServer().getOfflinePlayer(name);
    				 isBanned = oPlayer.isBanned();
    			 }else{
    				 isBanned = offenderPlayer.isBanned();
    			 }
    			if(isBanned)
    				player.sendMessage(ChatColor.RED+name);
    			else
    				player.sendMessage(ChatColor.GREEN + name);
    		}
			scanner.close();
			player.sendMessage(ChatColor.DARK_AQUA+"============================");
		} catch (FileNotFoundException e) {}
			
	}

	public void removeAllOffenders(File offenceFile) {
		Formatter format;
		try {
			format = new Formatter(offenceFile);
			// Writing an empty string after the truncating open leaves a zero-length file.
			format.format("");
			format.flush();
			format.close();
			player.sendMessage(ChatColor.RED+"All players have been removed from the Offencelist!");
		} catch (FileNotFoundException e) {}
		
	}
}
