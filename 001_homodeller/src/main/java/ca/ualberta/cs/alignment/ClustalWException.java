package ca.ualberta.cs.alignment;

/**
 * ClustalW could not be run, or its alignment could not be read.
 */
public class ClustalWException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClustalWException(String message) {
		super(message);
	}

	public ClustalWException(String message, Throwable cause) {
		super(message, cause);
	}
}
