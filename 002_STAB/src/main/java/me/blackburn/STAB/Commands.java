/*
 * Carries out the /stab subcommands for one sender. STAB builds a new instance for each command
 * and calls parseCommand, which branches on the first argument. The offence list is a text file
 * with one name per line: ro rewrites it without one entry, removeall empties it, and list
 * offenders reads it and colours each name by ban status. Unban and the exempt list ask the server
 * instead of reading the file.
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
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.UnknownDependencyException;

public class Commands {
	
	private CommandSender player;
	private STAB plugin;
	Hashtable<String,String> warnCmds = new Hashtable<String, String>();

	
	public Commands(STAB instance, CommandSender player){
		this.plugin = instance;
		this.player = player;
	}
	
	public void loadWarnableCommands() {
	}

	public void parseCommand(Command cmd, String[] args){
		
		// Because && binds tighter than ||, an empty args array gets this hint whatever the
		// command name is.
		if (cmd.getName().equalsIgnoreCase("stab") && args == null  || args.length == 0){
			player.sendMessage(ChatColor.AQUA + "[STAB]" + ChatColor.RED + " Type /stab help for available commands");
		}
		else if (cmd.getName().equalsIgnoreCase("stab") && args.length != 0){
			if (args[0].equalsIgnoreCase("version")){
				player.sendMessage(ChatColor.AQUA + "[STAB-Reloaded]" + ChatColor.RED + "Vers: " + plugin.VERNUM + ChatColor.GREEN + "[ONLINE]");
			}
			else if (args[0].equalsIgnoreCase("reload")){
				// Reload disables the plugin, waits one second on the calling thread, then loads
				// the jar from a fixed path and enables it; the success message is sent only if
				// loading throws nothing.
				plugin.getServer().getPluginManager().disablePlugin(plugin);
				try{
					player.sendMessage(ChatColor.AQUA + "Waiting a moment for memory to clear before reloading plugin...");
					Thread.sleep(1000);
					plugin.getServer().getPluginManager().enablePlugin(plugin.getPluginLoader().loadPlugin(new File("plugins/STABReloaded.jar")));
					player.sendMessage(ChatColor.GREEN + "STAB was reloaded successfully!");
				} catch (UnknownDependencyException e){ plugin.log.warning("[STAB] Could not re-enable STAB-Reloaded! Missing dependency: " + e.getMessage());
				} catch (InvalidPluginException e){ plugin.log.warning("[STAB] Could not re-enable STAB-Reloaded! Was the plugin JAR file renamed?");
				} catch (InterruptedException e){}

			}
			else if (args[0].equalsIgnoreCase("list")){
				if (args.length != 2) {
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Please specify which list to view. EX: /stab list offenders");
				}
				else if (args.length == 2) {
					// Any second word other than offenders or exempt produces no output.
					if (args[1].equalsIgnoreCase("offenders")){
						showList();
					} else if (args[1].equalsIgnoreCase("exempt")){
						exemptPlayers();
					}
				}
			}
			else if (args[0].equalsIgnoreCase("ro")){
				if (args.length == 2){
					// Names of two characters or fewer are rejected before the file is touched,
					// for example "ro ab".
					if (args[1].length() <= 2)
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Player name MUST be longer than 2 characters.");
					else
						removeOffence(args[1],plugin.offenceFile);
				} else {
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "You MUST specify a player name.");
				}
				
			}
			else if (args[0].equalsIgnoreCase("removeall")){
				if (args.length == 2 && args[1].equalsIgnoreCase("confirm")){
					removeAllOffenders(plugin.offenceFile);
				}else{
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "If you want to remove all the offenders, you must type 'confirm' after this command!");
				}
			} 
			else if (args[0].equalsIgnoreCase("unban")){
				if (args.length == 2){
					if (args[1].length() <= 2)
						player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "Player name MUST be longer than 2 characters.");
					else
						unbanSpammer(args[1], plugin);
				} else {
					player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + "You MUST specify a player name.");
				}
				
			} else if (args[0].equalsIgnoreCase("help")){
				displayAvailableCmds();
				}
			}
		}
	
	/**
	 * Reads every line trimmed into memory, drops the first line that contains the name, then
	 * writes the remaining lines back with CRLF endings. If nothing matches, the file is still
	 * rewritten with the same names. If the file is missing, nothing is sent to the sender.
	 */
	public void removeOffence(String name, File offenceFile){
		Vector<String> names = new Vector<String>();
		Scanner fScanner = null;
		String tempName = "";
		try{
			fScanner = new Scanner(offenceFile);
			while (fScanner.hasNextLine())
				names.add(fScanner.nextLine().trim());
			fScanner.close();
			
			for (int i = 0; i < names.size(); i++){
				String temp = names.get(i);
				// The match is by substring, so "Bob" also removes a line "Bobby" if that line
				// comes first.
				if (temp.contains(name.trim())){
					names.remove(i);
					plugin.log.info("[STAB] Removing user [" + temp.trim() + "] from the Offencelist!");
					player.sendMessage(ChatColor.GREEN + temp.trim() + " was removed from the Offencelist!");
					// Stopping after the first removal means the index shift caused by remove
					// never skips an entry, and at most one name is dropped.
					break;
				}
			}

			for (int q = 0; q < names.size(); q++){
				tempName += names.get(q) + "\r\n";
			}
			// A Formatter opened on a File truncates it, so the whole list is replaced by
			// tempName.
			Formatter formatter = new Formatter(offenceFile);
			formatter.format(tempName);
			formatter.flush();
			formatter.close();
		} catch (FileNotFoundException e){}
	}
	
	public void displayAvailableCmds(){
		player.sendMessage(ChatColor.DARK_AQUA + "===================Available Commands==================");
		player.sendMessage(ChatColor.GREEN + "/stab list <offenders/exempt/muted>" + ChatColor.LIGHT_PURPLE + " Lists players");
		player.sendMessage(ChatColor.GREEN + "/stab ro <player>" + ChatColor.LIGHT_PURPLE + " Removes offence from player");
		player.sendMessage(ChatColor.GREEN + "/stab unban <player>" + ChatColor.LIGHT_PURPLE + " Unbans specified player");
		player.sendMessage(ChatColor.GREEN + "/stab removeall confirm" + ChatColor.LIGHT_PURPLE + " Removes all offenders");
		player.sendMessage(ChatColor.GREEN + "/stab version" + ChatColor.LIGHT_PURPLE + " Returns the version #");
		player.sendMessage(ChatColor.GREEN + "/stab help" + ChatColor.LIGHT_PURPLE + " Shows this menu");
		player.sendMessage(ChatColor.DARK_AQUA + "====== (Expand ChatLog to View Full List of Commands) ======");
	}
	
	public void unbanSpammer(String name, Plugin instance) {
		OfflinePlayer bannedPlayer = instance.getServer().getOfflinePlayer(name);
		// If the lookup gives back a player object, the isBanned check below decides which message
		// the sender gets.
		if (bannedPlayer == null){
			player.sendMessage(ChatColor.RED + "Player ["+ name + "] does not exist!");
		} else if (bannedPlayer.isBanned()){
			bannedPlayer.setBanned(false);
			player.sendMessage(ChatColor.GREEN + "["+ bannedPlayer.getName() + "] was unbanned successfully!");
		} else {
			// One message covers both a player who exists but is not banned and a name the server
			// has never seen.
			player.sendMessage(ChatColor.RED + "["+ bannedPlayer.getName() + "] is NOT banned or DOES NOT exist!");
		}
	}
	
	/**
	 * Only players online right now are checked, and only for the stab.exempt permission.
	 */
	public void exemptPlayers(){
		Player[] onlinePlayers = plugin.getServer().getOnlinePlayers();
		player.sendMessage(ChatColor.DARK_AQUA + "========Exempt Players========");
		for (int i = 0; i < onlinePlayers.length; i++){
			if (onlinePlayers[i].hasPermission("stab.exempt")){
				player.sendMessage(ChatColor.GREEN + onlinePlayers[i].getName());
			}
		}
		player.sendMessage(ChatColor.DARK_AQUA + "=============================");
	}
	
	public void showList(){
		Scanner fScanner = null;
		Player tempPlayer;
		String name;
		boolean isBanned = false;
		player.sendMessage(ChatColor.DARK_AQUA + "=====Current List of Offenders=====");
		player.sendMessage(ChatColor.DARK_AQUA + "=== " + ChatColor.GREEN + "GREEN=WARNING " + ChatColor.RED + " RED=BANNED ===");
		try{
			fScanner = new Scanner(plugin.offenceFile);
			while (fScanner.hasNextLine()){
				name = fScanner.nextLine().trim();
				// An online player is used when one has exactly this name; otherwise the offline
				// record gives the ban status.
				tempPlayer = plugin.getServer().getPlayerExact(name);
				if (tempPlayer == null){
					OfflinePlayer oPlayer = plugin.getServer().getOfflinePlayer(name);
					isBanned = oPlayer.isBanned();
				}else{
				    isBanned = tempPlayer.isBanned();
				}
				// Red marks a banned name and green any other name, matching the legend sent
				// above.
				if (isBanned) player.sendMessage(ChatColor.RED + name);
				else player.sendMessage(ChatColor.GREEN + name);
			}
			// If the file is missing, the header is sent but this footer is not.
			fScanner.close();
			player.sendMessage(ChatColor.DARK_AQUA + "===============================");
		} catch (FileNotFoundException fe) {}
	}
	
	/**
	 * Opening a Formatter on the file truncates it to empty; the confirmation is sent only when
	 * the file could be opened.
	 */
	public void removeAllOffenders(File offenceFile) {
		Formatter format;
		try {
			format = new Formatter(offenceFile);
			format.format("");
			format.flush();
			format.close();
			player.sendMessage(ChatColor.RED + "All players have been removed from the Offencelist!");
		} catch (FileNotFoundException fe) {}
	}
}
