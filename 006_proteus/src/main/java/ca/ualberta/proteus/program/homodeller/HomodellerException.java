package ca.ualberta.proteus.program.homodeller;

/**
 * Java exception for Homodeller usage
 * <p>
 * This is a convenience class for grouping Homodeller common exceptions. Usage of this class allows us to localize all
 * exceptions to one place instead of dealing with several exception in the package.
 * <p>
 * 
 */
public class HomodellerException extends Exception {
  /**
   * Creates a new <code>HomodellerException</code> with the given message.
   * 
   * @param message the message to include
   */
  public HomodellerException(String message) {
    super(message);
  }

  /**
   * Creates a new <code>HomodellerException</code> with the given message and causing exception.
   * 
   * @param message the message to include
   * @param cause the causing exception
   */
  public HomodellerException(String message, Throwable cause) {
    // Keeps the cause, so its stack trace is chained into this exception.
    super(message, cause);
  }

  /**
   * Creates a new <code>HomodellerException</code> with the given causing exception.
   * 
   * @param cause the causing exception
   */
  public HomodellerException(Throwable cause) {
    // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
    super(cause);
  }
}
