package ca.ualberta.cs.homodeller;

/**
 * All exceptions related to producing a Homology model are represented
 * by this class.
 */
public class HomodellerException extends Exception {
	private static final long serialVersionUID = -83074314216395619L;

	public HomodellerException(String message) {
		super(message);
	}

	public HomodellerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The detail message becomes cause.toString(), or null when cause is null.
	 */
	public HomodellerException(Throwable cause) {
		super(cause);
	}
}
