// Stand-in for the Bukkit API (written for the STAB plugins, not Bukkit's code): only what they call.
package org.bukkit.util.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The old YAML configuration: flat keys in one file. The getters that take a default store it
 * when the key is missing, so a later save writes it.
 */
public class Configuration {
	private final File file;
	private Map<String, Object> root = new LinkedHashMap<String, Object>();
	private String header;

	public Configuration(File file) {
		this.file = file;
	}

	/** Reads the file; a missing or unreadable file leaves the configuration empty. */
	public void load() {
		root = new LinkedHashMap<String, Object>();
		if (!file.exists()) return;
		try (Reader in = new FileReader(file)) {
			Object data = new Yaml().load(in);
			if (data instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) root.put(String.valueOf(e.getKey()), e.getValue());
			}
		} catch (Exception e) {
			System.out.println("[WARNING] Could not load " + file + ": " + e);
		}
	}

	/** Writes the header and every key; returns false when the file can't be written. */
	public boolean save() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file)) {
			if (header != null) out.write(header.endsWith("\n") ? header : header + "\n");
			new Yaml(options).dump(root, out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setProperty(String path, Object value) {
		root.put(path, value);
	}

	public String getString(String path) {
		Object value = root.get(path);
		return value == null ? null : value.toString();
	}

	public String getString(String path, String def) {
		return getOrStore(path, def).toString();
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = getOrStore(path, def);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public int getInt(String path, int def) {
		Object value = getOrStore(path, def);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	private Object getOrStore(String path, Object def) {
		Object value = root.get(path);
		if (value == null) {
			root.put(path, def);
			return def;
		}
		return value;
	}
}
