/*
 * Watches one player's chat rate on its own thread and punishes spam. The constructor, and
 * reloadPlayer later, load config.yml through ConfigFile and scan offencelist.txt to set
 * hasOffence. Other code calls addChatTick for each message, and run checks the count about once a
 * second. A player already listed is banned; anyone else over numOfMessages has their name
 * appended to the file and is kicked, both through tasks scheduled on the server's main thread.
 * startThread must come first, since run stops the thread held in t.
 */
package me.blackburn.STAB;

import com.mcbans.firestar.mcbans.pluginInterface.ban;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.config.Configuration;

public class Builder implements Runnable{
	
	Plugin plugin;
	Player player;
	Logger log = Logger.getLogger("Minecraft");
	Thread t;
	/**
	 * Messages counted in the current window; addChatTick raises it from chat events while run
	 * resets it on its own thread, so it is read across threads.
	 */
	public volatile int chatTicks = 0;
	public int kickNum = 0;
	String mainDirectory = "plugins/StopTalkingAutoBan";
	File bans,offenceFile,bantxt;
	Plugin mcbans; public static ban mcb;
	Server server = Bukkit.getServer();
	/**
	 * Only the constructor and reloadPlayer set this, so a name that run appends to the file leads
	 * to a ban only after one of them reads the file again.
	 */
	boolean hasOffence = false;
	Vector<String> offenceList;
	Scanner banScan;
	public Configuration config;

	public Builder(Main instance, Player p){
		this.plugin = instance;
		this.player = p;
		this.hasOffence = false;
		mcbans = plugin.getServer().getPluginManager().getPlugin("mcbans");
		config = new Configuration(new File(mainDirectory + File.separator + "config.yml"));
		config.load();
		
		offenceFile = new File(mainDirectory + File.separator + "offencelist.txt");
		offenceList = new Vector<String>();
		
		try {
        	config = new Configuration(new File(mainDirectory + File.separator + "config.yml"));
    		config.load();
    		ConfigFile cf = new ConfigFile(this.config);
    		
    		this.config = cf.generateConfig();
    		
        	Scanner scanner = new Scanner(offenceFile);
    		int i = 0;
        	
        	while(scanner.hasNextLine()){
        		this.offenceList.add(scanner.nextLine().trim());
        		// A line must hold the whole name. Reading stops at the first hit, so offenceList holds
        		// only the lines up to it.
        		if(offenceList.get(i).equals(player.getName())){
        			hasOffence = true;
        			break;
        		}
        		i++;
        	}
        	scanner.close();
        	
        } catch (FileNotFoundException e) {
			log.info("[STAB] Files were not found, therefore we will create them for you :)");
        	try {
				offenceFile.createNewFile();
        	} catch (IOException e1) {}
        }
	}
	
	/**
	 * Repeats the constructor's loading for the same player from a zero message count and an empty
	 * offenceList, so edits to the file or config take effect.
	 */
	public void reloadPlayer(){
		chatTicks = 0;
		this.hasOffence = false;
		config = new Configuration(new File(mainDirectory + File.separator + "config.yml"));
		config.load();
		
		offenceFile = new File(mainDirectory + File.separator + "offencelist.txt");
		offenceList.clear();
		
		try {
        	config = new Configuration(new File(mainDirectory + File.separator + "config.yml"));
    		config.load();
    		ConfigFile cf = new ConfigFile(this.config);
    		
    		this.config = cf.generateConfig();
    		
        	Scanner scanner = new Scanner(offenceFile);
    		int i = 0;
    		
        	while(scanner.hasNextLine()){
        		this.offenceList.add(scanner.nextLine().trim());
        		if(offenceList.get(i).equals(player.getName())){
        			hasOffence = true;
        			break;
        		}
        		i++;
        	}
        	scanner.close();
        	
        } catch (FileNotFoundException e) {
			log.info("[STAB] Files were not found, therefore we will create them for you :)");
        	try {
				offenceFile.createNewFile();
        	} catch (IOException e1) {}
        }
	}
	
	public void startThread(){
		t = new Thread(this,player.getName());
		t.start();
	}
	
	public void stopThread(){
		try{
    		if(t.isAlive())
    			t.stop();
    	}catch(Exception e){}
	}
	
	public Player getPlayer(){
		return player;
	}
	
	public synchronized void addChatTick(){
		this.chatTicks++;
	}
	
	@Override
	public void run() {
		int ticker = 0;
		log.info("[STAB] Starting ChatThread for player '" + player.getName() + "'");
		while(true){
			if(!player.isOnline()){
				log.info("[STAB] " + player.getName() + " has disconnected. Stopping their ChatThread!");
				try{t.stop(); return;}catch(Exception e){}
			}
			try {
				// every third pass the message counter is reset without waiting
				if(ticker == 3){
					ticker = 0;
					this.chatTicks = 0;
					continue;
				}else
					ticker++;
				
				// Listed players are held to a fixed limit of more than two messages while others
				// use numOfMessages; players with stab.exempt skip both branches.
				if(chatTicks > 2 && hasOffence && !player.hasPermission("stab.exempt")){
					// When hasOffence is true the list ends at this player's name, so the match is
					// its last entry.
					for(int z = 0; z < offenceList.size(); z++){
						log.info(offenceList.get(z));
						if(offenceList.get(z).equals(player.getName())){
							// the server is told on its main thread
							server.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable(){ public void run(){
							server.broadcastMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + player.getDisplayName() + "[" + player.getName() + "]" + " was BANNED for Spamming!");
							player.kickPlayer(config.getString("bannedText").toString());
							player.setBanned(true);
							log.info(player.getName() + " was BANNED from the Server for Spamming!");
							log.info("[STAB] Allowing permissions to do it's thing, before shutting down this user...");
							}});
							break;
						}
					}
				}else if (!player.hasPermission("stab.exempt") && chatTicks > config.getInt("numOfMessages", 2)){
					try {
						//appends the name to the offence list then closes the writer
			    		FileWriter fileWritter = new FileWriter(offenceFile.getAbsolutePath(),true);
			    	    BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
			    	    bufferWritter.write(player.getName()+"\r\n");
			    	    bufferWritter.close();
			    	} 
			    	catch (IOException e) {log.info("0.o");}
				    // The broadcast and kick run on the main thread; once the player is gone, the
				    // offline check at the top of the loop ends this thread.
				    server.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable(){ public void run(){
				    server.broadcastMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + player.getDisplayName() + "[" + player.getName() + "]" + " was KICKED for Spamming!");
    				player.kickPlayer(config.getString("kickedText").toString());
    				log.info(player.getDisplayName() + " was kicked for SPAMMING");
    				log.info("[STAB] Allowing permissions to do it's thing, before shutting down this user...");
				    }});
					
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}
