package ca.ualberta.cs.homodeller;

/**
 * Represents an inability to find an appropriate loop from the database.
 * 
 *
 */
public class LoopNotFoundException extends LoopException {

	private static final long serialVersionUID = 375136298776729143L;


	/**
	 * LoopInserter.run catches this for a gap and lists the gap as unfilled.
	 */
	public LoopNotFoundException(String msg) {
		super(msg);
	}
	
	public LoopNotFoundException() {
		super();
	}
	
}
