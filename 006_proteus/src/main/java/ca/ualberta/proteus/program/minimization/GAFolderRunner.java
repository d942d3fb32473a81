/*
 * Runs the external GAFolder program to minimize a protein structure and reads back the result.
 * The structure given to the constructor is written as PDB text to a temporary input file. The
 * executable path is read from the homodeller configuration. The program runs with its own
 * directory as the working directory, and its output file is parsed into a new structure. Every
 * failure is logged or printed and turns into a null result.
 */
package ca.ualberta.proteus.program.minimization;

import ca.ualberta.proteus.biojava.PDBFileParser;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.ExecUtils;
import ca.ualberta.proteus.util.GenericProgramRunner;
import ca.ualberta.cs.homodeller.ProteusStructureImpl;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Structure;

public class GAFolderRunner extends GenericProgramRunner implements EnergyMinimizer {
	/**
	 * Passed to GAFolder as the -it value.
	 */
	private static final int iterations = 20;
	/**
	 * Converted to milliseconds for ExecUtils.exec: 30 minutes gives 1,800,000.
	 */
	private static final int timeout  = 30;	// minutes
	private static Logger logger = Logger.getLogger(GAFolderRunner.class);
	private Structure structure;

	public GAFolderRunner(Structure model) {
		this.structure = model;
	}

	/**
	 * The minimized structure is discarded here, so callers that need it use getMinimizedStructure
	 * or runGAFolder.
	 */
	public void run() {
		runGAFolder();
	}

	/**
	 * Returns the parsed output of GAFolder, or null if the program exits non-zero, the output
	 * file cannot be parsed, or an I/O error or interrupt occurs.
	 */
	public Structure runGAFolder() {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String path = config.getStringValue("gafolder");
		File tempFile;
		try {
			tempFile = File.createTempFile("gafolder", ".in");
			writeStructureToFile(tempFile);
			tempFile.deleteOnExit();

			File outfile = File.createTempFile("gafolder", ".out");
			outfile.deleteOnExit();

			File dir = new File(path);
			assert (dir.exists()) : "GAFolder file specified does not exist";
			// The working directory becomes the folder holding the executable, not the process's
			// current directory.
			dir = dir.getParentFile().getAbsoluteFile();

			String cmd = path + " -it " + iterations + " -pdb " + tempFile.getPath()
				+ " -o " + outfile.getPath();

			Process proc = ExecUtils.exec(cmd, dir, 1000, 1000 * 60 * timeout);
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");

			// Both pipes are drained on their own threads before waitFor, so the child cannot
			// stall on a full output buffer.
			errorReader.start();
			outputReader.start();

			int exitVal = proc.waitFor();

			if (exitVal != 0) {
				System.err.println(cmd);
				System.err.println("GAFolder failed " + errorReader.getInputString());
				return null;
			}

			// waitFor only covers process exit, so this loop also waits for the stdout reader to
			// finish before its captured text is read.
			while (!outputReader.isFinished()) {
				Thread.sleep(10);
			}

			String output = outputReader.getInputString();
			logger.debug(output);

			BufferedReader reader = new BufferedReader(new FileReader(outfile));
			try {
				PDBFileParser parser = new PDBFileParser();
				return new ProteusStructureImpl(parser.parsePDBFile(reader));

			} catch (Exception e) {
				logger.error("Problem parsing GAFolder output file");
				logger.error("Cmd: " + cmd);
			} finally {
				reader.close();
			}

		} catch (IOException e) {
			logger.error("", e);
		} catch (InterruptedException e) {
			logger.error("", e);
		}
		return null;
	}

	private void writeStructureToFile(File tempFile) throws FileNotFoundException {
		PrintWriter writer = new PrintWriter(tempFile);
		writer.print(structure.toPDB());
		writer.close();
	}

	/**
	 * Each call launches GAFolder again; results are not cached.
	 */
	@Override
	public Structure getMinimizedStructure() {
		return runGAFolder();
	}
}
