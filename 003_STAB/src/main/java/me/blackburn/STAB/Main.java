/*
 * Starts STAB 2.1.0r: on enable it makes the Logs folder, reads settings through ConfigFile,
 * resolves the data files under mainDirectory and makes sure they exist, loads the command
 * whitelist, registers the player and server listeners, and starts the rCON Server and
 * ThreadJanitor. The Updater's result then decides whether enable goes on to give builders to
 * online players and build the ban and mute tables. onDisable stops the builders, the janitor and
 * the rCON sockets. onCommand hands stab commands to Commands only for ops or holders of
 * stab.Admin.
 */
package me.blackburn.STAB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Scanner;
import java.util.Vector;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. Settings come from STAB.properties; the files and the Logs folder live in
 * mainDirectory.
 */
public class Main extends JavaPlugin {
	/**
	 * Static, so Logging builds the backup path from it without a Main instance.
	 */
	static String mainDirectory = "plugins/StopTalkingAutoBan";
	public Logger log = Logger.getLogger("Minecraft");
	public ConfigFile config;
	public org.bukkit.Server bukkit;
	public stabPlayerListener playerListener;
	public Plugin mcbans;
	/** Settings read from the config at enable. */
	public boolean mcglobal, consoleDEBUG, monitorCommands;
	/**
	 * Copied once in onEnable; a changed setting takes effect only after a reload.
	 */
	public int triggerNum, triggerCNum, builderRefreshRate;

	/**
	 * Set in onEnable and null before it.
	 */
	public File offenceFile, mutelist, chatFile, logFile, playerLog, whitelistFile;
	/** The command whitelist's lines, without the '#' lines. */
	public Vector<String> cmdWhitelist = new Vector<String>();

	private Server rcon;
	private ThreadJanitor janitor;

	public void onEnable() {
		// Made first because chatFile, logFile and playerLog live inside Logs and are created by
		// checkFileExistence below.
		new File(mainDirectory + File.separator + "Logs").mkdirs();
		bukkit = getServer();
		config = new ConfigFile();
		// Must run before the getBoolean and getInt reads that follow.
		config.create();
		consoleDEBUG = config.getBoolean("detailedConsole");
		triggerNum = config.getInt("numOfMessages");
		triggerCNum = config.getInt("numOfCommands");
		builderRefreshRate = config.getInt("refreshRateInSeconds");
		monitorCommands = config.getBoolean("monitorCommands");
		mcglobal = config.getBoolean("MCbansGlobalBan");

		offenceFile = new File(mainDirectory + File.separator + "offencelist.txt");
		mutelist = new File(mainDirectory + File.separator + "mutelist.txt");
		whitelistFile = new File(mainDirectory + File.separator + "cmdWhitelist.txt");
		chatFile = new File(mainDirectory + File.separator + "Logs" + File.separator + "STABChatLog.txt");
		logFile = new File(mainDirectory + File.separator + "Logs" + File.separator + "STABIPlog.txt");
		playerLog = new File(mainDirectory + File.separator + "Logs" + File.separator + "playerLog.txt");
		config.checkFileExistence(logFile, chatFile, offenceFile, whitelistFile, playerLog, mutelist);
		// Cleared so a second onEnable on the same instance does not add the lines twice.
		cmdWhitelist.clear();
		try {
			Scanner scanner = new Scanner(whitelistFile);
			while (scanner.hasNextLine()) {
				// Trimmed lines that do not start with '#' are kept, so a blank line becomes an
				// empty entry; a missing file leaves the list empty.
				String line = scanner.nextLine().trim();
				if (!line.startsWith("#")) cmdWhitelist.add(line);
			}
			scanner.close();
		} catch (FileNotFoundException e) {}

		PluginManager pm = bukkit.getPluginManager();
		playerListener = new stabPlayerListener(this);
		pm.registerEvents(playerListener, this);
		pm.registerEvents(new stabServerListener(this), this);
		// Looked up only here, so a mcbans plugin enabled later is seen after a reload.
		mcbans = pm.getPlugin("mcbans");

		rcon = new Server(this, config.getInt("RCONport"));
		rcon.startServer();
		janitor = new ThreadJanitor(this);

		final Updater updater = new Updater(this);
		// Any result other than 1 or 2 falls through to the normal enable below.
		switch (updater.checkForUpdates()) {
		case 1:
			// the dialog waits on its own thread, so a server without a desktop goes on
			new Thread(new Runnable() {
				public void run() {
					updater.showUpdateDialog(config);
				}
			}, "Updater").start();
			break;
		case 2:
			return; // the updater has disabled this plugin and enabled the new one
		}

		// Players already online at a reload joined before these listeners existed, so they get
		// builders here.
		for (Player player : bukkit.getOnlinePlayers()) {
			playerListener.tools.initBuilder(player);
		}
		playerListener.tools.generateBannedPlayers();
		playerListener.tools.generateMutedPlayers();
		log.info("[STAB] Version 2.1.0r was enabled successfully!");
	}

	public void onDisable() {
		// Relies on onEnable having set playerListener, janitor and rcon.
		playerListener.tools.stopAll();
		janitor.stopJanitor = true;
		try {
			// The client connection is closed before the listening socket.
			if (rcon.connection != null) rcon.connection.close();
			if (rcon.server != null) {
				rcon.server.close();
				// the accepting thread lets the port go only when it wakes: wait, so a reload can bind it
				for (int i = 0; i < 100 && !portFree(rcon.server.getLocalPort()); i++) Thread.sleep(10);
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {}
		log.info("[STAB] was disabled successfully!");
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Returns true on every path, so Bukkit never prints the command's usage text.
		if (!sender.isOp() && !sender.hasPermission("stab.Admin"))
			sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
		else
			new Commands(this, sender).parseCommand(cmd, args);
		return true;
	}

	/**
	 * Probes by binding the port and releasing it at once; a failed bind means it is still held.
	 */
	private static boolean portFree(int port) {
		try {
			new ServerSocket(port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getMotd() {
		return bukkit.getMotd();
	}

	/** The server clock in seconds. */
	public static String getServerSeconds() {
		// Integer division drops the milliseconds, for example 12345678 ms gives "12345".
		return Long.toString(System.currentTimeMillis() / 1000);
	}
}
