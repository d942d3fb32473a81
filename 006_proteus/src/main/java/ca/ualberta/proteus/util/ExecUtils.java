package ca.ualberta.proteus.util;

import java.io.File;
import java.io.IOException;

/**
 * Starts outside programs with a time limit.
 */
public class ExecUtils {

	/** Starts the command in the working directory; see exec(String, File, int, int). */
	public static Process exec(String cmd, int pollMs, int timeoutMs) throws IOException {
		return exec(cmd, null, pollMs, timeoutMs);
	}

	/**
	 * Starts the command (split at white space) in the directory and returns its process; a
	 * watchdog, looking every pollMs, ends the process once it has run for timeoutMs.
	 */
	public static Process exec(String cmd, File dir, final int pollMs, final int timeoutMs) throws IOException {
		final Process process = Runtime.getRuntime().exec(cmd, null, dir);
		final long end = System.currentTimeMillis() + timeoutMs;
		Thread watchdog = new Thread("watchdog: " + cmd) {
			public void run() {
				while (process.isAlive()) {
					if (System.currentTimeMillis() > end) {
						process.destroy();
						return;
					}
					try {
						Thread.sleep(pollMs);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watchdog.setDaemon(true);
		watchdog.start();
		return process;
	}
}
