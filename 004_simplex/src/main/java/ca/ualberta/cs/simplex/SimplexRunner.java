/*
 * Runs an external simplex program to build a loop between two boundary residues, then reads back
 * the chain it produces. A constructor writes or accepts a boundary PDB file and a loop PDB file
 * and deletes any old output next to the command. run() then starts the command with both absolute
 * paths, using the command's parent directory as its working directory, and waits at most TIMEOUT
 * through executeCommandLine. The Worker thread waits for the process while two drain threads
 * collect its stderr and stdout, which are logged only when the run fails. After a successful run,
 * getLoop parses the output file.
 */
package ca.ualberta.cs.simplex;

import ca.ualberta.cs.util.GenericProgramRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBFileParser;

public class SimplexRunner extends GenericProgramRunner {
	// Logger
	private static final Logger logger = Logger.getLogger(SimplexRunner.class);

    // internal state
    private File boundaryFile;
	private File loopFile;

    // the amount of time to wait before giving up on a simplex run
    static final int TIMEOUT = 20000;  // 20 seconds
	
	/**
	 * Writes pre_post.pdb and result.pdb into the current working directory of this JVM,
	 * overwriting any earlier copies, so two runners built this way in the same directory share
	 * those files.
	 */
	public SimplexRunner(Group pre, Group post, Chain loop) 
		throws FileNotFoundException {
		// create a new File for holding the boundary structure
		boundaryFile = new File("pre_post.pdb");
        writeBoundaryFile(pre, post);

		// create loop file
		loopFile = new File("result.pdb");
		writeLoopFile(loop);
        
        // Removes a previous run's simplex_output so that getLoop cannot return a result this run
        // did not produce.
        if (getOutputFile().exists()) getOutputFile().delete();
	}

    public SimplexRunner(File boundaryFile, File loopFile) {
        this.boundaryFile = boundaryFile;
        this.loopFile = loopFile;

        // any output left over from an earlier run is deleted
        if (getOutputFile().exists()) {
        	getOutputFile().delete();
        }
    }

    /**
     * pre is added before post, so the boundary file lists the residues in that order.
     */
    private void writeBoundaryFile(Group pre, Group post) 
        throws FileNotFoundException {
        // write out the two boundary positions to a file
        ChainImpl boundaryChain = new ChainImpl();
        boundaryChain.addGroup(pre);
        boundaryChain.addGroup(post);
        Structure boundaryStructure = new StructureImpl();
        boundaryStructure.addChain(boundaryChain);
        writeStructureFile(boundaryStructure, boundaryFile);
    }

	private void writeLoopFile(Chain loop) 
        throws FileNotFoundException {
		// write out the loop to a file
		Structure loopStructure = new StructureImpl();
		loopStructure.addChain(loop);
        writeStructureFile(loopStructure, loopFile);
	}

    /**
     * Creating the PrintWriter truncates an existing file, or creates a new one, and throws
     * FileNotFoundException if the file cannot be opened.
     */
    private void writeStructureFile(Structure s, File f) 
        throws FileNotFoundException {
        PrintWriter pw = new PrintWriter(f);
        pw.print(s.toPDB());
        pw.close();
    }

	@Override
	public void run() {
		// These checks only matter for the File constructor, because the Group constructor always
		// sets both fields.
		if (boundaryFile == null) {
            logger.error("No boundary file specified.");
			return;
		}
		if (loopFile == null) {
            logger.error("No loop file specified.");
			return;
		}

		// try to build loop
		try {
			// Despite its name, cwd is the command file itself; its parent directory becomes the
			// process's working directory and also holds simplex_output.
			File cwd = new File(getCommand());
			logger.debug(getCommand()
                         + " " + boundaryFile.getAbsolutePath()
                         + " " + loopFile.getAbsolutePath()
                         + " " + cwd.getParentFile().getPath());
			Worker worker = executeCommandLine( 
				new String[] {getCommand(), // command to run
                              boundaryFile.getAbsolutePath(),// arg passed to command
                              loopFile.getAbsolutePath()
				}, // end of command to run
				null, // no environment variables
				// the command's directory is the working directory of this process
                cwd.getParentFile(),
                TIMEOUT
				); // end of call to execute

			// executeCommandLine only returns a worker whose exit has been set, so this unboxing
			// always has a value.
			setExitValue(worker.exit);
			worker.process.getOutputStream().close();
            // exit code 1 is treated as a successful run
            if (getExitValue() == 1) {
                setExitValue(0); 
            }

				// On failure, stderr and then stdout are replayed line by line at debug level,
				// from text captured before the process ended.
				if (getExitValue() != 0) {
                    logger.error("Error: The external simplex process did not complete successfully");
					logger.debug("");
					logger.debug("STDERR");
            		BufferedReader stderr = new BufferedReader(new StringReader(worker.errText.toString()));
            		String line = null;
            		while ((line = stderr.readLine()) != null) {
            			logger.debug(line);
            		}
					logger.debug("");
					logger.debug("STDOUT");
            		BufferedReader stdout = new BufferedReader(new StringReader(worker.outText.toString()));
            		line = null;
            		while ((line = stdout.readLine()) != null) {
            			logger.debug(line);
            		}
				}
		} catch (IOException e) {
            logger.error("Wrapper failed for " + boundaryFile.getPath() + " AND " + loopFile.getPath(), e);
            // 777 marks a failure of the wrapper itself, separate from any exit code of the
            // program, and it also triggers the cleanup below.
            setExitValue(777);
		} catch (InterruptedException e) {
            logger.error("Wrapper failed for " + boundaryFile.getPath() + " AND " + loopFile.getPath(), e);
            setExitValue(777);
        } catch (TimeoutException e) {
            logger.error("Wrapper failed for " + boundaryFile.getPath() + " AND " + loopFile.getPath(), e);
            setExitValue(777);
        }
		// clean up
        if (getExitValue() != 0 && getOutputFile().exists()) {
			// After this deletion, a call to getLoop on a failed run throws FileNotFoundException
			// instead of parsing stale or partial output.
			getOutputFile().delete();
		}
	}

