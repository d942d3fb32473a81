package ca.ualberta.proteus.util;

/**
 *         Thrown when attempting to synchronize (call waitFor) on a process
 *         before the process completes.
 */

public class ProcessNotCompleteException extends RuntimeException {

	/**
	 * Create a basic exception.
	 */
	public ProcessNotCompleteException(String s) {
		super(s);
	}

	/**
	 * Attaches an exception retrieved from further up the chain.
	 */
	public ProcessNotCompleteException(Throwable cause) {
		// The cause is kept so its stack trace is printed with this exception.
		super(cause);
	}
}
