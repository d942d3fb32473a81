/*
 * Aligns a query and its homologs with XAlign, passing them through a FASTA input file and reading
 * a ClustalW-format output file. It also reuses and fills the XAlignDB cache, which is keyed by
 * the query's residues. run() either answers from the cache or writes the input, runs the command,
 * parses the output and caches the result, and it ends by setting finished.
 */
package ca.ualberta.proteus.util;

import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.HashSequenceDB;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * Runs XAlign (Config key "xalign.command", called as "command in.fa out.aln") on a query and
 * its homologs; the alignment is read from the ClustalW-format file it writes. The query may be
 * null, then only the given sequences are aligned.
 */
public class XAlignRunner extends AlignmentProgramRunner {
	private static Logger logger = Logger.getLogger(XAlignRunner.class);

	public XAlignRunner(Sequence query, List sequences) {
		this.querySequence = query;
		this.blastSequences = sequences;
	}

	public void run() {
		finished = false;
		XAlignDB db = XAlignDB.getInstance();
		// Skipped when the query is null, so a run with only homologs always calls XAlign.
		if (useCache && querySequence != null && db.contains(querySequence)) {
			alignment = db.get(querySequence);
			finished = true;
			return;
		}
		String fname = getUniqueIdentifier();
		File in = new File(fname + ".fa");
		File out = new File(fname + ".aln");
		try {
			// Copied so the caller's list is not changed; the query goes first unless the list
			// already holds it.
			List<Sequence> sequences = new ArrayList<Sequence>(blastSequences);
			if (querySequence != null && !sequences.contains(querySequence))
				sequences.add(0, querySequence);
			SequenceDB input = new HashSequenceDB();
			for (Sequence s : sequences)
				input.addSequence(s);
			FileOutputStream fasta = new FileOutputStream(in);
			SeqIOTools.writeFasta(fasta, input);
			fasta.close();

			String cmd = Config.getConfig().getStringValue("xalign.command") + " " + in.getPath() + " " + out.getPath();
			Process proc = Runtime.getRuntime().exec(cmd);
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			int exitVal = proc.waitFor();
			// A failed run leaves alignment as it was; the finally block still deletes the files
			// and sets finished.
			if (exitVal != 0) {
				logger.error("XAlign failed: " + errorReader.getInputString());
				return;
			}
			ClustalWParser parser = new ClustalWParser();
			parser.parse(out.getPath());
			alignment = parser.getAlignment();
			// Only a result with a query is cached, and AlignmentDB.add drops a null alignment.
			if (addToDB && querySequence != null)
				db.add(querySequence, alignment);
		} catch (Exception e) {
			logger.error("XAlign failed", e);
		} finally {
			if (!keepOutput) {
				in.delete();
				out.delete();
			}
			finished = true;
		}
	}
}
