// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	/** Runs task on the server's main thread as soon as it is free, if plugin is still enabled; returns the task's id. */
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task);
}
