/*
 * A Bukkit plugin entry point that, when enabled, creates its folder, two backup folders and three
 * log files, registers stabPlayerListener for chat, join and quit events, builds the
 * configuration, checks a remote version text and hooks players already online. It then loads the
 * existing IP and chat logs into the listener's ipString and chatString. While each file is read,
 * a second thread running run() counts elapsed milliseconds into time, and a log that takes more
 * than two seconds is copied to a dated backup and emptied. The same run() serves the update
 * thread, which shows a desktop dialog. onCommand handles the /stab admin subcommands and counts
 * chat-like commands from other senders as chat ticks.
 */
package me.blackburn.STAB;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.config.Configuration;

public class Main extends JavaPlugin implements Runnable{
	/**
	 * Compared with the first line of the remote version text in checkForUpdates, and shown by
	 * /stab version and the enable broadcast.
	 */
	final String VERNUM = "1.2.5";
	/**
	 * This is a relative path, so it resolves against the server's working directory;
	 * stabPlayerListener builds the same path on its own.
	 */
	static String mainDirectory = "plugins/StopTalkingAutoBan";
	static Properties prop = new Properties();
	Logger log = Logger.getLogger("Minecraft");

	
    /**
     * Built with this plugin, so the listener's static plugin reference is set before onEnable
     * registers it.
     */
    private final stabPlayerListener playerListener = new stabPlayerListener(this);
    
    /**
     * Created once with this object as its Runnable; run() recognizes it by identity and calls
     * showUpdateDialog. Only checkForUpdates starts it, and a Thread can be started only once.
     */
    Thread update = new Thread(this, "Updater");
    /**
     * Each log-loading method replaces this with a fresh thread before starting it, because a
     * stopped thread cannot be restarted.
     */
    Thread fileDelayTest = new Thread(this, "File Delay Test");
    
    /**
     * The timer thread writes this and the loading method reads it after stopping that thread;
     * units are roughly milliseconds, so time/1000 is seconds.
     */
    float time = 0;
    public Configuration config;
    
    File logFile;
    File chatFile;
    File offenceFile;
    
    Scanner logScan;
    Formatter logFormat;
    
    /**
     * Set by checkForUpdates and read by showUpdateDialog on the update thread.
     */
    String updVers = "";

	 	public void onEnable() {
	 		
	 		// The folders are made before the files below, because createNewFile needs the parent
	 		// directory to exist.
	 		if (!(new File(mainDirectory)).exists()) (new File(mainDirectory)).mkdir(); 
	 		if (!(new File(mainDirectory + File.separator + "IPLogBackups")).exists()){
	 			(new File(mainDirectory + File.separator + "IPLogBackups")).mkdir();
	 		}
	 		if (!(new File(mainDirectory + File.separator + "chatBackups")).exists()){
	 			(new File(mainDirectory + File.separator + "chatBackups")).mkdir();
	 		}
	 		logFile = new File(mainDirectory + File.separator + "STABIPlog.txt");
	 		chatFile = new File(mainDirectory + File.separator + "STABChatLog.txt");
	 		offenceFile = new File(mainDirectory + File.separator + "offencelist.txt");
			// An IOException here is ignored; the loaders then catch FileNotFoundException and
			// read nothing from that file.
			try {
				if (!(logFile.exists()))logFile.createNewFile();
				if (!(chatFile.exists()))chatFile.createNewFile();
				if (!(offenceFile.exists()))offenceFile.createNewFile();
			} catch (IOException e) {
			}
      // Register our events
		 	PluginManager pm = getServer().getPluginManager();
		 	// Chat runs at normal priority, and join and quit at low priority; all three go to the
		 	// same listener instance.
		 	pm.registerEvent(Event.Type.PLAYER_CHAT, playerListener, Event.Priority.Normal, this);
		 	pm.registerEvent(Event.Type.PLAYER_JOIN, playerListener, Event.Priority.Low, this);
		 	pm.registerEvent(Event.Type.PLAYER_QUIT, playerListener, Event.Priority.Low, this);
      
      // Create the config.yml file.
		 	config = this.getConfiguration();
		 	
		 	// ConfigFile receives the configuration, and the result of generateConfig is kept in
		 	// config, which showUpdateDialog later reads and saves.
		 	ConfigFile yml = new ConfigFile(config);
		 	config = yml.generateConfig();
		 	
		 	log.info("**********************************************************");
		 	log.info("**    [STAB] Ver: ["+VERNUM+"] was enabled successfully!     **");
		 	log.info("** ========== teamsite.example | buildsite.example ==========  **");
		 	log.info("** =======  Created by: Alpha & Beta  ======  **");

		 	// If the network fails, both catches are empty, so the banner shows neither the
		 	// new-version line nor the up-to-date line.
		 	checkForUpdates();
			 log.info("**********************************************************");
			 //HOOK INTO ALREADY ONLINE PLAYERS
	  		 hookCurrentOnlinePlayers();
	  		 log.info("[STAB] Fetching old IP logs...");
	  		 // Both loaders block the enabling thread until their file has been read through. Each
	  		 // appends the lines to the listener with CRLF endings.
	  		 getPreviousIPLog();
	  		 getPreviousChatLog();
	  		 this.getServer().broadcastMessage(ChatColor.AQUA + "[STAB]" + ChatColor.RED + "Vers: " + VERNUM + ChatColor.GREEN + "  [ONLINE]");
	 	} 
	 	
