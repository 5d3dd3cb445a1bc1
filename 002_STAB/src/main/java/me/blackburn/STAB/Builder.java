/*
 * Tracks one player's chat for a fixed window on its own thread and punishes them when too many
 * messages arrive. The constructor starts the thread, Listeners raises the strike count on each
 * later message, and run polls that count every 100 ms. A ban or kick is handed to the server's
 * main thread, and when the window ends, by timeout or punishment, the player is removed from the
 * plugin's shared chatters map.
 */
package me.blackburn.STAB;

import java.io.FileNotFoundException;
import java.util.Scanner;

import org.bukkit.entity.Player;

public class Builder implements Runnable {

	private Thread worker;
	private Player player;
	private STAB plugin;
	private int duration = 3;
	private int strikes = 3;
	/**
	 * Chat threads write this through incStrikeCount and the worker loop reads it; volatile lets
	 * the loop see each new value.
	 */
	private volatile int strikeCount = 0;

	public Builder(STAB instance, Player player, int strikes, int duration) {
		this.plugin = instance;
		this.setPlayer(player);
		this.strikes = strikes;
		this.duration = duration;
		// The constructor starts the thread at once, so run begins as soon as the object is built.
		worker = new Thread(this, player.getName());
		worker.start();
	}

	@Override
	public void run() {
		int time = 0;
		// Each pass sleeps 100 ms, so duration 3 lets time run from 0 to 30, about 3.1 seconds.
		while (time <= (duration * 10)) {
			// With strikes 3 the count must reach 4, and the first message only creates this
			// object, so punishment comes on the fifth message inside the window.
			if (strikeCount <= strikes) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
				}
				time++;
			} else {
				// A name already in the offence file is banned. Otherwise the player is kicked,
				// which records them in the file. The server is told on its main thread.
				if (checkOffenceFile(player)
						&& !player.hasPermission("stab.exemptBan"))
					plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
						public void run() {
							handleBan();
						}
					});
				else if (!player.hasPermission("stab.exemptKick"))
					plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
						public void run() {
							handleKick();
						}
					});
				break;
			}
		}
		// This runs after a timeout or a punishment, so the player's next message starts a fresh
		// Builder with a count of zero.
		plugin.getChatters().remove(player);
	}

	private void handleKick() {
		player.kickPlayer("Kicked for spamming!");
		// The name is recorded in the offence file here, so checkOffenceFile finds it the next
		// time this player overflows and the player is banned.
		plugin.getListeners().onPlayerKickedBySTAB(player);
	}

	private void handleBan() {
		player.setBanned(true);
		player.kickPlayer("Banned for spamming!");
		Message.serverMessage(plugin.getServer(),player.getName()
				+ " was BANNED for Spamming!");
	}

	private boolean checkOffenceFile(Player player) {
		boolean isOffender = false;
		Scanner fScanner = null;
		try {
			fScanner = new Scanner(plugin.offenceFile);
			while (fScanner.hasNextLine()){
				String line = fScanner.nextLine();
				// A line must hold the whole name. A missing file means not an offender.
				if (line.trim().equals(player.getName())){
					isOffender = true;
					break;
				}
			}
			fScanner.close();
		} catch (FileNotFoundException fe) {}
		return isOffender;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public Thread getWorker() {
		return this.worker;
	}

	public synchronized void incStrikeCount(int offset) {
		this.strikeCount += offset;
	}

}
