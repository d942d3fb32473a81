package ca.ualberta.proteus.util;

/**
 * Callback for callers that want to be told when a program run ends.
 */
public interface CompletionListener {
	
	/**
	 * This method is called when a program has completed running.
	 * 
	 * @param completed True if the program completed successfully.
	 * @param message Output text string.
	 */
	public void onComplete(boolean completed, String message);
}
