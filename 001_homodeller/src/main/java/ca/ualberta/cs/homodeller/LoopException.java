package ca.ualberta.cs.homodeller;

/**
 * 
 * Represents an unspecified error during homology modelling when modelling a loop.
 * 
 */
public class LoopException extends Exception {

	/**
	 * Fixed serial version ID for serialized instances.
	 */
	private static final long serialVersionUID = 6411344757542890929L;

	public LoopException() {
		super();
	}
	
	public LoopException(String message) {
		super(message);
	}
}
