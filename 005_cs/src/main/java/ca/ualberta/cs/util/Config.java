package ca.ualberta.cs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads and manages property information for configuration.
 */
public class Config extends Properties {

	private static final long serialVersionUID = 7560662917166931106L;

	private static final Config properties;
	
	static {
		// A read failure stops the class from loading, so no getter can be used afterwards.
		try {
			properties = new Config();
			
			InputStream stream = Config.class.getClassLoader().getResourceAsStream("config.properties");
			properties.load(stream);
			stream.close();
			properties.putAll(installed());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e.getMessage());
		}
	}
	
	private Config() {
		// do nothing.
	}

	/**
	 * The settings of an installed Proteus directory, config/homodeller.xml in the working
	 * directory (written by its Setup), with ${user.dir} filled in; none elsewhere. They take
	 * the place of the class path's settings of the same name.
	 */
	static Properties installed() throws IOException {
		Properties settings = new Properties();
		File file = new File("config/homodeller.xml");
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			settings.loadFromXML(in);
			in.close();
			for (String key : settings.stringPropertyNames()) {
				settings.setProperty(key, settings.getProperty(key).replace("${user.dir}", System.getProperty("user.dir")));
			}
		}
		return settings;
	}
	
	public static final String getString(String key) {
		return getValue(key);
	}
	
	public static final boolean getBoolean(String key) {
		String value = getValue(key);
		
		// Only exact lowercase "true" or "false" pass; "TRUE" or "yes" throw.
		if ("true".equals(value)) {
			return true;
		} else if ("false".equals(value)) {
			return false;
		} else {
			String msg = value + ": Only true/false are valid values.";
			throw new IllegalArgumentException(msg);
		}
	}
	
	private static final String getValue(String key) {
		String value = properties.getProperty(key);
		
		// A missing key throws rather than returning null.
		if (value == null) {
			throw new IllegalArgumentException(key + ": Property not found.");
		} else {
			return value;
		}
	}
}
