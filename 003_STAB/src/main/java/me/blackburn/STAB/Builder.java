package me.blackburn.STAB;

import java.util.Date;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 *
 * Per-player spam detection thread: counts chat and command ticks and kicks or bans the player.
 *
 */

public class Builder implements Runnable {
	private Main plugin;
	private Player player;
	private Thread t;

	public volatile int chatTicks = 0; //how many chat messages recorded.
	public volatile int cmdTicks = 0; //how many command ticks recorded.
	public int playerLogins = 0; //the number of online players when the thread started.
	public String lastMsg = ""; //The last message the user sent.

	private String kickTxt = ""; //Holds the kick message.
	private String banTxt = ""; //The ban message.
	public long updateTime = System.currentTimeMillis() / 1000; // The time of the last loop cycle, in seconds.

	boolean hasOffence = false; //set by checkForOffence
	boolean isLoggedIn = false; //when this user has a working thread running for them.
	boolean stopThread = false; //is true to tell this instance to kill itself.
	boolean justLoggedIn = true; //whether the player just logged in.

	/** The kick and the ban, handed by run() to the server's main thread. */
	private final Runnable kick = new Runnable() {
		public void run() {
			handleKick();
		}
	};
	private final Runnable ban = new Runnable() {
		public void run() {
			handleBan();
		}
	};

	public Builder(Main instance, Player player) {
		plugin = instance;
		this.player = player;
		hasOffence = this.checkForOffence(this.player);
		if (hasOffence) {
			plugin.log.info("[STAB] Player \"" + player.getName() + "\" has previously been kicked by STAB!");
		}

		if (instance.config.getBoolean("useWarnings") == false && hasOffence == false) { //without warnings every player is treated as an offender.
			instance.playerListener.bannedPlayers.put(player.getName(), player);
			hasOffence = true;
		}
		// This runs after the warnings rule, so with useBans off nobody counts as an offender
		// whatever useWarnings says. Clearing empties the map shared by every player, not just
		// this one.
		if (instance.config.getBoolean("useBans") == false) {
			hasOffence = false;
			instance.playerListener.bannedPlayers.clear();
		}
		// The kick text is trimmed but the ban text is used as configured.
		kickTxt = instance.config.getString("kickedText").trim();
		banTxt = instance.config.getString("bannedText");
	}

	/**
	 * A player matches by Player object or by name, so an entry stored under the name with another
	 * Player object still counts.
	 */
	public boolean checkForOffence(Player player) {
		if (plugin.playerListener.bannedPlayers.containsValue(player) || plugin.playerListener.bannedPlayers.containsKey(player.getName())) {
			return true;
		} else {
			return false;
		}
	}

	public void reloadPlayer() { //reloads the players so that the kick messages can be configured on the fly. Doesn't reseed player.
		chatTicks = 0;
		cmdTicks = 0;
		isLoggedIn = false;
		stopThread = false;
		hasOffence = false;

		// The map is rebuilt from the offence file before the two config rules run, so the rules
		// apply to the rebuilt map.
		plugin.playerListener.bannedPlayers.clear();
		plugin.playerListener.tools.generateBannedPlayers();

		if (plugin.config.getBoolean("useWarnings") == false && hasOffence == false) { //without warnings every player is treated as an offender.
			plugin.playerListener.bannedPlayers.put(player.getName(), player);
			hasOffence = true;
		}
		if (plugin.config.getBoolean("useBans") == false) {
			hasOffence = false;
			plugin.playerListener.bannedPlayers.clear();
		}
		kickTxt = plugin.config.getString("kickedText").trim();
		banTxt = plugin.config.getString("bannedText");
	}

	/**
	 * A new Thread is created on every call. It is named after the player so it can be told apart
	 * in logs.
	 */
	public void startThread() { //starts the threads for the chat record.
		stopThread = false;
		t = new Thread(this, this.player.getName());
		t.start();
		isLoggedIn = true;
	}

