package ca.ualberta.proteus.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class can take in streams from STDIN and STDOUT and handle them
 * appropriately. It formats streams and can write information out to an
 * OutputStream if the constructor is given one other than null. Otherwise, with
 * IO processes it stores the whole stream in a buffer.
 */
public class StreamHandler extends Thread {
	InputStream is; // input stream
	String type; // type input (ERROR,OUTPUT)
	OutputStream os = null; // output stream
	/**
	 * Each line is stored with "\n", so "\r\n" endings become "\n" and a last line without a
	 * terminator gains one.
	 */
	StringBuilder inputString = new StringBuilder(); // location to store input
														// stream if external
														// stream not specified
	boolean showedMsg = false; // has shown message
	/**
	 * This is set when the stream ends and also after an IOException, so it does not mean the
	 * whole stream was read.
	 */
	boolean finished = false; // has finished

	/**
	 * Creates a stream handler from a stream and type. By default it assumes an
	 * output stream type. This is equivalent to calling
	 * "StreamHandler(is,type,null);"
	 * 
	 * @param is
	 *            stream to work with
	 * @param type
	 *            type of stream
	 */
	public StreamHandler(InputStream is, String type) {
		this(is, type, null);
	}

	/**
	 * Creates a stream handler from a stream, type, and external writer. if
	 * redirect is a valid OutputStream, creates a stream handler that will
	 * write to the stream. redirect can be null.
	 * 
	 * @param is
	 *            stream to work on
	 * @param type
	 *            type of stream
	 * @param redirect
	 *            optional OutputStream. if redirect is a valid OutputStream,
	 *            then contents are written to Stream.
	 */
	public StreamHandler(InputStream is, String type, OutputStream redirect) {
		this.is = is;
		this.type = type;
		this.os = redirect;
	}

	/**
	 * Reads the input stream until it ends.
	 */
	@Override
	synchronized public void run() {
		try {
			PrintWriter pw = null;
			if (usingExternalBuffer()) // if using an external buffer, create a
										// writer
				pw = new PrintWriter(os);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);

			String line = null;
			// Reading until the end keeps a process that writes to this stream from stalling on a
			// full pipe.
			while ((line = br.readLine()) != null) {
				if (usingExternalBuffer()) { // if external buffer, only write
												// to buffer
					assert (pw != null);
					pw.println(line);
					// Each line is flushed so that redirected output appears as it arrives.
					pw.flush();
				} else
					// otherwise write to internal buffer
					inputString.append(line).append("\n");

				// error-handling when trying to write out a really long string
				// to memory
				if (!usingExternalBuffer() && inputString.length() > (1 << 24)
						+ 1 && !showedMsg) {
					System.err
							.println("JVM will not support string this long!");
					System.err.flush();
					showedMsg = true;
				}

			}

			if (usingExternalBuffer()) {
				assert (pw != null);
				// The writer is flushed but not closed, so the redirect stream stays open for its
				// owner.
				pw.flush();
			}

		} // try
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		finished = true;
	}// run

	// Helper Routines

	/**
	 * Returns true if using an external output stream. Returns false if using a
	 * buffer.
	 * 
	 * @return true if using an external output stream. Returns false if using a
	 *         buffer.
	 */
	private boolean usingExternalBuffer() {
		return os != null;

	}

	/**
	 * Gets the input string. Throws IllegalArgumentException if an external
	 * output stream is used instead of the buffer.
	 * 
	 * @return input string
	 */
	public synchronized String getInputString() {
		// Text is kept only when no redirect stream was given.
		if (usingExternalBuffer())
			throw new IllegalArgumentException(
					"Assigned a print writer instead, input not kept in string!");
		return inputString.toString();
	}// getInputString

	/**
	 * Returns true if the thread was finished already.
	 */
	public boolean isFinished() {
		return finished;
	}// isFinished

}
