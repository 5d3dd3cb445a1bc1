// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.util.config.Configuration;

/** Base class of a plugin; the server's loader calls initialize before enabling it. */
public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginLoader loader;
	private String name;
	private String version;
	private Set<String> commands;
	private File dataFolder;
	private boolean enabled;
	private Configuration configuration;

	public final void initialize(Server server, PluginLoader loader, String name, String version,
			Set<String> commands, File dataFolder) {
		this.server = server;
		this.loader = loader;
		this.name = name;
		this.version = version;
		this.commands = commands;
		this.dataFolder = dataFolder;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	/** Marks the plugin enabled or disabled, then calls onEnable or onDisable. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) onEnable();
			else onDisable();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/** The lower-case command names that plugin.yml declares. */
	public Set<String> getCommands() {
		return commands;
	}

	public Server getServer() {
		return server;
	}

	public PluginLoader getPluginLoader() {
		return loader;
	}

	/** The data folder's config.yml, loaded on first use. */
	public Configuration getConfiguration() {
		if (configuration == null) {
			configuration = new Configuration(new File(dataFolder, "config.yml"));
			configuration.load();
		}
		return configuration;
	}
}
