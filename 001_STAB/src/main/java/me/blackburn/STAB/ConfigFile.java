/*
 * Fills config.yml with default settings and saves it. Each getter given a default stores that
 * default when the key is missing, so existing values stay, absent ones are added, and the same
 * Configuration passed in is returned.
 */
package me.blackburn.STAB;

import java.util.logging.Logger;

import org.bukkit.util.config.Configuration;

public class ConfigFile {
	public Configuration config;
	Logger log = Logger.getLogger("Minecraft");
	
	public ConfigFile(Configuration c) {
		this.config = c;
	}
	
	public Configuration generateConfig(){
		this.config.setHeader("#STAB is created by PluginAuthor\n");
		config.getBoolean("logChat", true);
		config.getBoolean("logIPs", true);
		config.getInt("numOfMessages", 2);
		config.getString("kickedText", "You have been KICKED for SPAMMING!");
		config.getString("bannedText", "You have been BANNED for SPAMMING!");
		config.getBoolean("updateDialog", true);
		config.save();
		return config;
		
	}
	
	
}
