// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.plugin;

public class UnknownDependencyException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
