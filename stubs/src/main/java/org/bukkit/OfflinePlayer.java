// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
	String getName();

	boolean isBanned();

	void setBanned(boolean banned);

	boolean isOnline();

	Player getPlayer();
}
