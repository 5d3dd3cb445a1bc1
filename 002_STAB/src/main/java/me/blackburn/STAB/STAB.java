/*
 * Plugin entry point. onEnable prepares the data directory and the offence file path and registers
 * the chat listener. It also holds the chatters map that Listeners and Builder threads share.
 * onCommand checks that the sender is an op or holds stab.Admin, then hands the command to a fresh
 * Commands object.
 */
package me.blackburn.STAB;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class STAB extends JavaPlugin {

	/**
	 * Maps each tracked player to their running Builder. Hashtable methods are synchronized, which
	 * matters because the async chat listener and the Builder worker threads both use this map.
	 */
	private Hashtable<Player, Builder> chatters = new Hashtable<Player, Builder>();
	public Logger log = Logger.getLogger("Minecraft");
	private Listeners listeners;
	public String VERNUM = "Alpha1";
	public static String mainDirectory = "plugins/STABReloaded";
	protected File offenceFile;

	@Override
	public void onEnable() {

		log.info("     OO                    QQQQ     OO");
		log.info("    OOOO                    QQ     OOOO");
		log.info("   WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
		log.info("SSSXXXXXXXXXXXX--------XXXXXXXXXXXXXXXXXWmmmmmm");
		log.info("SSSXXXXXXXXXXXX--------XXXXXXWWWWWWWWWWWWMMMMMM");
		log.info("SSSXXXXXXXXXXXXxxxxxxxxXXXXXXWWWWWWWWWWWW");
		log.info("SSS   SSS     CEEEEEEEE C  Z");
		log.info("SSS SS        CWXXXXXXW  C Z");
		log.info("SSSS          CWXXXXXXWZZZZ");
		log.info("SSS            WXXXXXXW");
		log.info("               WXX++XXW");
		log.info("                NNNNNN");
		log.info("                NNNNNN");
		log.info("==========  Welcome to STAB Reloaded  ==========");

		// mkdir creates only the last directory of the path, so the plugins folder must already
		// exist.
		if (!new File(mainDirectory).exists()) {
			log.info("   >>> Creating STAB Directory... Done!");
			new File(mainDirectory).mkdir();
		}

		// Only the path is set here; Builder and Commands treat a missing file as a list with no
		// names.
		this.offenceFile = new File(mainDirectory + File.separator
				+ "offencelist.dat");

		log.info("   >>> Generating Offence File... Done!");

		this.listeners = new Listeners(this);

		this.getServer().getPluginManager()
				.registerEvents(this.listeners, this);

		log.info("   >>> Registering Listeners... Done!");

		log.info("===========  Loading STAB Completed  ===========");

	}

	@Override
	public void onDisable() {
		// The reload command brings the plugin back through onEnable, which sets both fields
		// again.
		this.offenceFile = null;
		this.listeners = null;
		log.info("========  STAB was disabled successfully =======");
	}

	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) {

		// This is the same op or stab.Admin test that Listeners uses to leave players out of spam
		// tracking.
		if (!sender.isOp() && !sender.hasPermission("stab.Admin"))
			sender.sendMessage(ChatColor.RED
					+ "You do not have permission to do that.");
		else {
			Commands command = new Commands(this, sender);
			command.parseCommand(cmd, args);
		}

		// Returning true in every case means Bukkit never prints the command's usage text.
		return true;
	}

	public Hashtable<Player, Builder> getChatters() {
		return this.chatters;
	}

	public Listeners getListeners() {
		return this.listeners;
	}

}
