/*
 * Enforces the plugin's chat and command rules as a Bukkit listener and tracks players as they
 * join and quit. Commands and chat from players whose Player object is a value in mutedPlayers are
 * blocked with the configured mute message; other commands pass through a list filter and the
 * BuilderTools spam counter. Chat is kept in a rolling ten-line log, optionally written to the
 * chat file, and can end in a kick for too many capitals. On join, a background thread compares
 * the newcomer's address with online players, records the address and then regenerates the ban and
 * mute tables through BuilderTools.
 */
package me.blackburn.STAB;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/* *********************************
 * ***** stabPlayerlistener.java ******
 * ********************************* 
 * This is where we handle new users, kicking and checking ip addresses.
 */
public class stabPlayerListener implements Listener {
    public Main	plugin;
    /**
     * Keyed by player name; onPlayerChat reads the entry's justLoggedIn flag, so an entry is
     * expected for every chatting player, which initBuilder is called on join to provide.
     */
    protected Hashtable<String,Builder> builders = new Hashtable<String, Builder>();
    protected Hashtable<String,Player> bannedPlayers = new Hashtable<String, Player>();
    /**
     * Hashtable.contains tests values, so the checks below match by the Player object rather than
     * by name.
     */
    protected Hashtable<String,Player> mutedPlayers = new Hashtable<String, Player>();
    public Hashtable<String,Player> IPs = new Hashtable<String, Player>();
    /**
     * Initial capacity 10, which onPlayerChat uses as the fixed size of the rolling chat log.
     */
    protected Vector<String> chatLog = new Vector<String>(10);
    boolean isBanned = false;
    boolean exists = false;
    private String ipString = "";
    public long avgChatTime = 0;
    /**
     * Quoted brackets and slashes are literal, so a timestamp reads like "[03/14] [02:05:09]" with
     * a 12-hour clock.
     */
    public DateFormat dateFormat = new SimpleDateFormat("'['MM'/'dd']' '['hh:mm:ss']'");
    BuilderTools tools;

    public stabPlayerListener(Main instance) {
       plugin = instance;
       tools = new BuilderTools(instance);
    }
    
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if(event.isCancelled())
            return;
        if (!plugin.monitorCommands)
            return;

