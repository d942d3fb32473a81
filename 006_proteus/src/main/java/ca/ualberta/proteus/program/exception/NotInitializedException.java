/*
 * Unchecked exception without message; callers need not declare it.
 */
package ca.ualberta.proteus.program.exception;

public class NotInitializedException extends RuntimeException {
	public NotInitializedException() {
	}
}
