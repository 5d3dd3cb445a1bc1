// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
