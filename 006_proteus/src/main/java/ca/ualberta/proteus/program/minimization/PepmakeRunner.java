/*
 * Runs the external pepmake program on a protein structure and parses the PDB file it writes. The
 * command line is built from an Options object: optional torsion fixing and optional gap closure
 * with anchor residues and a threshold. runPepmake assembles the flags and _runPepmake appends the
 * output path, launches the process and collects its streams. Non-zero exit, a reported
 * gap-closure failure, parse errors, I/O errors and interrupts all give null.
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

public class PepmakeRunner extends GenericProgramRunner implements EnergyMinimizer {
	private static final int timeout  = 20;	// minutes
	private static Logger logger = Logger.getLogger(PepmakeRunner.class);
	private Structure structure;
	private Options options;

	/**
	 * A null options argument is rejected at once, because runPepmake dereferences it on every
	 * run.
	 */
	public PepmakeRunner(Structure model, Options options) {
		if (options == null) {
			throw new IllegalArgumentException("Options parameter can't be null");
		}
		this.structure = model;
		this.options = options;
	}

	@Override
	public void run() {
		runPepmake();
	}

	/**
	 * Flags are appended in a fixed order before -pdb. For example, with fixTorsionAngles set,
	 * closeGap set, N=5, C=12 and threshold 0, the command is "<path> -t  -g 5 12 -pdb <in>". The
	 * -o flag is added later.
	 */
	public Structure runPepmake() {
		try {
			Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
			String path = config.getStringValue("pepmake");

			File tempFile = File.createTempFile("pepmake", ".in");
			writeStructureToFile(tempFile);
			tempFile.deleteOnExit();

			File outfile = File.createTempFile("pepmake", ".out");
			outfile.deleteOnExit();

			String cmd = path;
			if (options.fixTorsionAngles) {
				cmd += " -t ";
			}
			if (options.closeGap) {
				// Gap closure needs at least the C-anchor; -1 is the "unset" value from Options.
				// This exception is not an IOException, so it escapes to the caller.
				if (options.res_index_C == -1) {
					throw new IllegalArgumentException("C-anchor residue not specified when closing gap with PepMake.");
				}

				cmd += " -g ";
				// The N-anchor is optional: when it is -1 only the C index follows -g.
				if (options.res_index_N != -1) {
					cmd += options.res_index_N + " ";
				}
				cmd += options.res_index_C;
				// A zero threshold leaves out -gt entirely.
				if (options.gap_threshold != 0) {
					cmd += " -gt " + options.gap_threshold + " ";
				}
			}
			cmd += " -pdb " + tempFile.getPath();

			return _runPepmake(path, cmd, outfile);
		} catch (IOException e) { e.printStackTrace(); }
		return null;
	}

	/**
	 * The command is logged before -o is appended, so the debug line does not show the output
	 * path.
	 */
	private Structure _runPepmake(String path, String cmd, File outfile) {
		logger.debug("Running Pepmake: " + cmd);
		cmd += " -o " + outfile.getPath();

		try {
			File dir = new File(path);
			assert (dir.exists()) : "pepmake file specified does not exist";
			// The child runs inside the directory that contains the pepmake executable.
			dir = dir.getParentFile().getAbsoluteFile();

			System.err.println(cmd);
			Process proc = ExecUtils.exec(cmd, dir, 1000, 1000 * 60 * 20); // 20 mins
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");

			// Both streams are consumed on background threads before waitFor so the child cannot
			// block writing to a full pipe.
			errorReader.start();
			outputReader.start();

			int exitVal = proc.waitFor();

			if (exitVal != 0) {
				System.err.println(cmd);
				System.err.println("pepmake failed " + errorReader.getInputString());
				return null;
			}

			// The output text must be complete before the next step searches it.
			while (!outputReader.isFinished()) {
				Thread.sleep(10);
			}

			String output = outputReader.getInputString();
			logger.debug(output);

			String error = errorReader.getInputString();
			logger.debug(error);
			// pepmake can exit with code 0 and still report in stdout that closure failed. This
			// check turns that case into null instead of parsing whatever output file was left.
			if (options.closeGap &&
				output.contains("Gap closure failed")) {
				return null;
			}

			BufferedReader reader = new BufferedReader(new FileReader(outfile));
			try {
				PDBFileParser parser = new PDBFileParser();
				return new ProteusStructureImpl(parser.parsePDBFile(reader));

			} catch (Exception e) {
				logger.error("Problem parsing pepmake output file");
				logger.error("Cmd: " + cmd);
			} finally {
				// A close failure is only logged, so it cannot replace the structure already being
				// returned.
				try { reader.close(); } catch (IOException e) { logger.error("", e); }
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

	@Override
	public Structure getMinimizedStructure() {
		return runPepmake();
	}


	@SuppressWarnings("unused")
	static public class Options {
		public boolean fixTorsionAngles;
		public boolean closeGap;
		public int res_index_N;
		public int res_index_C;
		public double gap_threshold;

		public Options() {
			fixTorsionAngles = false;
			closeGap = false;
			res_index_N = -1;
			res_index_C = -1;
			gap_threshold = 0;
		}
	}
}
