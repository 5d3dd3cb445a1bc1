/*
 * Announces a player's first visit to the server on a background thread. Construction starts the
 * thread at once; run keeps a plain-text roster of known player names, seeding it from the
 * server's offline players when the file is missing, and broadcasts the configured welcome message
 * only when the joining name is absent from that roster. checkChatColors maps a colour name to a
 * ChatColor on its own and is not called by run.
 */
package me.blackburn.STAB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class NewUserWelcomer implements Runnable {
	/**
	 * The thread is bound to this instance when the field initialises, so the constructor can
	 * start it as soon as plugin and newPlayer are assigned.
	 */
	Thread thread = new Thread(this,"Welcomer");
	Player newPlayer;
	Main plugin;
	
	public NewUserWelcomer(Main instance, Player player) {
		plugin = instance;
		newPlayer = player;
		// A freshly created thread is never alive yet, so every new instance starts its own check.
		if (!thread.isAlive()) {
			thread.start();
		}
	}
	
	public void run() {
		// The roster sits under Logs in the plugin's main directory, one name per line.
		File playerList = new File(Main.mainDirectory + File.separator + "Logs" + File.separator + "playerList.txt");
        // A missing roster is created and filled with each offline player's name, so players known
        // before the file existed are not greeted as new; an IOException here is ignored and the
        // scan below still runs.
        if (!playerList.exists()) {
            try {
                playerList.createNewFile();
                for(int i = 0; i < plugin.getServer().getOfflinePlayers().length; i++) {
                	LogManipulation.appendToFile(playerList, plugin.getServer().getOfflinePlayers()[i].getName());
                }
            } catch (IOException ex) {	
            }
        }
        try {
            Scanner scanner = new Scanner(playerList);
            while (scanner.hasNextLine())
            {
                String name = scanner.nextLine();
                // Matching ignores case, so a roster line Steve also matches a player named steve;
                // a match ends run with no broadcast.
                if(name.equalsIgnoreCase(newPlayer.getName())) {
                	scanner.close();
                	return;
                }
            }
            //We don't have a player by name saved..  New player!
            LogManipulation.appendToFile(playerList, newPlayer.getName());
            // The name is recorded before broadcasting, so a later join finds it. Each tag in
            // newPlayerBroadcastMsg is swapped through replaceAll, e.g. "<gold>Welcome <player>"
            // for Steve becomes the gold colour code followed by Welcome Steve.
            String msg = plugin.config.getString("newPlayerBroadcastMsg");
            msg = msg.replaceAll("<player>", newPlayer.getName());
            msg = msg.replaceAll("<white>", ChatColor.WHITE + "");
            msg = msg.replaceAll("<black>", ChatColor.BLACK + "");
            msg = msg.replaceAll("<blue>", ChatColor.BLUE + "");
            msg = msg.replaceAll("<green>", ChatColor.GREEN + "");
            msg = msg.replaceAll("<dark_green>", ChatColor.DARK_GREEN + "");
            msg = msg.replaceAll("<aqua>", ChatColor.AQUA + "");
            msg = msg.replaceAll("<dark_aqua>", ChatColor.DARK_AQUA + "");
            msg = msg.replaceAll("<gold>", ChatColor.GOLD + "");
            msg = msg.replaceAll("<gray>", ChatColor.GRAY + "");
            msg = msg.replaceAll("<dark_gray>", ChatColor.DARK_GRAY + "");
            msg = msg.replaceAll("<light_purple>", ChatColor.LIGHT_PURPLE + "");
            msg = msg.replaceAll("<dark_purple>", ChatColor.DARK_PURPLE + "");
            msg = msg.replaceAll("<red>", ChatColor.RED + "");
            msg = msg.replaceAll("<dark_red>", ChatColor.DARK_RED + "");
            plugin.getServer().broadcastMessage(msg);
            scanner.close();
        } catch (FileNotFoundException ex) { }
	}
	/**
	 * Case-insensitive lookup of a colour name; names not matched by any branch fall back to
	 * WHITE, and a null name throws NullPointerException from equalsIgnoreCase.
	 */
	public ChatColor checkChatColors(String color) {
		ChatColor chatColor = ChatColor.WHITE;
		if(color.equalsIgnoreCase("white")) { chatColor = ChatColor.WHITE; }
    	else if(color.equalsIgnoreCase("black")) { chatColor = ChatColor.BLACK; }
    	else if(color.equalsIgnoreCase("blue")) { chatColor = ChatColor.BLUE; }
    	else if(color.equalsIgnoreCase("green")) { chatColor = ChatColor.GREEN; }
    	else if(color.equalsIgnoreCase("dark_green")) { chatColor = ChatColor.DARK_GREEN; }
    	else if(color.equalsIgnoreCase("aqua")) { chatColor = ChatColor.AQUA; }
    	else if(color.equalsIgnoreCase("dark_aqua")) { chatColor = ChatColor.DARK_AQUA; }
    	else if(color.equalsIgnoreCase("gold")) { chatColor = ChatColor.GOLD; }
    	else if(color.equalsIgnoreCase("gray")) { chatColor = ChatColor.GRAY; }
    	else if(color.equalsIgnoreCase("dark_gray")) { chatColor = ChatColor.DARK_GRAY; }
    	else if(color.equalsIgnoreCase("light_purple")) { chatColor = ChatColor.LIGHT_PURPLE; }
    	else if(color.equalsIgnoreCase("dark_purple")) { chatColor = ChatColor.DARK_PURPLE; }
		return chatColor;
	}
}
