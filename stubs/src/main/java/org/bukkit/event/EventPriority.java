// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