		public void getPreviousChatLog(){
			// Reset before the timer starts, so the count covers only this file.
			time = 0;
			fileDelayTest = new Thread(this, "File Delay Test");
			fileDelayTest.start(); // counts milliseconds while the file is parsed
			try {
					Scanner scanner = new Scanner(chatFile);
					int i = 0;
					while (scanner.hasNextLine()){
						// Each += copies the whole accumulated string, so parse time grows with
						// the log's size, which is what the two-second check measures.
						playerListener.chatString += scanner.nextLine() + "\r\n";
						i++;
						// Logs progress every 1000 lines; a 3500-line file logs 1000, 2000 and
						// 3000.
						if (i % 1000 == 0) log.info("Parsing line: " + i);
					}
					scanner.close();
				} catch (FileNotFoundException e) {
				}
			// Ends the timer thread's loop; time then holds the counted milliseconds.
			fileDelayTest.stop();
			log.info("[STAB] Took " + time/1000 + "s to parse.");
			// This is float division: 2500 counts gives 2.5 and triggers a backup, while exactly
			// 2000 gives 2.0 and does not.
			if (time/1000 > 2){
			DateFormat dateFormat = new SimpleDateFormat("MMddyy");
			Date date = new Date();
			// The name uses a two-digit month, day and year, so a second backup on the same day
			// reuses the name and FileOutputStream replaces the earlier copy.
			File newF = new File(mainDirectory + File.separator + "chatBackups" + File.separator + dateFormat.format(date) + "-chatLogBackup.txt");
			log.info("[STAB] We've noticed that your ChatLog file has become exceptionally large....");
			log.info("[STAB] Backing up and creating a new one!");
			InputStream inStream = null;
		  OutputStream outStream = null;
		    	
		  	try{
		    	inStream = new FileInputStream(chatFile);
		    	outStream = new FileOutputStream(newF);

		    	byte[] buffer = new byte[1024];

		    	int length;
		    	//copy the file content in bytes 
		    	while ((length = inStream.read(buffer)) > 0){

		    	  	outStream.write(buffer, 0, length);

		    	}

		    	// The streams are closed before the delete. An IOException during the copy skips
		    	// the delete and leaves the original file in place.
		    	inStream.close();
		    	outStream.close();

		    	//delete the original file
		    	chatFile.delete();
		    	// Recreates the file holding only a carriage return; chatString still holds the
		    	// loaded lines.
		    	Formatter clear = new Formatter(chatFile);
		    	clear.format("\r");
		    	clear.flush();
		    	clear.close();
		    }catch(IOException e){
		    	e.printStackTrace();
		    }
		    // Logged even when the copy failed, because it sits outside the try.
		    log.info("[STAB] Old chatlog can be found at: " + newF.getAbsolutePath());
			}
		}
	 	
		/**
		 * Follows the same steps as getPreviousChatLog for the IP log, filling ipString, which
		 * onPlayerJoin searches; its backups go to IPLogBackups.
		 */
		public void getPreviousIPLog(){
			time = 0;
			fileDelayTest = new Thread(this, "File Delay Test");
			fileDelayTest.start(); // counts milliseconds while the file is parsed
			try {
					Scanner scanner = new Scanner(logFile);
					int i = 0;
					while (scanner.hasNextLine()){
						playerListener.ipString += scanner.nextLine() +"\r\n";
						i++;
						if (i % 1000 == 0) log.info("Parsing line: " + i);
					}
					scanner.close();
				} catch (FileNotFoundException e) {
				}
			fileDelayTest.stop();
			log.info("[STAB] Took " + time/1000 + "s to parse.");
			if (time/1000 > 2){
			DateFormat dateFormat = new SimpleDateFormat("MMddyy");
			Date date = new Date();
			File newF = new File(mainDirectory + File.separator + "IPLogBackups" + File.separator + dateFormat.format(date) + "-IPLogBackup.txt");
			log.info("[STAB] We've noticed that your IPLog file has become exceptionally large....");
			log.info("[STAB] Backing up and creating a new one!");
			InputStream inStream = null;
		  OutputStream outStream = null;
		    	
		  	try{
		    	inStream = new FileInputStream(logFile);
		    	outStream = new FileOutputStream(newF);

		    	byte[] buffer = new byte[1024];

		    	int length;
		    	//copy the file content in bytes 
		    	while ((length = inStream.read(buffer)) > 0){

		    	  	outStream.write(buffer, 0, length);

		    	}

		    	inStream.close();
		    	outStream.close();

		    	//delete the original file
		    	logFile.delete();
		    	// The recreated file holds only a carriage return, but ipString keeps every loaded
		    	// entry, and the next new address rewrites that whole string back into this file.
		    	Formatter clear = new Formatter(logFile);
		    	clear.format("\r");
		    	clear.flush();
		    	clear.close();
		    }catch(IOException e){
		    	e.printStackTrace();
		    }
		    log.info("[STAB] Old IPlog can be found at: " + newF.getAbsolutePath());
			}
		}
	  	public void onDisable() {
	  		// Stops every Builder thread and empties the listener's list.
	  		playerListener.killAll();
	  		log.info("[STAB] was disabled successfully!");
	  	}
	  	
