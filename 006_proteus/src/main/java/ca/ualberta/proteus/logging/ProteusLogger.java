/*
 * One shared instance sends debug, info and warn messages to the log4j logger
 * "ca.ualberta.proteus"; getLogger returns it.
 */
package ca.ualberta.proteus.logging;

import org.apache.log4j.Logger;

/**
 * The program-wide logger, over log4j.
 */
public class ProteusLogger {

	private static final ProteusLogger instance = new ProteusLogger();

	private final Logger logger = Logger.getLogger("ca.ualberta.proteus");

	public static ProteusLogger getLogger() {
		return instance;
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void log(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}
}