        Player player = event.getPlayer();
        String cmd = event.getMessage();
        // the message carries the arguments too, so only the command word is compared
        String cmdName = cmd.split(" ")[0];
        // Muted players may not use the private message commands either, or they could bypass the
        // chat mute.
        if((mutedPlayers.contains(player)) && 
            (cmdName.equalsIgnoreCase("/msg") || 
             cmdName.equalsIgnoreCase("/pm") || 
             cmdName.equalsIgnoreCase("/r") || 
             cmdName.equalsIgnoreCase("/tell") ||
             cmdName.equalsIgnoreCase("/t"))){
            player.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + plugin.config.getString("muteMsg"));
            event.setCancelled(true);
            return ;
        }

        // Players with stab.exempt skip both the list filter and the spam counter.
        if (!player.hasPermission("stab.exempt"))  {
            // check for something in the command blacklist or command whitelist
            if (plugin.config.getBoolean("useCMDWhitelistAsBlacklist")) {
                // In blacklist mode only listed commands go on to the spam check; otherwise listed
                // commands are the ones let through unchecked.
                if (!plugin.cmdWhitelist.contains(cmdName))
                    return;
            } else {
                if (plugin.cmdWhitelist.contains(cmdName))
                    return;
            }                

            int ticks = tools.checkChatTicks(player.getName(), "command", event.getMessage());
            // Equivalent to ticks >= triggerCNum, so with triggerCNum 5 the fifth counted command
            // is the first one cancelled.
            if (ticks > (plugin.triggerCNum - 1)) {
                player.sendMessage(ChatColor.RED + plugin.config.getString("spamWarningText"));
                event.setCancelled(true);
            }
        }
    }


    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerChat(PlayerChatEvent event) {
        Player user = event.getPlayer();
        if(mutedPlayers.contains(user)) {
            user.sendMessage(ChatColor.AQUA + "[STAB] " + ChatColor.RED + plugin.config.getString("muteMsg"));
            event.setCancelled(true);
            return;
        }

        // Once the log holds ten lines, capacity minus size is zero, so the oldest line is dropped
        // before appending and the log stays at ten entries.
        if ((chatLog.capacity() - chatLog.size()) != 0)
            chatLog.add("<" + user.getName() + "> " + event.getMessage());
        else {
            chatLog.remove(0);
            chatLog.add("<" + user.getName() + "> " + event.getMessage());
        }

        // check for spam
        tools.checkChatTicks(event.getPlayer().getName(),"chat", event.getMessage());

        // log chat to file if enabled
        if(plugin.config.getBoolean("logChat")) {
            Date date = new Date();
            LogManipulation.appendToFile(plugin.chatFile, "[" + dateFormat.format(date) + "][" + user.getName() + "] => " + event.getMessage());
        }

        new Logging( plugin, event.getMessage());

        // Disallow chatting on login if enabled
        if(plugin.config.getBoolean("noChatOnLogin") && builders.get(user.getName()).justLoggedIn) {
            user.sendMessage(ChatColor.RED + plugin.config.getString("loginMuteMsg"));
            event.setCancelled(true);
            event.setMessage("");
            event.setPlayer(null);
        }

        if(!user.isOp() && !user.hasPermission("stab.Admin")) {
            if (plugin.config.getBoolean("kickForAllCaps")){
                if(event.getMessage().length() >= plugin.config.getInt("msgLengthForCapsDetection")) {
                    int numCaps = tools.checkForCaps(event.getMessage());
                    // With a 20-character message, 20 × 0.55 = 11, so 11 or more capitals trigger
                    // the kick.
                    if(numCaps >= (event.getMessage().length() * 0.55))
                        user.kickPlayer(plugin.config.getString("capsMsg"));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(final PlayerJoinEvent event) 
    {    
        final Player player = event.getPlayer();
        if(plugin.config.getBoolean("announceFirstLogin"))
            new NewUserWelcomer(plugin, player);
        if(plugin.config.getBoolean("useLoginLogoutMessages"))
                event.setJoinMessage(ChatColor.AQUA + "[STAB] " + ChatColor.YELLOW + "[" + player.getName() + "]" + " has joined.");
        
        // Recomputed on both join and quit, so it follows every change in the set of online
        // players.
        tools.calculateTimeOffset();
        tools.initBuilder(player);
        
        // notify admins of players sharing an address, then log the address
        Thread  ipLogger =  new Thread(new Runnable() {
            public void run() {
                String pAdd = player.getAddress().toString();
                StringTokenizer tokenizer = new StringTokenizer(pAdd, ":");
                pAdd = tokenizer.nextToken().substring(1);
                for(int i = 0; i < plugin.bukkit.getOnlinePlayers().length; i++) {
                    String oAdd = plugin.bukkit.getOnlinePlayers()[i].getAddress().toString();
                    tokenizer = new StringTokenizer(oAdd, ":");
                    oAdd = tokenizer.nextToken().substring(1);
                    if(plugin.bukkit.getOnlinePlayers()[i] == null
                            || player == null
                            || !oAdd.equals(pAdd)
                            || player.getName().equals(plugin.bukkit.getOnlinePlayers()[i].getName()))
                        continue;
                    else {
                        tools.notifyAdmin(player, plugin.bukkit.getOnlinePlayers()[i].getPlayer());
                        // Stops after the first other player sharing the address, so admins get
                        // one notification per join.
                        break;
                    }
                }
                // Each "displayName @ address" pair is written to the log file at most once; the
                // whole file is scanned for an existing line first.
                if(plugin.config.getBoolean("logIPs") && !ipString.contains(player.getName())) {
                    try {
                        boolean contains = false;
                        Scanner scn = new Scanner(plugin.logFile);
                        String ipStr = player.getDisplayName() + " @ " + pAdd;
                        while (scn.hasNextLine()) {
                            String line = scn.nextLine();
                            if (line.contains(ipStr)) {
                                contains = true;
                                break;
                            }
                        }
                        scn.close();
                        if (!contains)
                            LogManipulation.appendToFile(plugin.logFile, ipStr);
                    } catch (IOException e) { }
                }    

	        // Check for ban/mute
        	try {
                    // The tables are regenerated after every join; a NullPointerException raised
                    // there is caught and reported in the server log instead of ending the thread.
                    if(bannedPlayers != null)
                        tools.generateBannedPlayers();
        	    if(mutedPlayers != null)
        	        tools.generateMutedPlayers();
        	} catch (NullPointerException n) {
	            plugin.log.info("[STAB] Error generating Hash @ generateBannedPlayers();");
		}
            }
        });
        ipLogger.start();
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        if(plugin.config.getBoolean("useLoginLogoutMessages"))
                event.setQuitMessage(ChatColor.AQUA + "[STAB] " + ChatColor.YELLOW + "[" + player.getName() + "]" + " has quit.");
        tools.calculateTimeOffset();
    }
}
