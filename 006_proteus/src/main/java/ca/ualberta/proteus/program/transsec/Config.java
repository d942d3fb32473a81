package ca.ualberta.proteus.program.transsec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Named configurations, each a set of keys and values kept in a file in Java's XML properties
 * format. The default configuration is the file proteus.config in the working directory (the
 * Proteus directory), or else proteus.config.default, unless setDefaultFile names another.
 * <p>
 * A value may name other values as ${key}: a key of the same configuration, or else a Java
 * system property such as ${user.dir}; they are expanded when the value is read.
 */
public class Config {
	private static final Logger logger = Logger.getLogger(Config.class);

	public static final String DEFAULT = "DEFAULT";
	private static final String CONFIG_FILE = "proteus.config";
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	private static final Map<String, Config> configs = new HashMap<String, Config>();
	private static String defaultFile;

	private final Properties values = new Properties();
	private String file;
	private boolean changed;

	private Config(String file) {
		setConfigFile(file);
	}

	/** The default configuration. */
	public static synchronized Config getConfig() {
		Config config = configs.get(DEFAULT);
		if (config == null) {
			String file = defaultFile;
			if (file == null) {
				file = new File(CONFIG_FILE).exists() ? CONFIG_FILE : CONFIG_FILE + ".default";
			}
			config = new Config(file);
			configs.put(DEFAULT, config);
		}
		return config;
	}

	/** The configuration of that name, read from the file the first time it is asked for. */
	public static synchronized Config getConfig(String name, String file) {
		Config config = configs.get(name);
		if (config == null) {
			config = new Config(file);
			configs.put(name, config);
		}
		return config;
	}

	/** Makes the default configuration the one in this file. */
	public static synchronized void setDefaultFile(String file) {
		defaultFile = file;
		configs.remove(DEFAULT);
	}

	/**
	 * In a web application, the default configuration is the file that the context parameter
	 * "proteus.config" names, a path inside the application such as /WEB-INF/proteus.config.
	 */
	public static void initializeFromWebContext(ServletContext context) {
		String path = context.getInitParameter(CONFIG_FILE);
		if (path != null) {
			String realPath = context.getRealPath(path);
			setDefaultFile(realPath != null ? realPath : path);
		}
	}

	/**
	 * Makes this configuration use the file. While it holds no unsaved changes, its values are
	 * read anew from the file (none if there is no such file); otherwise they are kept, to be
	 * written there by writeConfig.
	 */
	public synchronized void setConfigFile(String file) {
		this.file = file;
		if (changed) {
			return;
		}
		values.clear();
		if (new File(file).exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					values.loadFromXML(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				logger.error("Could not read configuration " + file, e);
			}
		}
	}

	/** Writes the values to the configuration's file. */
	public synchronized void writeConfig() {
		try {
			File f = new File(file);
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			OutputStream out = new FileOutputStream(f);
			try {
				values.storeToXML(out, "Proteus configuration");
			} finally {
				out.close();
			}
			changed = false;
		} catch (IOException e) {
			logger.error("Could not write configuration " + file, e);
		}
	}

	public synchronized boolean isChanged() {
		return changed;
	}

	public synchronized boolean contains(String key) {
		return values.containsKey(key);
	}

	/**
	 * @throws IllegalArgumentException when there is no such key
	 */
	public synchronized String getStringValue(String key) {
		String value = values.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException(key + ": not in configuration " + file);
		}
		return expand(value, 0);
	}

	public synchronized String getStringValue(String key, String defaultValue) {
		return contains(key) ? getStringValue(key) : defaultValue;
	}

	/** False for a missing key. */
	public synchronized boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(getStringValue(key, "false").trim());
	}

	public synchronized int getIntValue(String key, int defaultValue) {
		return contains(key) ? Integer.parseInt(getStringValue(key).trim()) : defaultValue;
	}

	public synchronized void setStringValue(String key, String value) {
		if (!value.equals(values.getProperty(key))) {
			values.setProperty(key, value);
			changed = true;
		}
	}

	/** Replaces ${name} by the value of that key, or else of that system property. */
	private String expand(String value, int depth) {
		if (depth > 20) {
			throw new IllegalArgumentException("Circular reference in " + value);
		}
		Matcher m = VARIABLE.matcher(value);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String replacement = values.getProperty(name);
			if (replacement != null) {
				replacement = expand(replacement, depth + 1);
			} else {
				replacement = System.getProperty(name, m.group());
			}
			m.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(result);
		return result.toString();
	}
}
