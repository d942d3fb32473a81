/*
 * Predicts an N-terminal signal peptide by writing the start of a sequence to a temporary FASTA
 * file and scanning it with the configured hmmpfam program against an organism-specific model. The
 * first scan always uses the Gram-positive model at E-value 0.25. For Gram-negative or eukaryotic
 * organisms, a second scan with that organism's model at E-value 1 runs only when the first
 * annotation is not all blanks. Each scan's output is parsed by HMMPFamReader into a cleavage
 * position and turned into a per-residue annotation over the full sequence. The temporary file is
 * deleted in the finally block.
 */
package ca.ualberta.proteus.program.hmmpfam;

import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ExecUtils;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.symbol.IllegalSymbolException;

public class HMMPFamRunner {

	private Sequence sequence;
	private Organism organism = Organism.GRAM_POSITIVE;
	private Logger logger = Logger.getLogger(HMMPFamRunner.class);

	/**
	 * Maps each organism to the config key whose value is the path of its HMM file.
	 */
	private static final Map<Organism, String> organisms = new HashMap<Organism, String>();
	static final char SIGNAL_PEPTIDE = 'S';
	static final char CLEAVAGE_SITE = 'c';
	static final char NOTHING = ' ';
	/**
	 * Maximum prefix length sent to hmmpfam.
	 */
	static final int PEPTIDE_CUTOFF = 60;

	static {
		organisms.put(Organism.GRAM_NEGATIVE, "GRAM-");
		organisms.put(Organism.GRAM_POSITIVE, "GRAM+");
		organisms.put(Organism.EUKARYOTIC, "EUK");
	}

	public HMMPFamRunner(Sequence sequence, Organism organism) {
		this.sequence = sequence;
		this.organism = organism;
	}

	/**
	 * Discards the annotated result; callers wanting it use runHMMPFam.
	 */
	public void run() {
		runHMMPFam();
	}

	public StructureAnnotatedSequence runHMMPFam() {

		File tempFile = null;
		try {

			// The file holds the truncated FASTA and is removed once the scans finish.
			tempFile = File.createTempFile("sptm", ".in");
			FileOutputStream blastfile = new FileOutputStream(tempFile);
			try {

				String protein;

				// only the N-terminal part of the sequence is scanned
				if (sequence.length() > PEPTIDE_CUTOFF)
					protein = sequence.subStr(1, PEPTIDE_CUTOFF + 1);
				else {
					protein = sequence.seqString();
				}
				SeqIOTools
						.writeFasta(blastfile, ProteinTools
								.createProteinSequence(protein, sequence
										.getName()));
			} catch (IllegalSymbolException e) {
				e.printStackTrace();
			}
			blastfile.close();
			StructureAnnotatedSequence gramPositive = getSequence(
					Organism.GRAM_POSITIVE, tempFile, 0.25);
			StructureAnnotatedSequence gramNegative = null;
			StructureAnnotatedSequence eukaryotic = null;
			switch (organism) {
			// Both second-scan cases return the Gram-positive result when it is null or blank;
			// otherwise they return the second scan's result, which may itself be null.
			case GRAM_NEGATIVE:
				if (gramPositive != null
						&& !"".equals(gramPositive.getStructureAnnotation()
								.seqString().trim()))
					gramNegative = getSequence(organism, tempFile, 1);
				else
					return gramPositive;

				return gramNegative;

			case GRAM_POSITIVE:
			default:
				return gramPositive;

			case EUKARYOTIC:
				if (gramPositive != null
						&& !"".equals(gramPositive.getStructureAnnotation()
								.seqString().trim()))
					eukaryotic = getSequence(organism, tempFile, 1);
				else
					return gramPositive;

				return eukaryotic;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (tempFile != null)
				tempFile.delete();
		}

		// Reached only after an IOException.
		return null;
	}

	/**
	 * Runs one scan and builds the annotation. The command is "<hmmpfam> -E <eValue> <hmm file>
	 * <input file>", so eValue 0.25 gives "-E 0.25".
	 */
	private StructureAnnotatedSequence getSequence(Organism organism,
			File tempFile, double eValue) {
		String output = null;
		try {
			Config config = Config.getConfig();
			String path = config.getStringValue("hmmpfam");
			String hmmPath = Config.getConfig().getStringValue(
					organisms.get(organism));

			String cmd = path + " -E " + eValue + " " + hmmPath + " "
					+ tempFile;
			Process proc = ExecUtils.exec(cmd, 1000, 30000);

			StreamHandler errorReader = new StreamHandler(
					proc.getErrorStream(), "ERROR");

			StreamHandler outputReader = new StreamHandler(
					proc.getInputStream(), "OUTPUT");

			errorReader.start();
			outputReader.start();

			// A nonzero exit prints the command and error text and returns null without parsing.
			int exitVal = proc.waitFor();
			if (exitVal != 0) {
				System.err.println(cmd);
				System.err.println("HMMPFam failed "
						+ errorReader.getInputString());
				return null;
			}
			// Waits for the output thread to finish, so the whole report is captured before
			// parsing.
			outputReader.join();
			output = outputReader.getInputString();
			BufferedReader reader = new BufferedReader(new StringReader(
					outputReader.getInputString()));
			HMMPFamReader hmmReader = new HMMPFamReader();
			Integer cleavageSite = hmmReader
					.parseSignalOutput(sequence, reader);
			// The cleavage site is a 1-based position: residues before it get 'S', the site itself
			// 'c', and the rest blank. Example: site 24 fills indices 0 to 22 with 'S' and index
			// 23 with 'c'. The string spans the full sequence, not just the scanned prefix.
			if (cleavageSite != null) {
				char[] c = new char[sequence.length()];
				Arrays.fill(c, NOTHING);
				Arrays.fill(c, 0, cleavageSite - 1, SIGNAL_PEPTIDE);

				c[cleavageSite - 1] = CLEAVAGE_SITE;

				String str = new String(c);
				return new StructureAnnotatedSequence(sequence, str);
			} else {
				char[] c = new char[sequence.length()];
				Arrays.fill(c, NOTHING);
				String str = new String(c);
				return new StructureAnnotatedSequence(sequence, str);
			}

		}

		catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Reached only after an exception; output is still null if the failure came before the
		// report was read.
		logger.debug(output);
		return null;

	}

}
