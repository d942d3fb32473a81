package ca.ualberta.cs.alignment;

import ca.ualberta.cs.util.GenericProgramRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * Aligns sequences with the clustalw program named in external_programs.properties. The
 * sequences' names are the labels of the alignment, in the order given.
 */
public class ClustalWRunner extends GenericProgramRunner {
	private static final Logger logger = Logger.getLogger(ClustalWRunner.class);

	private final List<Sequence> sequences;
	private File alnFile;

	public ClustalWRunner(List<Sequence> sequences) {
		this.sequences = sequences;
	}

	/**
	 * Writes the sequences as FASTA to a temporary file and runs clustalw on it, which writes the
	 * .aln file beside it. The exit value is clustalw's, or WRAPPER_ERROR.
	 */
	public void run() {
		try {
			File input = File.createTempFile("clustalw", ".fa");
			input.deleteOnExit();
			String base = input.getPath().substring(0, input.getPath().length() - 3);
			alnFile = new File(base + ".aln");
			alnFile.deleteOnExit();
			new File(base + ".dnd").deleteOnExit();

			OutputStream out = new FileOutputStream(input);
			try {
				for (Sequence s : sequences) {
					SeqIOTools.writeFasta(out, s);
				}
			} finally {
				out.close();
			}

			// clustalw reads a leading '/' as the start of an option, so the file is named by
			// -INFILE=.
			Process process = Runtime.getRuntime().exec(new String[] { getCommand(), "-INFILE=" + input.getPath() });
			Thread stderr = drain(process.getErrorStream());
			drain(process.getInputStream()).join();
			stderr.join();
			setExitValue(process.waitFor());
			if (!success()) {
				logger.error("clustalw ended with " + getExitValue());
			}
		} catch (Exception e) {
			logger.error("Could not run clustalw", e);
			setExitValue(WRAPPER_ERROR);
		}
	}

	/** Reads a stream to its end in a thread of its own, logging it at debug level. */
	private static Thread drain(final InputStream in) {
		Thread t = new Thread() {
			public void run() {
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0) {
						logger.debug(new String(buffer, 0, n));
					}
				} catch (IOException e) {
					logger.warn("Could not read clustalw's output", e);
				}
			}
		};
		t.start();
		return t;
	}

	/**
	 * @return the .aln file clustalw wrote
	 * @throws ClustalWException when clustalw was not run or failed
	 */
	public File getAlnFile() throws ClustalWException {
		if (getExitValue() == null || !success() || !alnFile.exists()) {
			throw new ClustalWException("clustalw did not write an alignment.");
		}
		return alnFile;
	}
}
