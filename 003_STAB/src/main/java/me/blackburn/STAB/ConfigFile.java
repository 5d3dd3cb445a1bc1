/*
 * Keeps the plugin's settings in STAB.properties under plugins/StopTalkingAutoBan. The constructor
 * builds a table of defaults. create() loads the file into a second ConfigFile held in
 * configuration, adds any missing keys and stores the result. The typed getters and setters all
 * work on that second object, not on this one, so create() must run first; until then
 * configuration is null and the setters' output stream is unopened. checkFileExistence separately
 * creates the plugin's other data files.
 */
package me.blackburn.STAB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

public class ConfigFile extends Properties{
	
	
	private static final long serialVersionUID = 1L;
	/**
	 * The Properties set that is actually read and written. This object's own inherited table is
	 * not used by any method here.
	 */
	private ConfigFile configuration;
	private static String mainDirectory = "plugins/StopTalkingAutoBan";
	/**
	 * Opened in create() and left open, because setBoolean, setString and setInt store through it.
	 */
	private FileOutputStream out;
	private FileInputStream in;
	private File config = new File(mainDirectory + File.separator + "STAB.properties");
	private Hashtable<String,String> defaults = new Hashtable<String,String>();
	
	public ConfigFile(){
		defaults.put("backupServerLogs", "yes");
		defaults.put("noChatOnLogin", "yes");
		defaults.put("allowRCON", "yes");
		defaults.put("newPlayerBroadcastMsg", "<aqua>Welcome to the server<red>, <player>!");
		defaults.put("shutdownMsg", "The server is shutting down. Please try again in a few minutes!");
		defaults.put("kickedText", "You have been KICKED for SPAMMING!");
		defaults.put("unmuteMsg", "You have been UNMUTED! Chatting has been enabled!");
		defaults.put("capsMsg", "Your last message contained too many capital letters!");
		defaults.put("loginMuteMsg", "Chat has been disabled at login! Please wait a few seconds and try again!");
		defaults.put("kickPlayersOnShutdown", "yes");
		defaults.put("listServerOnSTABWebsite", "yes");
		defaults.put("bannedText", "You have been BANNED for SPAMMING!");
		defaults.put("kickForAllCaps", "yes");
		defaults.put("msgLengthForCapsDetection", "5");
		defaults.put("numOfMessages", "6");
		defaults.put("numOfCommands", "8");
		defaults.put("refreshRateInSeconds", "3");
		defaults.put("logChat", "yes");
		defaults.put("logIPs", "yes");
		defaults.put("announceFirstLogin", "yes");
		defaults.put("showUpdateDialog", "yes");
		defaults.put("autoUpdateSTAB", "yes");
		defaults.put("useLoginLogoutMessages", "yes");
		defaults.put("useCMDWhitelistAsBlacklist", "no");			
		defaults.put("useWarnings", "yes");
		defaults.put("banByIP", "no");
		defaults.put("useBans", "yes");
		defaults.put("detailedConsole", "no");
		defaults.put("monitorCommands", "yes");
		defaults.put("MCbansGlobalBan", "no");
		defaults.put("spamWarningText", "Do NOT spam commands! You WILL be banned!");
		defaults.put("muteMsg", "You have been MUTED! Chatting has been disabled!");
		defaults.put("MBbeforeLogBackup", "10");
		defaults.put("RCONport", "2929");
		// The RCON password default is the first seven characters of a random UUID's text. It is
		// new on each construction, so it only persists once create() writes it into a file that
		// lacks the key.
		defaults.put("RCONpass", UUID.randomUUID().toString().substring(0, 7));
	}
	
	public void setFile(File file){
		this.config = file;
	}
	
	public void create(){
		try {
			if (!config.exists()){
				config.createNewFile();
			}
			// The set is loaded from the file first, so values already saved are kept and only
			// absent keys take defaults.
			configuration = new ConfigFile();
			in = new FileInputStream(config);
			getConfigurationSet().load(in);
			in.close();
			// Opening the output stream truncates the file, which is why the load above has to
			// happen before this line.
			out = new FileOutputStream(config);
			Enumeration<String> keys = defaults.keys();
			while (keys.hasMoreElements()){
				String key = keys.nextElement();
				if (!getConfigurationSet().containsKey(key)){
					getConfigurationSet().put(key,defaults.get(key));
				}
			}
			getConfigurationSet().store(out, "STAB2.0 ConfigFile");
			out.flush();
		} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * Reloads the file into the configuration set, overwriting keys of the same name, and returns
	 * that set. I/O errors are printed and the current set is still returned.
	 */
	public ConfigFile getConfig(){
		try {
			in = new FileInputStream(config);
			getConfigurationSet().load(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return getConfigurationSet();
	}

	public boolean getBoolean(String key){
		// A missing key counts as yes. Only "yes" in any letter case gives true, so "YES" is true
		// and "true" is false.
		String value = getConfigurationSet().getProperty(key, "yes");
		if (value.equalsIgnoreCase("yes")){
			return true;
		}
		else{
			return false;
		}
	}
	
	public String getString(String key){
		// A missing key returns this fixed text instead of null.
		return getConfigurationSet().getProperty(key, "Config option not found!");
	}
	
	public int getInt(String key){
		String value = getConfigurationSet().getProperty(key, "0");
		try{
			// The value is trimmed first, so " 6 " gives 6. A missing or non-numeric value gives
			// 0.
			return Integer.parseInt(value.trim());
		}catch(Exception e){
			return 0;
		}
	}
	
	public void setBoolean(String key, boolean enabled){
		// Writes yes or no, the two words getBoolean understands.
		String text = "";
		if (enabled){
			text = "yes";
		}
		else{
			text = "no";
		}
		getConfigurationSet().setProperty(key, text);
		try {
			getConfigurationSet().store(out, "STAB2.0 ConfigFile");
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	public void setString(String key, String value){
		getConfigurationSet().setProperty(key, value);
		try {
			getConfigurationSet().store(out, "STAB2.0 ConfigFile");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setInt(String key, int value){
		String text = Integer.toString(value);
		getConfigurationSet().setProperty(key, text);
		try {
			getConfigurationSet().store(out, "STAB2.0 ConfigFile");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates each missing file. Only the chat log and the command whitelist get a header line,
	 * and only when they are newly created. An IOException ends the method quietly, so files later
	 * in the sequence stay uncreated.
	 */
	public void checkFileExistence(File logFile, File chatFile, File offenceFile, File cmdWhitelist, File playerLog, File mutelist){
		try{
			Formatter form = null;
			if (!logFile.exists()){
				logFile.createNewFile();
			}
			if (!chatFile.exists()){
				chatFile.createNewFile();
				form = new Formatter(chatFile);
				form.format("[[MM/DD] [hh:mm:ss]][PlayerName]   => Chat Message\r\n \r\n");
				form.flush();
				form.close();
			}
			if (!cmdWhitelist.exists()){
				cmdWhitelist.createNewFile();
				form = new Formatter(cmdWhitelist);
				form.format("#Using a '#' at the beginning of a line will omit it.\r\n");
				form.flush();
				form.close();
			}
			if (!mutelist.exists()){
				mutelist.createNewFile();
			}
			if (!offenceFile.exists()){
				offenceFile.createNewFile();
			}
			if (!playerLog.exists()){
				playerLog.createNewFile();
			}

		}catch (IOException e) {}
	}
	
	public ConfigFile getConfigurationSet() {
		return configuration;
	}

	
	public Hashtable<String, String> getDefaults() {
		return defaults;
	}
}
