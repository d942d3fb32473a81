package ca.ualberta.proteus.program.transsec.test;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.Consts;

import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.Sequence;

/**
 * Helpers of the TRANSSEC tests.
 */
public class TransSecTest {

	/**
	 * The sequence's homologs in the PDB structure database (Config key "PDB"), aligned to it:
	 * the BLAST hits, without the query's own row.
	 */
	public static List<GappedSequence> getHomologousSequences(Sequence sequence) {
		BlastSettings settings = new BlastSettings();
		settings.setSequence(sequence);
		settings.setDatabase(Config.getConfig().getStringValue("PDB"));
		settings.setBlastType(BlastSettings.BLASTTYPE.PROTEUS_BLASTPARSER_BLASTP);
		BlastRunner blast = new BlastRunner(settings);
		blast.run();
		blast.cleanupTempFiles();
		List<GappedSequence> homologs = new ArrayList<GappedSequence>();
		for (GappedSequence row : blast.getAlignedResult())
			if (!row.getName().equals(Consts.QUERY))
				homologs.add(row);
		return homologs;
	}
}
