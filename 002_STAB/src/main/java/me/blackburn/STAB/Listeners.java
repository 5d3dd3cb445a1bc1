/*
 * Feeds chat from players who are neither ops nor stab.Admin holders into per-player Builder
 * timers, and records a kicked player's name in the offence file.
 */
package me.blackburn.STAB;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class Listeners implements Listener {
	
	private STAB plugin;

	public Listeners (STAB instance){
		this.plugin = instance;
	}
	
	@EventHandler
	public void onChat(AsyncPlayerChatEvent event){
		Player player = event.getPlayer();
		if (!player.isOp() && !player.hasPermission("stab.Admin")){
			if (plugin.getChatters().containsKey(player)){
				Builder task = plugin.getChatters().get(player);
				task.incStrikeCount(1);
			}
			else {
				// The first message only creates the Builder and starts its timer; it does not
				// count as a strike.
				plugin.getChatters().put(player, new Builder(plugin, player, 3, 3));
				}
		}
	}	
	
	public void onPlayerKickedBySTAB(Player player) {
		FileOps.appendToFile(plugin.offenceFile, player.getName());
	}
}
