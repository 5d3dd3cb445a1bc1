/*
 * Kicks every online player with the configured shutdown message and saves player data when the
 * console issues the stop command, if kickPlayersOnShutdown is enabled.
 */
package me.blackburn.STAB;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerCommandEvent;

public class stabServerListener implements Listener {

    Main plugin;

    public stabServerListener(Main instance) {
        plugin = instance;
    }
    
    @EventHandler(priority = EventPriority.LOW)
    public void onServerCommand(ServerCommandEvent event){
        // Upper-casing and trimming let "stop", "Stop" or "stop " all match; a stop command with
        // arguments does not.
        String cmd = event.getCommand().toUpperCase().trim();
        if(cmd.equals("STOP"))
            kickBeforeShutdown();
    }
    
    public void kickBeforeShutdown() {
        if (!plugin.config.getBoolean("kickPlayersOnShutdown"))
            return;
        
        String msg = plugin.config.getString("shutdownMsg");
        Player[] players = plugin.getServer().getOnlinePlayers();
        plugin.log.info("[STAB] Saving and kicking players from server before shutting down.");
        for(int i = 0; i < players.length; i++) {
            players[i].kickPlayer(msg);
        }
        // Player data is saved after the kicks, once no one is left on the server.
        plugin.getServer().savePlayers();
    }


}
