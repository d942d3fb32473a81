package ca.ualberta.proteus.util;

import java.io.File;

/**
 * GenericProgramRunner is a base class for threads that will run
 * command-line programs (such as BLAST and ClustalW).
 * 
 */
public abstract class GenericProgramRunner extends Thread {
	
	/** Flag that can be used to determine if a run is completed. */
	protected volatile boolean finished = false;

	/** Directory name where program results will be stored. */
	protected final String RUN_DATA_DIR = "rundata";
	
	/**
	 * Base class constructor.
	 */
	public GenericProgramRunner() {
		// The field initialiser already sets false; this repeats it.
		finished = false;		
	}
	
	/** Entry point for the thread that needs to be overridden. */
	public abstract void run();
	
	/**
	 * Returns true if the program has completed running.
	 * 
	 * @return True if the run is complete.
	 */
	public boolean isFinished() {
		return finished;
	}
	
	/**
	 * Generates a unique id that can be used by programs to store the results of 
	 * their runs in a uniquely named file. The id is based on a combination of the current
	 * time, and the thread id of the calling process.
	 * 
	 * @return The uniquely generated file name.
	 */
	protected String getUniqueIdentifier() {
		// The two numbers are joined with no separator, e.g. time 1000 and thread 12 give
		// "100012".
		return String.valueOf(System.currentTimeMillis())
				+ String.valueOf(Thread.currentThread().getId());
	}
	
	/**
	 * Ensures that the rundata directory exists and creates it if it doesn't.
	 */
	protected void ensureRunDataDirExists() {
		// The relative path resolves against the working directory; mkdir creates only the last
		// level and its result is ignored.
		File tmpDir = new File(RUN_DATA_DIR);
		if(!tmpDir.exists())
			tmpDir.mkdir();
	}
}
