/*
 * Serves as the base for runners that start external programs. Each concrete subclass's fully
 * qualified name is looked up in external_programs.properties to find its command. Settings from
 * an installed directory, keyed by a short name, replace those entries. Subclasses record the exit
 * code through setExitValue, and success reads it back.
 */
package ca.ualberta.cs.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class GenericProgramRunner implements Runnable {
	
	public static final int WRAPPER_ERROR = 777;
	
	private static final Properties properties = new Properties();
	
	static {
		try {
			InputStream stream=GenericProgramRunner.class.getClassLoader().getResourceAsStream("external_programs.properties");
			properties.load(stream);
			stream.close();
			// An installed Proteus directory names the programs by short key: PhiPsiRunner by
			// "phipsi", Homodeller by "homodeller".
			Properties installed = Config.installed();
			for (String clazz : properties.stringPropertyNames()) {
				// For example, a.b.PhiPsiRunner becomes "phipsirunner" and then "phipsi".
				String key = clazz.substring(clazz.lastIndexOf('.') + 1).toLowerCase().replace("runner", "");
				if (installed.containsKey(key))
					properties.setProperty(clazz, installed.getProperty(key));
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError("Could not read external_programs.properties.");
		}
	}
	
	protected String getCommand() {
		String clazz = this.getClass().getName();
		String command = properties.getProperty(clazz);

		if (command == null) {
			throw new IllegalArgumentException("There is no command for '"+clazz+"'.");
		}

		// The command must be the path of an existing file, and it is checked each time it is
		// requested.
		if (!new File(command).exists()) { 
			throw new IllegalArgumentException("'"+command+"' is not a valid program for '"+clazz+"'.");
		}
		
		return command;
	}
	
	
	private Integer exitValue;
	
	public Integer getExitValue() {
		return exitValue;
	}
	
	protected void setExitValue(int value) {
		exitValue = value;
	}
	
	
	/**
	 * Call this only after setExitValue, because exitValue stays null until then and unboxing it
	 * would throw.
	 */
	public boolean success() {
		return exitValue.intValue() == 0;
	}
	
}
