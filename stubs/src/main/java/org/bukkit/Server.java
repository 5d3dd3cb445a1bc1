// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	int broadcastMessage(String message);

	Player[] getOnlinePlayers();

	OfflinePlayer getOfflinePlayer(String name);

	OfflinePlayer[] getOfflinePlayers();

	Player getPlayer(String name);

	Player getPlayerExact(String name);

	boolean dispatchCommand(CommandSender sender, String commandLine);

	ConsoleCommandSender getConsoleSender();

	void banIP(String address);

	void savePlayers();

	String getServerName();

	int getMaxPlayers();

	String getMotd();
}
