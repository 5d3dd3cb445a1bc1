// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.event.player;

import org.bukkit.event.Listener;

/** The old listener base class: registerEvent(Type, ...) calls the method of that type. */
public class PlayerListener implements Listener {
	public void onPlayerChat(PlayerChatEvent event) {
	}

	public void onPlayerJoin(PlayerJoinEvent event) {
	}

	public void onPlayerQuit(PlayerQuitEvent event) {
	}
}
