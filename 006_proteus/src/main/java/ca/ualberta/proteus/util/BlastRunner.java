package ca.ualberta.proteus.util;

import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * Runs a BLAST search with the legacy NCBI commands named in the configuration
 * (blastall.command, blastpgp.command) and reads its query-anchored report with MyBlastParser.
 * The settings are read when run() is called.
 */
public class BlastRunner implements Runnable {
	private static final Logger logger = Logger.getLogger(BlastRunner.class);

	private final BlastSettings settings;
	private File queryFile;
	private File outputFile;
	private File pssmFile;
	private List<GappedSequence> alignedResult = new ArrayList<GappedSequence>();

	public BlastRunner(BlastSettings settings) {
		this.settings = settings;
	}

	public void run() {
		alignedResult = new ArrayList<GappedSequence>();
		try {
			queryFile = File.createTempFile("blast", ".fa");
			outputFile = new File(queryFile.getPath() + ".out");
			OutputStream out = new FileOutputStream(queryFile);
			try {
				// named QUERY, which MyBlastParser gives the query row
				SeqIOTools.writeFasta(out, new SimpleSequence(settings.getSequence(), "", "QUERY", null));
			} finally {
				out.close();
			}

			Config config = Config.getConfig();
			double evalue = settings.getEvalue() != null ? settings.getEvalue()
					: Double.parseDouble(config.getStringValue("blast.evalue", "10"));
			String hits = config.getStringValue("num_alignments", "250");
			List<String> command = new ArrayList<String>();
			if (settings.getBlastType() == BlastSettings.BLASTTYPE.PSIBLAST) {
				command.add(config.getStringValue("blastpgp.command"));
				command.add("-j");
				command.add("3");
				command.add("-h");
				command.add("" + evalue);
				// the profile of the last round as a text matrix; none when nothing was found
				pssmFile = new File(queryFile.getPath() + ".pssm");
				command.add("-Q");
				command.add(pssmFile.getPath());
			} else {
				command.add(config.getStringValue("blastall.command"));
				command.add("-p");
				command.add("blastp");
			}
			// no low-complexity filter (-F F): it would mask whole short, repetitive chains
			String[] options = { "-d", settings.getDatabase(), "-i", queryFile.getPath(), "-e", "" + evalue, "-F", "F", "-m", "4",
					"-v", hits, "-b", hits, "-o", outputFile.getPath() };
			for (String option : options) {
				command.add(option);
			}
			logger.debug(command);
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			int exit = process.waitFor();
			if (exit != 0 || !outputFile.exists()) {
				logger.error("BLAST search of " + settings.getDatabase() + " failed (" + exit + ")");
				return;
			}
			new MyBlastParser().parseBlastResult(settings.getSequence(), outputFile, alignedResult);
		} catch (Exception e) {
			logger.error("BLAST search failed", e);
			alignedResult = new ArrayList<GappedSequence>();
		}
	}

	/**
	 * The query row, named QUERY, and one row per hit, all the same length; each hit's
	 * annotation holds its "e-value" (Double) and bit "score" (Integer). Empty when nothing was
	 * found.
	 */
	public List<GappedSequence> getAlignedResult() {
		return alignedResult;
	}

	/** The residues each hit aligned, without gaps, with the hit's annotation. */
	public List<Sequence> getUnalignedResult() {
		List<Sequence> result = new ArrayList<Sequence>();
		for (GappedSequence row : alignedResult) {
			if (!row.getName().equals("QUERY")) {
				try {
					Sequence s = ProteinTools.createProteinSequence(row.getSourceSymbolList().seqString(), row.getName());
					for (Object key : row.getAnnotation().keys()) {
						s.getAnnotation().setProperty(key, row.getAnnotation().getProperty(key));
					}
					result.add(s);
				} catch (Exception e) {
					logger.warn("Skipping hit " + row.getName(), e);
				}
			}
		}
		return result;
	}

	/** The query as FASTA, named QUERY. */
	public File getQueryFile() {
		return queryFile;
	}

	/** PSI-BLAST's last position-specific scoring matrix as text (-Q); null for other searches. */
	public File getPssmFile() {
		return pssmFile;
	}

	/** Deletes the query and profile files, and BLAST's report unless the settings keep it. */
	public void cleanupTempFiles() {
		for (File f : new File[] { queryFile, pssmFile }) {
			if (f != null) {
				f.delete();
			}
		}
		if (outputFile != null && !settings.isKeepOutput()) {
			outputFile.delete();
		}
	}
}
