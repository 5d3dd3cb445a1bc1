// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.plugin;

import java.io.File;

public interface PluginLoader {
	Plugin loadPlugin(File file) throws InvalidPluginException, UnknownDependencyException;

	void disablePlugin(Plugin plugin);
}