	/**
	 * This only sets the flag. The loop sees it at its next check, up to about one 500 ms cycle
	 * later.
	 */
	public void stopThread() { //stops the current thread [pending].
		stopThread = true;
		isLoggedIn = false;
	}

	public Player getPlayer() { //returns the current instances' Player
		return this.player;
	}

	public synchronized void addChatTick() { //increments the ticks in Builder. Shouldn't be called externally except for via BuilderTools.
		chatTicks += 1;
	}

	public synchronized void addCmdTick() { //increments the number of commands used
		cmdTicks += 1;
	}

	/**
	 * The name is written to the offence file first, so the next generateBannedPlayers() treats
	 * this player as an offender and a repeat leads to a ban.
	 */
	public void handleKick() {
		// write to file then kick
		LogManipulation.appendToFile(plugin.offenceFile, player.getName()); //saves to the offence file
		if (!plugin.playerListener.bannedPlayers.contains(player) && plugin.config.getBoolean("useBans")) {
			plugin.playerListener.bannedPlayers.put(player.getName(), player);
		}
		plugin.log.info(this.player.getDisplayName()+" was kicked for SPAMMING");
		// The broadcast runs before the kick, while the tick counters still hold the values that
		// caused it.
		broadcastToServer();
		player.kickPlayer(kickTxt);
		if (plugin.consoleDEBUG) {
			plugin.log.info("[STAB] Allowing permissions to do it's thing, before shutting down this user...");
		}

	}

	public void handleBan() {
		if (!plugin.playerListener.bannedPlayers.contains(player.getName())) { //checks if the player is already banned.
			plugin.playerListener.bannedPlayers.put(player.getName(), player);
		}
		if (plugin.mcbans != null && plugin.mcbans.isEnabled()) { //checks if MCBans is installed and enabled.
			if (plugin.mcglobal) { //if global bans are enabled, it bans from them ALL.
				plugin.bukkit.dispatchCommand(plugin.bukkit.getConsoleSender(), "ban "+player.getName()+" g SpamBot [STAB]");
			} else {
				plugin.bukkit.dispatchCommand(plugin.bukkit.getConsoleSender(), "ban "+player.getName()+" SpamBot [STAB]");
			}
		} else { //if MCBans isn't installed or is disabled.
			// With banByIP the host address is banned as well as the name.
			if (plugin.config.getBoolean("banByIP")) { //IF it's by IP.
				plugin.getServer().banIP(player.getAddress().getAddress().getHostAddress());
				player.kickPlayer(banTxt);
				player.setBanned(true);
			} else {
				player.kickPlayer(banTxt);
				player.setBanned(true);
			}
		}
		plugin.log.info(player.getName()+" was BANNED from the Server for Spamming!");
		broadcastToServer();
		if (plugin.consoleDEBUG) {
			plugin.log.info("[STAB] Allowing permissions to do it's thing, before shutting down this user...");
		}
	}