    public File getBoundaryFile() {
        return boundaryFile;
    }

    public File getLoopFile() {
        return loopFile;
    }

    /**
     * Meant to be called after run() has left exit value 0. It returns chain 0 of the parsed
     * output, and the stream is closed even when parsing throws.
     */
    public Chain getLoop() throws IOException {
		// get the loop
		PDBFileParser parser = new PDBFileParser();
		FileInputStream in = new FileInputStream(getOutputFile());
		try {
			return parser.parsePDBFile(in).getChain(0);
		} finally {
			in.close();
		}
    }

    /**
     * For example, a command of /opt/simplex/run gives /opt/simplex/simplex_output.
     */
    private File getOutputFile() {
        return new File(new File(getCommand()).getParentFile(),"simplex_output");
    }

    /**
     * exit stays null until the process has ended and both output streams are fully read, which is
     * how executeCommandLine tells completion from a timeout.
     */
    private static class Worker extends Thread {
        private final Process process;
        private Integer exit;
        private final StringBuffer outText = new StringBuffer();
        private final StringBuffer errText = new StringBuffer();
		
        private Worker(Process process) {
            this.process = process;
        }

        /**
         * Each stream is read on its own thread so the child process cannot stall on a full pipe
         * buffer; each line is stored with a trailing newline, and an IOException just ends the
         * read.
         */
        private static Thread drain(final InputStream in, final StringBuffer sink) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sink.append(line).append('\n');
                            }
                        } finally {
                            reader.close();
                        }
                    } catch (IOException ignore) {
                        // stream ended
                    }
                }
            };
            t.start();
            return t;
        }

        @Override
        public void run() {
            Thread errDrain = drain(process.getErrorStream(), errText);
            Thread outDrain = drain(process.getInputStream(), outText);
            try {
                int code = process.waitFor();
                // The drains are joined before exit is assigned, so a caller that sees exit set
                // also sees complete outText and errText.
                errDrain.join();
                outDrain.join();
                exit = code;
            } catch (InterruptedException ignore) {
                return;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Kills the child process if it is still alive when the worker is garbage-collected.
            process.destroy();
            super.finalize();
        }
    }

    /**
     * timeout is in milliseconds and goes straight to Thread.join, so a timeout of 0 waits without
     * limit; with TIMEOUT, a process still running after 20000 ms is destroyed and a
     * TimeoutException is thrown.
     */
    public static Worker executeCommandLine(String[] cmdString,
                                            String[] envp,
                                            File dir,
                                            long timeout)
        throws IOException, InterruptedException, TimeoutException {
        Process process = 
            Runtime.getRuntime().exec(cmdString, envp, dir); // start the process
        Worker worker = new Worker(process);
        worker.start();
        try {
            worker.join(timeout);
            if (worker.exit != null) {
                return worker;
            } else {
                process.destroy();
                worker.interrupt();
                throw new TimeoutException();
            }
        } catch(InterruptedException ex) {
            // The worker is stopped, and the caller's interrupt flag is restored before the
            // InterruptedException is rethrown, so code further up can still see the interrupt.
            worker.interrupt();
            Thread.currentThread().interrupt();
            throw ex;
        }
    }

}
