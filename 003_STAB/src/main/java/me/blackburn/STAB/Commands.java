/*
 * Handles the /stab command for one sender. parseCommand reads the first argument as a subcommand,
 * then either replies directly or calls a helper here, this object's BuilderTools, or the tools on
 * the Main instance's player listener. The offender and mute lists are read line by line from
 * files held by Main, and a removal rewrites the whole offender file. All replies go to the
 * CommandSender given at construction. The Main reference is static, so the most recently built
 * Commands sets it for every instance.
 */
package me.blackburn.STAB;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Commands {
	
	private CommandSender player;
	private static Main plugin;
	Hashtable<String, String> warnCmds = new Hashtable<String, String>();
	BuilderTools tools;
	
	/**
	 * Each Commands gets its own new BuilderTools. So ro, removeall, unban, mute and unmute use a
	 * different tools object from the player listener's, which refresh and refreshall use.
	 */
	public Commands(Main instance, CommandSender player){
		plugin = instance;
		this.player = player;
		tools = new BuilderTools(instance);
	}
	
	public void loadWarnableCommands(){
		
	}
	
	public void parseCommand(Command cmd, String[] args){
		
		// Any zero-length argument array gets only the help hint, so every branch below can read
		// args[0].
		if (cmd.getName().equalsIgnoreCase("stab") && args ==null || args.length == 0){
			player.sendMessage(ChatColor.AQUA + "[STAB]" + ChatColor.RED + " Type /stab help for available commands");
		}
		else if (cmd.getName().equalsIgnoreCase("stab") && args.length != 0){
			
			if (args[0].equalsIgnoreCase("version")){
				player.sendMessage(ChatColor.AQUA + "[StopTalkingAutoBan]" + ChatColor.RED + "Vers: " + "2.1.0r" + ChatColor.GREEN + "[ONLINE]");
			}
			else if (args[0].equalsIgnoreCase("reload")){
				// Reload is a full disable followed by an enable through the plugin manager, so
				// the plugin's shutdown and startup paths both run.
				plugin.bukkit.getPluginManager().disablePlugin(plugin);
				plugin.bukkit.getPluginManager().enablePlugin(plugin);
			}
			else if (args[0].equalsIgnoreCase("list")){
				// Exactly two arguments are needed. An unrecognised list name falls through every
				// branch and sends no reply.
				if (args.length != 2){
					
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Please specify which list to view. EX: /stab list offenders");
				}else if (args.length == 2){
					if (args[1].equalsIgnoreCase("offenders")){
						showList();
					}
					else if (args[1].equalsIgnoreCase("exempt")){
						exemptPlayers();
					}
					else if (args[1].equalsIgnoreCase("muted")){
						showMuted();
					}
				}
			}
			else if (args[0].equalsIgnoreCase("ro")){
				if (args.length == 2){
					// Names of two characters or fewer are refused: "ab" is rejected, while "abc"
					// goes on to the removal.
					if (args[1].length() <= 2){
						
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Player name MUST be longer than 2 characters.");	
					}else{
						removeOffence(args[1], plugin.offenceFile);
						tools.refreshAll();
					}
				}else{
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED+  "You MUST specify a player name.");
				}	
			}
			else if (args[0].equalsIgnoreCase("removeall")){
				// The second argument must be the word confirm, in any letter case, before the
				// offender file is emptied.
				if (args.length == 2 && args[1].equalsIgnoreCase("confirm")){
					removeAllOffenders(plugin.offenceFile);
					tools.refreshAll();
				}else{
					player.sendMessage(ChatColor.AQUA +"[STAB] "+ChatColor.RED+"If you want to remove all the offenders, you must type 'confirm' after this command!");
				}
			}
			else if (args[0].equalsIgnoreCase("unban")){
				if (args.length == 2){
					if (args[1].length() <= 2){
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Player name MUST be longer than 2 characters.");
					}else{
						unbanSpammer(args[1], plugin);
						tools.refreshAll();
					}
				}else{
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "You MUST specify a player name.");
				}
			}
			else if (args[0].equalsIgnoreCase("refresh")){
				boolean success = false;
				// With no player name, nothing is sent back. The name is trimmed before the
				// lookup, and the boolean from reloadPlayer alone picks the reply.
				if (args.length > 1){
					if (args[1] != null){
						success = plugin.playerListener.tools.reloadPlayer(plugin.bukkit.getPlayer(args[1].trim()));
						if (success){
							player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.GREEN + "Player was reloaded sucessfully!");
						}
						else{
							player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "That player could not be found!");
						}
					}
				}					
			}
			else if (args[0].equalsIgnoreCase("refreshall")){
				plugin.playerListener.tools.refreshAll();
				player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.GREEN + "All players have been reloaded!");
			}
			else if (args[0].equalsIgnoreCase("mute")){
				if (args.length == 2){
					// mutePlayer's codes map to replies: 1 muted, 0 not found, -1 refused. Any
					// other value sends nothing.
					switch (tools.mutePlayer(args[1])) {
						case 1:
							player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.GREEN+"Player ["+args[1]+"] was successfully muted!");
							break;
						case 0:
							player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+"That player was not found!");
							break;
						case -1:
							player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+"That player cannot be muted!");
							break;
					}
				}else{
					player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+"Playername missing!");
				}
			}
			else if (args[0].equalsIgnoreCase("unmute")){
				if (args.length == 2){
					// unmutePlayer returns 1 for an online player, 2 for an offline one and 0 when
					// not found. Other values send no reply.
					switch (tools.unmutePlayer(args[1])) {
					case 1:
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.GREEN + "Player was successfully unmuted!");
						break;
					case 2:
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.LIGHT_PURPLE + "Offline player was successfully unmuted!");
						break;
					case 0:
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Player ["+args[1]+"] was not found!");
						break;
					}
				}else{
					player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+"Playername missing!");
				}
			}
			else if (args[0].equalsIgnoreCase("help")){
				displayAvailableCmds();
			}
		}
	}
	
	
	/**
	 * Loads the whole offence file as trimmed lines and drops the first line that contains the
	 * given name as a substring. The rest is written back with CRLF line endings. Because matching
	 * is by substring, asking for "bob" removes a line "bobby" if that line comes first. The
	 * matched line text is also removed from the listener's bannedPlayers. If the file is missing,
	 * the exception is swallowed and no message is sent.
	 */
	public void removeOffence(String name, File offenceFile){
		Vector<String> names = new Vector<String>();
		try {
			Scanner scanner = new Scanner(offenceFile);
			while (scanner.hasNextLine()){
				names.add(scanner.nextLine().trim());
			}
			scanner.close();
			for (int i = 0; i < names.size(); i++){
				String temp = names.get(i);
				if (temp.contains(name.trim())){
					// Breaking straight after the remove means the index shift never matters, and
					// at most one line goes per call.
					names.remove(i);
					plugin.log.info("[STAB] Removing user ["+temp.trim()+"] from the Offencelist!");
					plugin.playerListener.bannedPlayers.remove(temp);
					player.sendMessage(ChatColor.GREEN+temp.trim()+" was removed from the Offencelist!");
					break;
				}
			}
			String tempName = "";
			for (int q = 0; q < names.size(); q++){
				tempName += names.get(q)+"\r\n";
			}
			// Opening the Formatter on the file truncates it, so the rebuilt text replaces the old
			// contents.
			Formatter formatter = new Formatter(offenceFile);
			formatter.format(tempName);
			formatter.flush();
			formatter.close();
		} catch (FileNotFoundException e) {}
	}
	
	/**
	 * Help text only. It has to be kept in step with the branches of parseCommand by hand.
	 */
	public void displayAvailableCmds(){

		player.sendMessage(ChatColor.DARK_AQUA+"===================Available Commands==================");
		player.sendMessage(ChatColor.GREEN+"/stab list <offenders/exempt/muted>"+ChatColor.LIGHT_PURPLE+" Lists players");
		player.sendMessage(ChatColor.GREEN+"/stab version"+ChatColor.LIGHT_PURPLE+" Shows current running version of STAB");
		player.sendMessage(ChatColor.GREEN+"/stab ro <player>"+ChatColor.LIGHT_PURPLE+" Removes offence from player");
		player.sendMessage(ChatColor.GREEN+"/stab unban <player>"+ChatColor.LIGHT_PURPLE+" Unbans specified player");
		player.sendMessage(ChatColor.GREEN+"/stab removeall confirm"+ChatColor.LIGHT_PURPLE+" Removes all offenders");
		player.sendMessage(ChatColor.GREEN+"/stab refresh <player>"+ChatColor.LIGHT_PURPLE+" Refreshes ChatThread for player");
		player.sendMessage(ChatColor.GREEN+"/stab refreshall"+ChatColor.LIGHT_PURPLE+" Refreshes all ChatThreads");
		player.sendMessage(ChatColor.GREEN+"/stab mute <playername>"+ChatColor.LIGHT_PURPLE+" Mutes a player");
		player.sendMessage(ChatColor.GREEN+"/stab unmute <playername>"+ChatColor.LIGHT_PURPLE+" Unmutes a player");
		player.sendMessage(ChatColor.GREEN+"/stab version"+ChatColor.LIGHT_PURPLE+" Returns the version #");
		player.sendMessage(ChatColor.GREEN+"/stab help"+ChatColor.LIGHT_PURPLE+" Shows this menu");
		player.sendMessage(ChatColor.DARK_AQUA+"====== (Expand ChatLog to View Full List of Commands) ======");
	}
	
	/**
	 * Clears the ban only when isBanned reports true. A null lookup and a player who is not banned
	 * each get their own error message.
	 */
	public void unbanSpammer(String name, Plugin instance){
		OfflinePlayer bannedPlayer = instance.getServer().getOfflinePlayer(name);
		
		if (bannedPlayer == null){
			player.sendMessage(ChatColor.RED+"Player ["+name+"] does not exist!");
		}		
		else if (bannedPlayer.isBanned()){
			bannedPlayer.setBanned(false);
			player.sendMessage(ChatColor.GREEN+"["+bannedPlayer.getName()+"] was unbanned successfully!");
		}else{
			player.sendMessage(ChatColor.RED+"["+bannedPlayer.getName()+"] is NOT banned or DOES NOT exist!");
		}		
	}
	
	/**
	 * Exemption means holding the stab.exempt permission. Only online players are checked, so an
	 * exempt player who is offline is not listed.
	 */
	public void exemptPlayers(){
		Player[] onlinePlayers = plugin.bukkit.getOnlinePlayers();
		player.sendMessage(ChatColor.DARK_AQUA + "========Exempt Players========");
		for (int i = 0; i < onlinePlayers.length; i++){
			if (onlinePlayers[i].hasPermission("stab.exempt")){
				player.sendMessage(ChatColor.GREEN + onlinePlayers[i].getName());
			}
		}
		player.sendMessage(ChatColor.DARK_AQUA + "=============================");
	}
	
	/**
	 * Each trimmed line of the offence file is a name. The exact online player is asked first,
	 * then the offline record, and the name is shown red if banned, green if not. isBanned is
	 * assigned on every pass, so no earlier value carries over. If the file is missing, only the
	 * two headers are sent.
	 */
	public void showList(){
		
		Player tempPlayer;
		OfflinePlayer oPlayer;
		boolean isBanned = false;
		player.sendMessage(ChatColor.DARK_AQUA + "=====Current List of Offenders=====");
		player.sendMessage(ChatColor.DARK_AQUA + "=== "+ChatColor.GREEN+"GREEN=WARNING "+ChatColor.RED+" RED=BANNED ===");
		
		try {
			Scanner scanner = new Scanner(plugin.offenceFile);
			while (scanner.hasNextLine()){
				String name = scanner.nextLine().trim();
				tempPlayer = plugin.bukkit.getPlayerExact(name);	
				if (tempPlayer == null){
					oPlayer = plugin.bukkit.getOfflinePlayer(name);
					isBanned = oPlayer.isBanned();
				}
				else{
					isBanned = tempPlayer.isBanned();
				}
				
				if (isBanned){
					player.sendMessage(ChatColor.RED + name);
				}else{
					player.sendMessage(ChatColor.GREEN + name);
				}
			}
			scanner.close();

			player.sendMessage(ChatColor.DARK_AQUA + "===============================");
		} catch (FileNotFoundException e) {}
	}
	
	public void showMuted(){
		Player tempPlayer;
		boolean isOffline = false;
		player.sendMessage(ChatColor.DARK_AQUA + "=====Current List of Muted Players=====");
		player.sendMessage(ChatColor.DARK_AQUA + "===== "+ChatColor.GREEN+"GREEN=ONLINE  "+ChatColor.RED+" RED=OFFLINE=====");
		
		try {
			Scanner scanner = new Scanner(plugin.mutelist);
			while (scanner.hasNextLine()){
				String name = scanner.nextLine().trim();
				// A null result from the lookup is what marks the name as offline.
				tempPlayer = plugin.bukkit.getPlayer(name);				
				if (tempPlayer == null){
					isOffline = true;
				}
				if (isOffline){
					player.sendMessage(ChatColor.RED + name);
				}else{
					player.sendMessage(ChatColor.GREEN + name);
				}
				// The reset keeps one offline name from turning every later name red.
				isOffline = false;
			}
			scanner.close();

			player.sendMessage(ChatColor.DARK_AQUA + "==================================");
		} catch (FileNotFoundException e) {}
	}
	
	/**
	 * Opening the Formatter truncates the file and the empty format adds nothing. The confirmation
	 * is sent only when the file could be opened.
	 */
	public void removeAllOffenders(File offenceFile){
		try {
			Formatter format = new Formatter(offenceFile);
			format.format("");
			format.flush();
			format.close();
			player.sendMessage(ChatColor.RED + "All players have been removed from the Offencelist!");
		} catch (FileNotFoundException e) {}
	}
}
