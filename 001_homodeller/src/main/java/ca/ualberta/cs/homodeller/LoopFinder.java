package ca.ualberta.cs.homodeller;

/**
 * 
 * Interface representing something which finds loops.
 * 
 */
public interface LoopFinder {

	/**
	 * Returns the best loop found.
	 */
	public Loop getBestLoop() throws LoopException;
	
}