	  	 public void checkForUpdates(){
	  	    	try {
	  	    		URL url = new URL("http://www.teamsite.example/STAB/version.txt");
	  	    		BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	  	        updVers = in.readLine().trim();
	  	        // Only the trimmed first line is read. It counts as current when it equals VERNUM
	  	        // ignoring case or contains it, so a remote 1.2.5b still counts as current.
	  	        if ((!updVers.equalsIgnoreCase(VERNUM))&&(!updVers.contains(VERNUM))) {
	  	        	 log.info(">>>>>>>>>> A NEW VERSION OF STAB IS AVAILABLE! <<<<<<<<<<<");
	  	        	 // The dialog runs on the update thread, so onEnable continues without waiting
	  	        	 // for an answer.
	  	        	 update.start();
	  	        } else {
	  	        	log.info("** =============  [STAB] is up to date!  =============  **");
	  	        }
	  	        in.close();
	  	      } catch (MalformedURLException e) {
	  	        //Version wasn't fetched properly, no internet connection or offline.
	  	      } catch (IOException e) {
	  	        //Version wasn't fetched properly, no internet connection or offline.
	  	      }
	  	    }
	  	 
	  	public void showUpdateDialog(){
	  		// Defaults to true when the key is missing; once it is set to false, no dialog appears
	  		// again.
	  		if (config.getBoolean("updateDialog", true)){
		  	int selection = JOptionPane.showConfirmDialog(null, "New [STAB] Version "+updVers+"! \n YES to open browser.    NO to never see this dialog again", "Update!", JOptionPane.YES_NO_OPTION);
			if (selection == JOptionPane.YES_OPTION) {
			  try
			  {
			    String webpage = "http://teamsite.example/STAB/versions";
			    Desktop desktop = Desktop.getDesktop();
			    URI uri = URI.create(webpage);
			    desktop.browse(uri);
			  } catch (IOException e) {
			  }
			} else {
				// Any answer other than YES, including closing the window, reloads the file, turns
				// the dialog off and saves.
				config.load();
				config.setProperty("updateDialog", false);
				config.save();
			}
	  		}
	  	}
	  	   