	/**
	 * The reason is picked from the counters that reached their triggers, as run() kicks or bans at
	 * them. For example, with triggerCNum 3, cmdTicks 3 and chatTicks under the trigger give
	 * "Command Spamming".
	 */
	public void broadcastToServer() {
		String type = "";
		String date = plugin.playerListener.dateFormat.format(new Date());

		if (player.isBanned()) {
			type = "BANNED";
		} else {
			type = "KICKED";
		}

		if (cmdTicks >= plugin.triggerCNum && chatTicks >= plugin.triggerNum) {
			plugin.getServer().broadcastMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+player.getDisplayName()+"["
					+ player.getName()+"] was " + type + " for Spamming!");
			LogManipulation.appendToFile(plugin.playerLog, "[" + date + "]" + player.getName() + " was " + type
					+ " for Spamming! (" + lastMsg + ")");
		} else if (cmdTicks >= plugin.triggerCNum) {
			plugin.getServer().broadcastMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+player.getDisplayName()+"["
					+ player.getName()+"] was " + type + " for Command Spamming!");
			LogManipulation.appendToFile(plugin.playerLog, "[" + date + "]" + player.getName() + " was " + type
					+ " for Command Spamming!(" + lastMsg + ")");
		} else if (chatTicks >= plugin.triggerNum) {
			plugin.getServer().broadcastMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED+player.getDisplayName()+"["
					+ player.getName()+"] was " + type + " for Chat Spamming!");
			LogManipulation.appendToFile(plugin.playerLog, "[" + date + "]" + player.getName() + " was " + type
					+ " for Chat Spamming!(" + lastMsg + ")");
		}
	}

	public void run() {
		int ticker = 0;
		if (plugin.consoleDEBUG) {
			plugin.log.info("[STAB] Starting ChatThread for player '" + player.getName() + "'");
		}
		// Snapshot of the online count when the thread starts; it is not updated later.
		this.playerLogins = plugin.getServer().getOnlinePlayers().length;
		while (stopThread == false) {
			updateTime = System.currentTimeMillis()/1000;
			if (this.player.isOnline()) {
				try {
					// check for bans and kicks
					if (!player.hasPermission("stab.exempt")) {
						// Branch order matters: ban a known offender first, then kick a first-time
						// spammer. Every branch breaks, so the cleanup after the loop runs once.
						if (chatTicks >= plugin.triggerNum || cmdTicks >= plugin.triggerCNum) {
							// The kick or ban runs on the server's main thread.
							if ((this.hasOffence || this.checkForOffence(player))
									&& !player.hasPermission("stab.exemptBan")
									&& plugin.config.getBoolean("useBans")) {
								plugin.bukkit.getScheduler().scheduleSyncDelayedTask(plugin, ban); //stops the thread
								break;
							}
							if (!this.hasOffence && !player.hasPermission("stab.exemptKick")) {
								plugin.bukkit.getScheduler().scheduleSyncDelayedTask(plugin, kick);
								break;
							}
							// Reached for a known offender whose ban was skipped, for example one
							// with stab.exemptBan. With bans on, they are kicked instead.
							if (plugin.config.getBoolean("useBans") && !player.hasPermission("stab.exemptKick")) {
								plugin.bukkit.getScheduler().scheduleSyncDelayedTask(plugin, kick);
								break;
							}
						}
					}
					// ticker counts cycles and the counters reset when it reaches
					// builderRefreshRate. With builderRefreshRate 10 that is every 11 cycles,
					// about 5.5 s.
					int preTime = Integer.parseInt(Main.getServerSeconds());
					// reset the counters every builderRefreshRate cycles.
					if (ticker == plugin.builderRefreshRate) {
						ticker = 0;
						chatTicks = 0;
						cmdTicks = 0;
						justLoggedIn = false;
					} else {
						ticker++;
					}
					Thread.sleep(500); //wait half a second before cycling through again.
					int postTime = Integer.parseInt(Main.getServerSeconds());
					// If the value from Main.getServerSeconds() did not advance over the sleep,
					// this cycle's increment is taken back. ticker != 0 keeps it from going below
					// zero right after a reset.
					if (postTime <= preTime && ticker != 0) {
						ticker -= 1;
					}
				} catch (Exception e) {
					plugin.log.info("[STAB] ERROR IN PLAYER THREAD FOR PLAYER [" + this.player.getName().toUpperCase()+"]!");
					e.printStackTrace();
				}
			} else { //if the chat thread has disconnected from the player.
				if (plugin.consoleDEBUG) {
					plugin.log.info("[STAB] " + player.getName()
							+ " has disconnected. Stopping their ChatThread!");
				}
				isLoggedIn = false;
				break;
			}
		} //end of the while loop if false is encountered. Make sure to reset statuses before it stops.
		// The IPs key uses the same expression as BuilderTools.checkIP; the two must stay
		// identical or entries are never removed. A newer builder under the name stays.
		plugin.playerListener.builders.remove(player.getName(), this);
		plugin.playerListener.IPs.remove(player.getAddress().getAddress().getHostAddress());
		// The loop has already ended here, so this only resets the flags.
		this.stopThread();
	}
}
