// Stand-in for the Minecraft server's plugin host (not Bukkit's code): loads plugin jars, enables
// and disables them, and delivers events to their listeners in priority order.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerListener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginLoader;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Plugins implements PluginManager, PluginLoader {
	private record Handler(Plugin plugin, Class<?> type, int priority, Consumer<Event> call) {
	}

	private final Server server;
	final List<JavaPlugin> plugins = new CopyOnWriteArrayList<JavaPlugin>();
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	Plugins(Server server) {
		this.server = server;
	}

	/** Reads plugin.yml (name, main, version, commands) from the jar and makes the main class. */
	public Plugin loadPlugin(File file) throws InvalidPluginException {
		try (JarFile jar = new JarFile(file)) {
			ZipEntry entry = jar.getEntry("plugin.yml");
			if (entry == null) throw new IllegalArgumentException("no plugin.yml");
			Map<?, ?> yml;
			try (InputStream in = jar.getInputStream(entry)) {
				yml = new Yaml().load(in);
			}
			String name = (String) yml.get("name");
			Set<String> commands = new LinkedHashSet<String>();
			if (yml.get("commands") instanceof Map<?, ?> declared) {
				for (Object command : declared.keySet()) commands.add(command.toString().toLowerCase());
			}
			URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
			JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
			plugin.initialize(server, this, name, String.valueOf(yml.get("version")), commands, new File("plugins", name));
			return plugin;
		} catch (Exception e) {
			throw new InvalidPluginException("Cannot load " + file, e);
		}
	}

	public Plugin getPlugin(String name) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getName().equals(name)) return plugin;
		}
		return null;
	}

	/** Enables a plugin; a loaded one takes the place of a disabled plugin of the same name. */
	public void enablePlugin(Plugin plugin) {
		JavaPlugin p = (JavaPlugin) plugin;
		if (p.isEnabled()) return;
		plugins.removeIf(old -> old != p && old.getName().equals(p.getName()) && !old.isEnabled());
		if (!plugins.contains(p)) plugins.add(p);
		ConsoleServer.print("[INFO] Enabling " + p.getName() + " v" + p.getVersion());
		try {
			p.setEnabled(true);
		} catch (Throwable t) {
			ConsoleServer.print("[SEVERE] Error while enabling " + p.getName() + ": " + t);
			t.printStackTrace(System.out);
		}
	}

	/** Calls onDisable and unregisters the plugin's listeners. */
	public void disablePlugin(Plugin plugin) {
		JavaPlugin p = (JavaPlugin) plugin;
		if (!p.isEnabled()) return;
		ConsoleServer.print("[INFO] Disabling " + p.getName());
		try {
			p.setEnabled(false);
		} catch (Throwable t) {
			ConsoleServer.print("[SEVERE] Error while disabling " + p.getName() + ": " + t);
			t.printStackTrace(System.out);
		}
		// Only the plugin's event handlers are dropped here, while Bukkit's disablePlugin also
		// cancels the plugin's scheduled tasks and unregisters its services.
		handlers.removeIf(h -> h.plugin() == p);
	}

	public void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin) {
		// Only PlayerListener objects with chat, join and quit events are handled here, while
		// Bukkit's registerEvent maps many more event types and listener kinds.
		PlayerListener l = (PlayerListener) listener;
		Consumer<Event> call = switch (type) {
		case PLAYER_CHAT -> e -> l.onPlayerChat((PlayerChatEvent) e);
		case PLAYER_JOIN -> e -> l.onPlayerJoin((PlayerJoinEvent) e);
		case PLAYER_QUIT -> e -> l.onPlayerQuit((PlayerQuitEvent) e);
		};
		Class<?> eventType = switch (type) {
		case PLAYER_CHAT -> PlayerChatEvent.class;
		case PLAYER_JOIN -> PlayerJoinEvent.class;
		case PLAYER_QUIT -> PlayerQuitEvent.class;
		};
		handlers.add(new Handler(plugin, eventType, priority.ordinal(), call));
	}

	/** Registers each @EventHandler method for the event class that it takes. */
	public void registerEvents(Listener listener, Plugin plugin) {
		// getMethods finds only public methods, so non-public @EventHandler methods are never
		// registered here, while Bukkit also registers declared non-public handler methods.
		for (Method m : listener.getClass().getMethods()) {
			EventHandler annotation = m.getAnnotation(EventHandler.class);
			if (annotation == null || m.getParameterCount() != 1) continue;
			handlers.add(new Handler(plugin, m.getParameterTypes()[0], annotation.priority().ordinal(), e -> {
				try {
					m.invoke(listener, e);
				} catch (InvocationTargetException x) {
					throw new RuntimeException(x.getCause());
				} catch (IllegalAccessException x) {
					throw new RuntimeException(x);
				}
			}));
		}
	}

	/** Hands the event to every handler of its exact class, lowest priority first. */
	<T extends Event> T call(T event) {
		handlers.stream().filter(h -> h.type() == event.getClass()).sorted(Comparator.comparingInt(Handler::priority))
				.forEach(h -> {
					try {
						h.call().accept(event);
					} catch (RuntimeException e) {
						ConsoleServer.print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to "
								+ h.plugin().getName() + ": " + e);
						(e.getCause() != null ? e.getCause() : e).printStackTrace(System.out);
					}
				});
		return event;
	}
}
