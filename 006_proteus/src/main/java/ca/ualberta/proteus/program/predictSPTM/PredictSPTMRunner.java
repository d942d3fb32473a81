/*
 * Runs the external predictSPTM program to predict signal peptides for one sequence. The sequence
 * is written as FASTA to a temporary file. The program is launched with input, output and
 * organism-class flags, and its output file is parsed by PredictSPTMReader. Any failure is printed
 * or logged and gives null.
 */
package ca.ualberta.proteus.program.predictSPTM;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ExecUtils;
import ca.ualberta.proteus.util.GenericProgramRunner;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

public class PredictSPTMRunner extends GenericProgramRunner {
	private Sequence sequence;
	/**
	 * The constructor always overwrites this default, even with the value passed in.
	 */
	private Organism organism = Organism.EUKARYOTIC;
	private Logger logger = Logger.getLogger(PredictSPTMRunner.class);

	/**
	 * Maps each Organism to the literal argument passed after -c. An organism missing from the map
	 * would produce the text "null" in the command.
	 */
	private static final Map<Organism, String> organisms;
	static {
		organisms = new HashMap<Organism, String>();
		organisms.put(Organism.GRAM_NEGATIVE, "gram-");
		organisms.put(Organism.GRAM_POSITIVE, "gram+");
		organisms.put(Organism.EUKARYOTIC, "euk");
	}
	public PredictSPTMRunner(Sequence sequence, Organism organism) {
		this.sequence = sequence;
		this.organism = organism;
	}

	@Override
	public void run() {
		runSPTM();
	}

	/**
	 * Returns the annotated sequence, or null on non-zero exit, an empty parse, an I/O error, an
	 * interrupt or a ParseException.
	 */
	public StructureAnnotatedSequence runSPTM() {
		Config config = Config.getConfig();
		String path = config.getStringValue("sptm");

		File tempFile;
		try {
			tempFile = File.createTempFile("sptm", ".in");
			tempFile.deleteOnExit();

			File outfile = File.createTempFile("sptm", ".out");
			outfile.deleteOnExit();

			FileOutputStream blastfile = new FileOutputStream(tempFile);
			SeqIOTools.writeFasta(blastfile, sequence);
			blastfile.close();

			String cmd = path + " -i " + tempFile.getPath();
			cmd += " -o " + outfile.getPath();
			cmd += " -c " + organisms.get(organism);
			// Unlike the minimization runners, this call passes no working directory.
			Process proc = ExecUtils.exec(cmd, 1000, 30000);
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");

			// Stream readers start before waitFor so the child's pipes keep draining while it
			// runs.
			errorReader.start();
			outputReader.start();

			int exitVal = proc.waitFor();

			if (exitVal != 0) {
				System.err.println(cmd);
				System.err.println("predictSPTM failed " + errorReader.getInputString());
				return null;
			}

			while (!outputReader.isFinished()) {
				Thread.sleep(10);
			}

			String output = outputReader.getInputString();
			logger.debug(output);

			BufferedReader reader = new BufferedReader(new FileReader(outfile));

			PredictSPTMReader sptmreader = new PredictSPTMReader();
			StructureAnnotatedSequence result;
			// The reader is closed whether parsing succeeds or throws.
			try {
				result = sptmreader.parseSignalOutput(reader);
			} finally {
				reader.close();
			}
			// A null result means the output held no ">" header, so the error is logged and
			// control falls through to return null.
			if (result != null) {
				return result;

			} else {
				logger.error("Problem parsing SPTM output file");
				logger.error("Cmd: " + cmd);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
}
