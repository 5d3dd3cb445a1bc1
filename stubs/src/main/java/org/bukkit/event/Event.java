// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.event;

public abstract class Event {
	/** The old registration API: which event a PlayerListener method receives. */
	public enum Type {
		PLAYER_CHAT, PLAYER_JOIN, PLAYER_QUIT
	}

	/** The old registration API: handlers run from Lowest to Monitor. */
	public enum Priority {
		Lowest, Low, Normal, High, Highest, Monitor
	}
}
