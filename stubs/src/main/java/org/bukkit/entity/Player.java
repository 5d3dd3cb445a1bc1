// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
	String getDisplayName();

	int getEntityId();

	InetSocketAddress getAddress();

	void kickPlayer(String message);

	long getPlayerTimeOffset();
}
