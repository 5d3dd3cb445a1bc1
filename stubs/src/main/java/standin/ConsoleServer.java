// Stand-in for the Minecraft server (not Bukkit's or Mojang's code): it loads the plugin jars in
// ./plugins and plays the host's part for them, driven by lines typed at its console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class ConsoleServer implements Server, ConsoleCommandSender {
	static final File BANNED_NAMES = new File("banned-players.txt");
	static final File BANNED_IPS = new File("banned-ips.txt");
	static final File PLAYERS = new File("players.txt");
	static final String USAGE = "Console lines: join NAME [IP] | quit NAME | chat NAME TEXT | cmd NAME /COMMAND ARGS"
			+ " | op NAME | perm NAME NODE | any other line is a console command | stop";

	final Set<String> bannedNames = Collections.synchronizedSet(new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
	final Set<String> bannedIps = Collections.synchronizedSet(new TreeSet<String>());
	private final Map<String, StandInPlayer> players = new ConcurrentHashMap<String, StandInPlayer>();
	private final Plugins plugins = new Plugins(this);
	private int joins = 1;
	/** Runs the plugins' sync tasks; each holds the server's lock, as console lines do, so none runs beside one. */
	private final ExecutorService mainThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Server thread");
		t.setDaemon(true);
		return t;
	});
	private final AtomicInteger tasks = new AtomicInteger();

	static {
		Logger root = Logger.getLogger("");
		for (Handler h : root.getHandlers()) root.removeHandler(h);
		root.addHandler(new Handler() {
			public void publish(LogRecord r) {
				print("[" + r.getLevel() + "] " + r.getMessage());
				if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public static void main(String[] args) throws IOException {
		ConsoleServer server = new ConsoleServer();
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && server.handle(line)) {
		}
		if (line == null) server.handle("stop");
		System.exit(0);
	}

	/** Prints a line for the console, colour codes shown as &amp;x. */
	static void print(String line) {
		System.out.println(line.replace('\u00A7', '&'));
	}

	public ConsoleServer() {
		Bukkit.setServer(this);
	}

	/** Reads the ban lists and the known players, then loads and enables every jar in ./plugins. */
	public void start() throws IOException {
		read(BANNED_NAMES, bannedNames);
		read(BANNED_IPS, bannedIps);
		if (PLAYERS.exists()) {
			for (String name : Files.readAllLines(PLAYERS.toPath())) player(name).firstJoin = 1;
		}
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) jars = new File[0];
		Arrays.sort(jars);
		List<Plugin> loaded = new ArrayList<Plugin>();
		for (File jar : jars) {
			try {
				loaded.add(plugins.loadPlugin(jar));
			} catch (Exception e) {
				print("[SEVERE] " + e.getMessage() + ": " + e.getCause());
			}
		}
		for (Plugin p : loaded) plugins.enablePlugin(p);
		print("[INFO] Done. " + USAGE);
	}

	/** Carries out one console line; false once the server has stopped. */
	public synchronized boolean handle(String line) {
		String[] w = line.trim().split(" +", 3);
		String verb = w[0];
		if (verb.isEmpty()) return true;
		int needs = switch (verb) {
		case "join", "quit", "op" -> 2;
		case "chat", "cmd", "perm" -> 3;
		default -> 0;
		};
		if (w.length < needs) {
			print(USAGE);
			return true;
		}
		if (needs == 0) {
			plugins.call(new ServerCommandEvent(this, line.trim()));
			if (!line.trim().equalsIgnoreCase("stop")) {
				dispatchCommand(this, line.trim());
				return true;
			}
			for (JavaPlugin p : plugins.plugins) plugins.disablePlugin(p);
			savePlayers();
			return false;
		}
		StandInPlayer p = player(w[1]);
		if (verb.equals("join")) join(p, w.length > 2 ? w[2] : "127.0.0.1");
		else if (verb.equals("op")) p.op = true;
		else if (verb.equals("perm")) p.permissions.add(w[2].toLowerCase());
		else if (!p.online) print(p.getName() + " is not online");
		else if (verb.equals("quit")) leave(p);
		else if (verb.equals("chat")) chat(p, w[2]);
		else command(p, w[2].startsWith("/") ? w[2] : "/" + w[2]);
		return true;
	}

	/** Joins from the address IP, the port being the player's own. */
	private void join(StandInPlayer p, String ip) {
		if (p.online) {
			print(p.getName() + " is already online");
			return;
		}
		if (p.isBanned() || bannedIps.contains(ip)) {
			print(p.getName() + " can't join: banned");
			return;
		}
		try {
			p.address = new InetSocketAddress(InetAddress.getByName(ip), 50000 + p.getEntityId());
		} catch (IOException e) {
			print("Not an address: " + ip);
			return;
		}
		plugins.call(new PlayerLoginEvent(p));
		p.online = true;
		joins++;
		if (p.firstJoin == 0) p.firstJoin = joins;
		String message = plugins.call(new PlayerJoinEvent(p, p.getName() + " joined the game.")).getJoinMessage();
		if (message != null && p.online) print(message);
	}

	/** Takes the player off the server and tells the plugins. */
	void leave(StandInPlayer p) {
		p.online = false;
		String message = plugins.call(new PlayerQuitEvent(p, p.getName() + " left the game.")).getQuitMessage();
		if (message != null) print(message);
	}

	private void chat(StandInPlayer p, String text) {
		AsyncPlayerChatEvent async = plugins.call(new AsyncPlayerChatEvent(p, text));
		if (async.isCancelled()) return;
		PlayerChatEvent chat = plugins.call(new PlayerChatEvent(p, async.getMessage()));
		if (!chat.isCancelled()) print("[chat] <" + p.getDisplayName() + "> " + chat.getMessage());
	}

	private void command(StandInPlayer p, String line) {
		PlayerCommandPreprocessEvent event = plugins.call(new PlayerCommandPreprocessEvent(p, line));
		if (!event.isCancelled()) dispatchCommand(p, event.getMessage().substring(1));
	}

	private StandInPlayer player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name, players.size() + 1));
	}

	private static void read(File file, Set<String> into) throws IOException {
		if (!file.exists()) file.createNewFile();
		for (String line : Files.readAllLines(file.toPath())) {
			if (!line.isBlank()) into.add(line.trim());
		}
	}

	/** Adds or removes an entry of a ban list and writes the list to its file. */
	void ban(Set<String> list, File file, String entry, boolean banned) {
		synchronized (list) {
			if (banned) list.add(entry);
			else list.remove(entry);
			try {
				Files.write(file.toPath(), new ArrayList<String>(list));
			} catch (IOException e) {
				print("[SEVERE] Could not write " + file + ": " + e);
			}
		}
	}

	/**
	 * Only the declared commands of enabled plugins run here, with no built-in server commands or
	 * aliases, and an onCommand that returns false sends no usage text, unlike Bukkit, which
	 * handles all three.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] w = commandLine.trim().split(" +");
		String label = w[0].toLowerCase();
		for (JavaPlugin p : plugins.plugins) {
			if (p.isEnabled() && p.getCommands().contains(label)) {
				try {
					p.onCommand(sender, new org.bukkit.command.Command(label), w[0], Arrays.copyOfRange(w, 1, w.length));
				} catch (Throwable t) {
					print("[SEVERE] Unhandled exception executing '" + commandLine + "' in " + p.getName() + ": " + t);
					t.printStackTrace(System.out);
				}
				return true;
			}
		}
		sender.sendMessage("Unknown command. Type \"help\" for help.");
		return false;
	}

	public PluginManager getPluginManager() {
		return plugins;
	}

	public int broadcastMessage(String message) {
		// The message only goes to the console here, while Bukkit also sends it to every online
		// player; the count returned is still the number of online players.
		print("[broadcast] " + message);
		return getOnlinePlayers().length;
	}

	public Player[] getOnlinePlayers() {
		return players.values().stream().filter(p -> p.online).toArray(Player[]::new);
	}

	/** Answers for any name, whether or not it has played. */
	public OfflinePlayer getOfflinePlayer(String name) {
		return player(name);
	}

	/** The players who first joined before the latest join. */
	public OfflinePlayer[] getOfflinePlayers() {
		// Unlike Bukkit, which gives everyone who has ever played, this stub drops whoever has the
		// newest firstJoin: players read from players.txt get firstJoin 1 while joins is 1, so
		// they are missing until a join, after which joins is 2 and that new player (firstJoin 2)
		// is the one left out.
		int latest = joins;
		return players.values().stream().filter(p -> p.firstJoin > 0 && p.firstJoin < latest).toArray(OfflinePlayer[]::new);
	}

	/** The online player with this name, else the one with the shortest name starting with it. */
	public Player getPlayer(String name) {
		Player found = getPlayerExact(name);
		if (found != null) return found;
		for (Player p : getOnlinePlayers()) {
			if (p.getName().toLowerCase().startsWith(name.toLowerCase())
					&& (found == null || p.getName().length() < found.getName().length())) found = p;
		}
		return found;
	}

	public Player getPlayerExact(String name) {
		StandInPlayer p = players.get(name.toLowerCase());
		return p != null && p.online ? p : null;
	}

	public BukkitScheduler getScheduler() {
		// The task runs on a separate daemon thread as soon as it gets the server's lock, rather
		// than on the next server tick as in Bukkit.
		return (plugin, task) -> {
			int id = tasks.incrementAndGet();
			mainThread.execute(() -> {
				synchronized (this) {
					try {
						if (plugin.isEnabled()) task.run();
					} catch (RuntimeException e) {
						print("[WARNING] Task #" + id + " for " + plugin.getName() + " generated an exception: " + e);
					}
				}
			});
			return id;
		};
	}

	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	public void banIP(String address) {
		ban(bannedIps, BANNED_IPS, address, true);
	}

	/** Writes the names of everyone who has played to players.txt. */
	public void savePlayers() {
		List<String> names = new ArrayList<String>();
		for (StandInPlayer p : players.values()) {
			if (p.firstJoin > 0) names.add(p.getName());
		}
		try {
			Files.write(PLAYERS.toPath(), names);
			print("[INFO] Saved " + names.size() + " players");
		} catch (IOException e) {
			print("[SEVERE] Could not save players: " + e);
		}
	}

	public String getServerName() {
		return "Stand-in Server";
	}

	public int getMaxPlayers() {
		// Fixed at 20 in this stub, where Bukkit reads the limit from the server's settings.
		return 20;
	}

	public String getMotd() {
		return "A Minecraft Server";
	}

	public void sendMessage(String message) {
		print("[console] " + message);
	}

	public boolean isOp() {
		return true;
	}

	public boolean hasPermission(String name) {
		return true;
	}
}
