/*
 * Tracks each connected player with a Builder held in builders and reacts to chat, join and quit
 * events. A chat event adds a tick to the player's Builder and, when logChat is on, appends a line
 * to the chat log file. A join reads the server's banned-players.txt, kicks a listed player,
 * creates or restarts the Builder, and records a new address in ipString, rewriting the IP log
 * from it. Main preloads chatString and ipString and calls refreshAll and killAll.
 */
package me.blackburn.STAB;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.config.Configuration;

public class stabPlayerListener extends PlayerListener {
	Vector<String>chatterIP = new Vector<String>();
	Vector<Builder>builders = new Vector<Builder>();
	String mainDirectory = "plugins/StopTalkingAutoBan"; // Main Directory
	Logger log = Logger.getLogger("Minecraft");
	File logFile;
	File chatFile;
	File banlist;
	public  Configuration config;
	/**
	 * Set by onPlayerJoin and read by initBuilder, so a call from elsewhere sees the result of the
	 * most recent join.
	 */
	boolean isBanned = false;
	boolean exists = false;
	public String chatString = "";
	/**
	 * Holds every logged entry; onPlayerJoin searches it and writes all of it back to the IP log
	 * file.
	 */
	public String ipString = "";
	/**
	 * This is static, so every instance uses the plugin passed to the most recently built
	 * listener.
	 */
	public static Main plugin;
	
	  public stabPlayerListener(Main instance) {
		    plugin = instance;
		    logFile = new File(mainDirectory + File.separator + "STABIPlog.txt");
		 		chatFile = new File(mainDirectory + File.separator + "STABChatLog.txt");
		    banlist = new File("banned-players.txt");
		  }
	  
	  public int checkChatTicks(Player player){
		  Enumeration<Builder> enBuild = builders.elements();
		  Builder temp;
		 		while (enBuild.hasMoreElements()){
		 			temp = enBuild.nextElement();
		 			// Matches by object identity, not by name; a player without a Builder gets 0
		 			// and no tick.
		 			if (temp.getPlayer() == player){
		 				temp.addChatTick();
		 				return temp.chatTicks;
		 			}
		 		}
		 		return 0;
	  }
	  
	  public void onPlayerChat(PlayerChatEvent event) {
		  boolean failed = false;
			String oldChatString = "";
			Player user = event.getPlayer();
	  	
	  	// config.yml is reloaded on every chat event, so changes to logChat apply without a
	  	// restart.
	  	config = new Configuration(new File(mainDirectory + File.separator + "config.yml"));
	  	config.load(); //load the config file
	  	
			checkChatTicks(event.getPlayer());
	  
	  if (config.getBoolean("logChat", true)){

		  try{
	  		// Opened in append mode, so each message adds one line such as [Steve]-[Steve]-[42]
	  		// ==> hi. chatString is not updated here.
	  		FileWriter fileWritter = new FileWriter(chatFile.getAbsolutePath(),true);
	        BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
	        bufferWritter.write(
					"["+user.getName()+"]-" +
					"["+user.getDisplayName()+"]-" +
					"["+user.getEntityId()+"] ==> " +
					event.getMessage()
					+  "\r\n"
					);
	        bufferWritter.close();
	  	} catch (IOException e){
	  		log.info("0.o");
	  	}
		  
		  
	  }

	  }

	  public void onPlayerJoin(PlayerJoinEvent event) {
		  isBanned = false;
		  config = new Configuration(new File(mainDirectory + File.separator + "config.yml"));
		  config.load(); //load the config file
		  Player user = event.getPlayer();
		  try{	
			  Scanner banScan = new Scanner(banlist);
				while (banScan.hasNextLine()){
				  // A line must hold the whole name, so "Bob" is not kicked for a line "Bobby".
				  if (banScan.nextLine().trim().equals(user.getName())){
					  isBanned = true;
					  // The kick message comes from bannedText in config.yml.
					  event.getPlayer().kickPlayer(config.getString("bannedText").toString());
					  // The broadcast is skipped only when both named plugins are installed; with
					  // one or neither installed it is sent.
					  if ((plugin.getServer().getPluginManager().getPlugin("mChat") != null)&&(plugin.getServer().getPluginManager().getPlugin("HeroChat") != null)){
					  } else {
						  plugin.getServer().broadcastMessage(ChatColor.AQUA + "[STAB] " + ChatColor.DARK_RED + user.getName() + " was kicked for spamming.");
						  }
					  }
					}
				banScan.close();
		  }catch (FileNotFoundException e1){
  			e1.printStackTrace();
  		}
			  // Runs for banned players too; initBuilder then restarts an existing Builder but
			  // creates no new one.
			  initBuilder(event.getPlayer());
				if (config.getBoolean("logIPs", true)){
					// The InetAddress prints as host/IP without a port, so appending a colon
					// matches a stored entry by IP whatever port it used.
					if (!(ipString.contains(user.getAddress().getAddress() + ":"))){
				try {
					// A Formatter on a File truncates it, so the file is rewritten with the whole
					// ipString each time a new address is added.
					Formatter logFormat = new Formatter(logFile);
					ipString = ipString +user.getDisplayName() + " , " + user.getAddress().toString()+"\r\n";
					logFormat.format("%s", ipString);
					logFormat.flush();
					logFormat.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
	  }}
			  	  
	  public void initBuilder(Player user){
		  exists = false;
		  for (int i = 0; i < builders.size(); i++){
		  	 // Finds an existing Builder by name, then restarts the one whose Player equals the
		  	 // joining one.
		  	 if (builders.get(i).getPlayer().getName().equals(user.getName())){
		  		 log.info("Found player!");
		  		 exists = true;
		  		 	Enumeration<Builder> en = builders.elements();
		  		 	Builder temp;
		  		 	while (en.hasMoreElements()){
		  				temp = en.nextElement();
		  		 		if (temp.player.equals(user)){
		  		 			temp.reloadPlayer();
		  		 			temp.startThread();
		  		 		}
		  		 	}
		  		 break;
		  		 }
		  	 }
		  // A new Builder is made only when no name matched and the last join found no ban.
		  if ((!isBanned)&&(!exists)){
		  Builder builder = new Builder(plugin, user);
	  	 builders.add(builder);
	  	 builder.startThread();
	  	 
		  }
	  }
	  
	  public void refreshAll(){
	  		log.info("[STAB] Refreshing threads for updated banlist.");
	  		Enumeration<Builder> en = builders.elements();
	  	 	Builder temp;
	  	 	while (en.hasMoreElements()){
	  			temp = en.nextElement();
	  	    temp.reloadPlayer();
	  	 	}
	  }
	  
	  public void killAll(){
	  		Enumeration<Builder> en = builders.elements();
	  	 	Builder temp;
	  	 	while (en.hasMoreElements()){
	  			temp = en.nextElement();
	  	    log.info("[STAB] Stopping chat thread for " + temp.player.getName() + "...");
	  	    // Each thread is stopped before its player is reloaded. The list is then emptied, so a
	  	    // later join creates a fresh Builder.
	  	    temp.stopThread();
		  		temp.reloadPlayer();
	  	 	}
	  	 	builders.clear();
	  }
	  
	  public void onPlayerQuit(PlayerQuitEvent event) {
	  	for (int i = 0; i < builders.size(); i++){
		  // After a removal, the next entry moves into index i while the loop advances, so that
		  // entry is not compared in this pass.
		  if (builders.get(i).getPlayer().equals(event.getPlayer())){
		  	log.info("[STAB]" + event.getPlayer().getName() + " removed.");
		  	builders.remove(i);
		  }
	  }
	}
  }
