/*
 * Shared helpers that act on the per-player Builder map and on the offence and mute files, not on
 * one player. initBuilder creates or restarts a Builder when a player joins, checkChatTicks feeds
 * each chat message or command into that player's counters, and refreshAll, stopAll and
 * destroyAllThreads sweep every builder in the map. generateBannedPlayers and generateMutedPlayers
 * rebuild the in-memory maps from their files, one name per line. mutePlayer appends to the mute
 * file, and both unmute methods rewrite it without the first matching line, then the mute map is
 * rebuilt.
 */
package me.blackburn.STAB;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Scanner;
import java.util.Vector;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 *
 * This class is for Builder utilities which assist Builder calculates how often a player has spammed, whether they can talk
 * etc etc. These are lookups and searches that aren't in the class as they normally change globally, rather than per player.
 */

public class BuilderTools {
	Main plugin;

	public BuilderTools(Main instance) {
		plugin = instance;
	}

	/**
	 * Reports only when the address is already mapped to a player with a different name, so a
	 * rejoin under the same name stays silent.
	 */
	public void checkIP(Player player) {
		String address = player.getAddress().getAddress().getHostAddress();
		if (this.plugin.playerListener.IPs.containsKey(address)
				&& !this.plugin.playerListener.IPs.get(address).getName().equals(player.getName())) {
			this.notifyAdmin(player, this.plugin.playerListener.IPs.get(address));
		}
	}

