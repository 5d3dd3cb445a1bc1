// Stand-in for a player on the Minecraft server (not Bukkit's code): one object per name for the
// server's life, driven from the console.
package standin;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class StandInPlayer implements Player {
	private final ConsoleServer server;
	private final String name;
	private final int entityId;
	volatile boolean online;
	volatile boolean op;
	final Set<String> permissions = ConcurrentHashMap.newKeySet();
	volatile InetSocketAddress address;
	/** The number of the join at which this player first joined; 0 if never. */
	volatile int firstJoin;

	StandInPlayer(ConsoleServer server, String name, int entityId) {
		this.server = server;
		this.name = name;
		this.entityId = entityId;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return name;
	}

	public int getEntityId() {
		return entityId;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public boolean isOnline() {
		return online;
	}

	public Player getPlayer() {
		return online ? this : null;
	}

	public boolean isOp() {
		return op;
	}

	/** Ops hold every permission, others only those granted. */
	public boolean hasPermission(String permission) {
		return op || permissions.contains(permission.toLowerCase());
	}

	public void sendMessage(String message) {
		ConsoleServer.print("[to " + name + "] " + message);
	}

	public void kickPlayer(String message) {
		if (!online) return;
		ConsoleServer.print("[kick " + name + "] " + message);
		server.leave(this);
	}

	public boolean isBanned() {
		return server.bannedNames.contains(name);
	}

	public void setBanned(boolean banned) {
		server.ban(server.bannedNames, ConsoleServer.BANNED_NAMES, name, banned);
	}

	public long getPlayerTimeOffset() {
		return 0;
	}
}
