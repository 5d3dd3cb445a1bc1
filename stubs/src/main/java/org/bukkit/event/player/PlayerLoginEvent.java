// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent extends PlayerEvent {
	public PlayerLoginEvent(Player player) {
		super(player);
	}
}