	/**
	 * substring(1) drops the first character of the socket address text. Recipients are online
	 * players with stab.reportIP or operator status.
	 */
	public void notifyAdmin(Player newPlayer, Player currentPlayer) {
		this.plugin.log.info("[STAB] ["+newPlayer.getName()+"] has logged in on the same IP as ["+currentPlayer.getName()
				+"]("+newPlayer.getAddress().toString().substring(1)+")");
		for (int i = 0; i < this.plugin.bukkit.getOnlinePlayers().length; i++) {
			if (this.plugin.bukkit.getOnlinePlayers()[i].hasPermission("stab.reportIP") || this.plugin.bukkit.getOnlinePlayers()[i].isOp()) {
				this.plugin.bukkit.getOnlinePlayers()[i].sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.DARK_RED
						+"["+newPlayer.getName()+"] "
						+ChatColor.GREEN+"has logged in on the same IP as "+ChatColor.RED+"["+currentPlayer.getName()+"]"
						+ChatColor.GOLD+"("+newPlayer.getAddress().toString().substring(1)+")");
			}
		}
	}

	/**
	 * The caller must set playerListener.isBanned before calling. The shared exists flag is reset
	 * first so a previous call's value cannot suppress creation.
	 */
	public void initBuilder(Player user) { //startup for plugin on connect or reload
		this.plugin.playerListener.exists = false;
		if (this.plugin.playerListener.builders.containsKey(user.getName())) {
			if (plugin.config.getBoolean("detailedConsole")) { plugin.log.info("Found player!"); }
			Builder temp = this.plugin.playerListener.builders.get(user.getName());
			// When the stored Player differs from the joining one, exists stays false and the put
			// below replaces the stored builder.
			if (temp.getPlayer().equals(user)) {
				// a builder whose thread still runs (the player came back before it saw them leave) keeps it
				this.plugin.playerListener.exists = true;
				if (!temp.isLoggedIn) {
					temp.reloadPlayer();
					temp.startThread();
				}
			}
		}
		if (!this.plugin.playerListener.isBanned && !this.plugin.playerListener.exists) {
			Builder builder = new Builder(this.plugin, user);
			builder.startThread(); //thread started.
			this.plugin.playerListener.builders.put(builder.getPlayer().getName(), builder);
		}
	}

	/**
	 * Integer division truncates: offsets 3 and 4 give 7/2 = 3. The early return avoids dividing
	 * by zero and leaves avgChatTime unchanged.
	 */
	public void calculateTimeOffset() {
		if (plugin.bukkit.getOnlinePlayers().length == 0) {
			return;
		}

		long calc = 0;
		for (int i = 0; i < plugin.bukkit.getOnlinePlayers().length; i++) {
			calc += plugin.bukkit.getOnlinePlayers()[i].getPlayerTimeOffset();
		}
		calc = calc/plugin.bukkit.getOnlinePlayers().length;
		plugin.playerListener.avgChatTime = calc;
	}

	public void generateBannedPlayers() {
		try {
			// The map is cleared before the file is opened, so a missing offence file leaves it
			// empty.
			plugin.playerListener.bannedPlayers.clear();
			Scanner scanner = new Scanner(plugin.offenceFile);
			while (scanner.hasNextLine()) {
				String pName = scanner.nextLine();
				// getPlayer can return a partial name match; the equals check keeps only exact
				// names, and names of offline players are skipped.
				Player player = plugin.getServer().getPlayer(pName);
				if (player != null && player.getName().equals(pName) && (!plugin.playerListener.bannedPlayers.containsKey(pName)
						|| !plugin.playerListener.bannedPlayers.containsValue(player))) { plugin.playerListener.bannedPlayers.put(pName, player); }
			}
			scanner.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	public void generateMutedPlayers() {
		try {
			plugin.playerListener.mutedPlayers.clear();
			Scanner scanner = new Scanner(plugin.mutelist);
			while (scanner.hasNextLine() ) {
				String pName = scanner.nextLine();
				Player player = plugin.getServer().getPlayer(pName);
				if (player != null && player.getName().equals(pName) && (!plugin.playerListener.mutedPlayers.containsKey(pName)
						|| !plugin.playerListener.mutedPlayers.containsValue(player))) {
					plugin.playerListener.mutedPlayers.put(pName, player); }
			}
			scanner.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the counter after incrementing, or 0 when there is no builder, the player is exempt,
	 * or type is neither "chat" nor "command".
	 */
	public int checkChatTicks(String name, String type, String msg) {
		Builder temp = null;
		if (plugin.playerListener.builders.containsKey(name)) {
			temp = plugin.playerListener.builders.get(name);
			if (temp.getPlayer().getName() == name && !temp.getPlayer().hasPermission("stab.exempt")) {
				if (type.equals("chat")) {
					// A chat tick is only counted when the player's time offset is under 5, but
					// lastMsg is updated either way.
					if (temp.getPlayer().getPlayerTimeOffset() < 5) {
						temp.addChatTick();
					}
					temp.lastMsg = msg;
					return temp.chatTicks;
				} else if (type.equals("command")) {
					temp.addCmdTick();
					temp.lastMsg = msg;
					return temp.cmdTicks;
				}
			}
		}
		return 0;
	}

	/**
	 * Builders created here are put in the map without startThread.
	 */
	public void refreshAll() { //creates builders for online players without one and reloads all builders.
		if (plugin.config.getBoolean("detailedConsole")) { plugin.log.info("[STAB] Refreshing threads for updated banlist."); }

		for (int i = 0; i<plugin.bukkit.getOnlinePlayers().length; i++) {
			if (!plugin.playerListener.builders.containsKey(plugin.bukkit.getOnlinePlayers()[i].getName())) {
				Builder temp = new Builder(plugin, plugin.bukkit.getOnlinePlayers()[i]);
				plugin.playerListener.builders.put(temp.getPlayer().getName(), temp);
			}
		}

		Enumeration<Builder> en = plugin.playerListener.builders.elements();
		while (en.hasMoreElements()) { //reload all the builders.
			Builder temp = en.nextElement();
			// Each reloadPlayer clears bannedPlayers and re-reads the offence file, so with three
			// builders the file is read three times.
			temp.reloadPlayer();
		}

	}

	/**
	 * Each builder gets the stop flag that Builder.run checks before each half-second sleep, then
	 * a reset. The map is emptied last, so a later initBuilder for any player builds a new
	 * Builder.
	 */
	public void destroyAllThreads() {
		Enumeration<Builder> en = plugin.playerListener.builders.elements();
		while (en.hasMoreElements()) { //stop all the threads.
			Builder temp = en.nextElement();
			if (plugin.config.getBoolean("detailedConsole")) { plugin.log.info("[STAB] Destroying chat thread for "+ temp.getPlayer().getName()+"..."); }
			temp.stopThread();
			temp.reloadPlayer();
		}
		if (!plugin.config.getBoolean("detailedConsole")) {
			plugin.log.info("[STAB] Destroying chat threads for all players.");
		}
		plugin.playerListener.builders.clear();
	}


	/**
	 * Same sweep as destroyAllThreads; only the log wording differs.
	 */
	public void stopAll() { //stops all the threads.
		Enumeration<Builder> en = plugin.playerListener.builders.elements();
		while (en.hasMoreElements()) { //stop all the threads.
			Builder temp = en.nextElement();
			if (plugin.config.getBoolean("detailedConsole")) { plugin.log.info("[STAB] Stopping chat thread for "+ temp.getPlayer().getName()+"..."); }
			temp.stopThread();
			temp.reloadPlayer();
		}
		if (!plugin.config.getBoolean("detailedConsole")) {
			plugin.log.info("[STAB] Stopping chat threads for all players.");
		}
		plugin.playerListener.builders.clear();
	}

	/**
	 * Returns true only when a builder is stored under the player's name; a null player gives
	 * false.
	 */
	public boolean reloadPlayer(Player player) {
		if (player != null && plugin.playerListener.builders.containsKey(player.getName())) {
			Builder temp = plugin.playerListener.builders.get(player.getName());
			temp.reloadPlayer();
			return true;
		}
		return false;
	}

	public int mutePlayer(String name) {
		for (int i = 0; i < plugin.bukkit.getOnlinePlayers().length; i++) {
			Player player = plugin.bukkit.getOnlinePlayers()[i];
			// Matches the first online, not yet muted player whose name contains the text,
			// case-sensitively, so "ob" would match "Bob".
			if (player.getName().contains(name) && !this.plugin.playerListener.mutedPlayers.contains(player)) {
				// Returns -1 for operators and stab.Admin holders, 1 after muting, 0 when nothing
				// matched.
				if (player.isOp() || player.hasPermission("stab.Admin")) {
					return -1;
				} else {
					player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.RED + this.plugin.config.getString("muteMsg"));
					try {

						FileWriter fileWriter = new FileWriter(plugin.mutelist.getAbsolutePath(), true);
						BufferedWriter bufferWritter = new BufferedWriter(fileWriter);
						bufferWritter.write(player.getName() + "\r\n");
						bufferWritter.close();
					} catch (IOException e) {
					}
					plugin.playerListener.mutedPlayers.put(player.getName(), player);
					return 1;
				}

			}
		}
		return 0;
	}

	public int unmutePlayer(String name) {
		boolean bypass = false;
		Player player = this.plugin.bukkit.getPlayer(name);
		// A name with no online player is handled from the file alone, which returns 2 or 0.
		if (player == null) {
			this.plugin.log.info("[STAB] Attempting to mute offline player...");
			return this.unmuteOfflinePlayer(name);
		}
		// bypass is never set, so an online player reaches the rewrite only when already in
		// mutedPlayers; otherwise 0 is returned.
		if (player != null && this.plugin.playerListener.mutedPlayers.contains(player)
				|| bypass) {
			Vector<String> names = new Vector<String>();
			try {
				Scanner scanner = new Scanner(this.plugin.mutelist);
				while (scanner.hasNextLine()) {
					names.add(scanner.nextLine().trim());
				}
				scanner.close();

				for (int i = 0; i < names.size(); i++) {
					String temp = names.get(i);
					// Removes only the first line containing the name, so unmuting "Bob" removes
					// "Bobby" if that line comes first.
					if (temp.contains(name.trim())) {
						names.remove(i);
						break;
					}
				}

				String tempName = "";
				for (int q = 0; q < names.size(); q++) {
					tempName += names.get(q)+"\r\n";
				}
				Formatter formatter = new Formatter(plugin.mutelist);
				formatter.format(tempName);
				formatter.flush();
				formatter.close();

				// The message is sent before generateMutedPlayers rebuilds the map, while the
				// player is still listed.
				if (this.plugin.playerListener.mutedPlayers.contains(player)) {
					player.sendMessage(ChatColor.AQUA+"[STAB] "+ChatColor.GREEN +
					this.plugin.config.getString("unmuteMsg"));
				}

				this.generateMutedPlayers();
				// Returns 1 once the file is rewritten, whether or not a line matched.
				return 1;
			} catch (FileNotFoundException e) {
				return 0;
			}
		}
		return 0;
	}


	public int unmuteOfflinePlayer(String name) {
		boolean found = false;
		Vector<String> names = new Vector<String>();
		try {
			Scanner scanner = new Scanner(this.plugin.mutelist);
			while (scanner.hasNextLine()) {
				names.add(scanner.nextLine().trim());
			}
			scanner.close();
			for (int i = 0; i < names.size(); i++) {
				String temp = names.get(i);
				if (temp.contains(name.trim())) {
					names.remove(i);
					found = true;
					break;
				}
			}

			String tempName = "";
			for (int q = 0; q < names.size(); q++) {
				tempName += names.get(q) + "\r\n";
			}
			// The file is rewritten even when no line matched.
			Formatter formatter = new Formatter(plugin.mutelist);
			formatter.format(tempName);
			formatter.flush();
			formatter.close();
		} catch (FileNotFoundException e) {
			return 0;
		}
		// 2 signals that an offline player's line was removed.
		if (found) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Counts uppercase letters only: "HeLLo!" gives 3, since the punctuation and lowercase letters
	 * are skipped.
	 */
	public int checkForCaps(String text) {
		int caps = 0;
		//loop through char
		for (char c : text.toCharArray()) {
			//check and increment
			if (Character.isLetter(c) && Character.isUpperCase(c)) {
				caps++;
			}
		}
		return caps;
	}

}