		 /**
		  * A sender enters the admin branch when it is an op holding stab.Admin, or when the
		  * command is not msg, yell, me, tell, ch, g or global. Otherwise the chat-like command
		  * only counts a chat tick.
		  */
		 public boolean onCommand(CommandSender sender,  Command cmd, String commandLabel, String[] args) {
///OP COMMAND
		 if ( (sender.isOp())&&(sender.hasPermission("stab.Admin")) || ((!cmd.getName().equalsIgnoreCase("msg"))&&(!cmd.getName().equalsIgnoreCase("yell"))&&
				 (!cmd.getName().equalsIgnoreCase("me"))&&(!cmd.getName().equalsIgnoreCase("tell"))&&(!cmd.getName().equalsIgnoreCase("ch"))&&
				 (!cmd.getName().equalsIgnoreCase("g"))&&(!cmd.getName().equalsIgnoreCase("global")))) {
			 
			 // Refuses only senders that are neither ops nor holders of stab.Admin; an op without
			 // the permission passes.
			 if ((sender.isOp() == false) && (!sender.hasPermission("stab.Admin"))){
				 sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
				 return true;
			 }

		 
		 if (cmd.getName().equalsIgnoreCase("stab")){
			// A bare /stab, an unknown subcommand, or any command other than stab reaches the
			// final return true without a message.
			if (args.length == 0){} else {
				Commands command = new Commands(sender);
				
				 if (args[0].equalsIgnoreCase("version")){
					 sender.sendMessage(ChatColor.AQUA + "[StopTalkingAutoBan]" + ChatColor.RED + "Vers: " + VERNUM + ChatColor.GREEN + "[ONLINE]");
					 return true;
         } else if (args[0].equalsIgnoreCase("list")){
         		// Needs exactly two arguments; a second argument other than offenders or exempt
         		// returns without output.
         		if (args.length != 2){
         			sender.sendMessage(ChatColor.RED + "Please specify which list to view. EX: /stab list offenders");
         			return true;
         		} else if (args.length == 2){
         			if (args[1].equalsIgnoreCase("offenders")) command.showList(offenceFile, this);
         			else if (args[1].equalsIgnoreCase("exempt")) command.exemptPlayers(this);
         			return true;
         		}
         } else if (args[0].equalsIgnoreCase("ro")){
         	if (args.length == 2){
         		// Names of two characters or fewer are rejected, so ab fails and abc passes.
         		if (args[1].length() <= 2) {
         			sender.sendMessage(ChatColor.RED + "Player name MUST be longer than 2 characters.");
         			return true;
         		}
         	// Rebuilds the same path as onEnable. After the removal, refreshAll reloads every
         	// Builder so the change takes effect.
         	offenceFile = new File(mainDirectory + File.separator + "offencelist.txt");
         	 command.removeOffence(args[1], offenceFile);
         	 playerListener.refreshAll();
         } else {
         		sender.sendMessage(ChatColor.RED + "You MUST specify a player name.");
         }
         return true;
         } else if (args[0].equalsIgnoreCase("removeall")) {
        		// The word confirm, in any case, must be the only extra argument.
        		if (args.length == 2 && args[1].equalsIgnoreCase("confirm")){
        			 command.removeAllOffenders(offenceFile);
        			 playerListener.refreshAll();
        		} else {
        		sender.sendMessage(ChatColor.RED + "If you want to remove all the offenders, you must type \'confirm\' after this command!");
        		}
        	return true;
         } else if (args[0].equalsIgnoreCase("unban")){
        	 if (args.length == 2){
        		 if (args[1].length() <= 2) {
        			 sender.sendMessage(ChatColor.RED + "Player name MUST be longer than 2 characters.");
        			 return true;
        		 }
        	 // Uses the same length check as ro, and every Builder is reloaded afterwards.
        	 command.unbanSpammer(args[1], this);
        	 playerListener.refreshAll();
         } else {
        	 sender.sendMessage(ChatColor.RED + "You MUST specify a player name.");
         }
         return true;
        } else if (args[0].equalsIgnoreCase("help")){
        	 command.displayAvailableCmds();
         	return true;
        }
			}
     }
  } else {
  	// Counts a tick on the sender's Builder and warns once the count exceeds 1, appending the
  	// count. A sender without a Builder gets 0 and no warning.
  	int ticks = playerListener.checkChatTicks((Player)sender);
  	if (ticks > 1){
  		sender.sendMessage(ChatColor.RED + "Do NOT spam commands! You WILL be banned!"+ticks);
  	}
  	}
	 return true;
	 }
	
	public void hookCurrentOnlinePlayers(){
		 // Fifty asterisks; each name line is padded back to this width.
		 String substr = "**************************************************";
	     if (this.getServer().getOnlinePlayers().length == 0){
	     		return;
	     } else{
	     	log.info(" ");
	    	log.info(substr);
	    	log.info("**[STAB] Players are already connected! Hooking!**");
	    	for (int i = 0; i < this.getServer().getOnlinePlayers().length; i++){
	     	String name = "  " + this.getServer().getOnlinePlayers()[i].getName() + "  ";
	     	// Fifteen stars, then the name with two spaces on each side, then stars to fill 50.
	     	// For Steve the middle is 9 characters and 26 stars follow. The padded name must stay
	     	// within 35 characters so the end index is not negative.
	     	name = substr.substring(0, 15) + name + substr.substring(0, 50-(name.length()+15));
	     	log.info(name);
	    	playerListener.initBuilder(this.getServer().getOnlinePlayers()[i]);
	     	}
	    	log.info(substr);
	     	log.info(" ");
	     }
	}

	@Override
	public void run() {
		// Only the updater thread takes the dialog branch. A timer thread adds 1 to time per 1 ms
		// sleep until fileDelayTest ends, so time is roughly milliseconds and never exceeds the
		// real elapsed time.
		if (Thread.currentThread() != update){ // not the updater thread: time the file parsing
			// On the timer thread, fileDelayTest is the current thread, so this loop runs until
			// the loading method stops it from outside.
			if (fileDelayTest.isAlive()){
	 		while (fileDelayTest.isAlive()){
	 			try {
					Thread.sleep(1);
					time += 1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}}
	 		return;
	 		}
	 	} else {
			showUpdateDialog();
		}
   }
}
