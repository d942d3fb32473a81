/*
 * Measures how closely stored secondary-structure predictions match known structures. run writes
 * the structure database to a temporary FASTA file, which hasHomolog searches with BLAST, and
 * reads each kept sequence's observed structure from the same database. It sums per-method Q3 and
 * SOV against the run-time prediction database, prints the averages and deletes the temporary
 * files.
 */
package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.db.CreateDatabase;
import ca.ualberta.proteus.util.db.PredictionDB;
import ca.ualberta.proteus.util.db.PredictionDBFactory;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;

/**
 * Scores the stored predictions (PSIPRED, JNET, PROTEUS) of sequences against their known
 * structures in a structure database, leaving out the sequences that have a homolog in that
 * database other than themselves at or below an e-value.
 */
public class ExternalEvaluator {
	/**
	 * The index m used in run is a position in this shared array, so the three totals follow its
	 * method order.
	 */
	private static final String[] METHODS = ConsensusPredictor.METHODS;

	private final String dbFile;

	public ExternalEvaluator(String dbFile) {
		this.dbFile = dbFile;
	}

	/** Prints each method's average Q3 and SOV (H, E, C; b counted as E). */
	public void run(List<StructureAnnotatedSequence> sequences, double evalue) throws IOException {
		StructureDB db = new StructureDB(dbFile, StructureDB.MODE.READWRITE);
		// The file's name is the prefix that the cleanup loop at the end matches.
		File fasta = File.createTempFile("evaluation", ".faa");
		try {
			CreateDatabase.writeDatabase(new File(dbFile), fasta);
		} catch (BioException e) {
			throw new IOException(e);
		}
		PredictionDB predictions = PredictionDBFactory.getRunTimeDB(true);
		double[] q3 = new double[METHODS.length], sov = new double[METHODS.length];
		int[] counted = new int[METHODS.length];
		for (StructureAnnotatedSequence sequence : sequences) {
			if (hasHomolog(sequence, fasta.getPath(), evalue))
				continue;
			StructureAnnotatedSequence known;
			try {
				known = (StructureAnnotatedSequence) db.getSequence(sequence.getName());
			} catch (Exception e) {
				continue;
			}
			// Upper-casing and mapping B to E makes the observed string use the same H, E and C
			// states as the predictions.
			String observed = known.getStructureAnnotation().seqString().toUpperCase().replace('B', 'E');
			for (int m = 0; m < METHODS.length; m++) {
				ScoreAnnotatedSequence predicted = predictions.get(sequence, METHODS[m]);
				// A method without a stored prediction is not counted, so each method's average
				// may cover a different number of sequences.
				if (predicted == null)
					continue;
				q3[m] += ProteusTools.q3Score(ProteusTools.createStructure(observed), predicted.getStructureAnnotation());
				sov[m] += ProteusTools.sovScore(ProteusTools.createStructure(observed), predicted.getStructureAnnotation());
				counted[m]++;
			}
		}
		for (int m = 0; m < METHODS.length; m++)
			System.out.printf("%s:\tQ3: %.4f\tSOV: %.4f\t(%d sequences)%n", METHODS[m],
					counted[m] == 0 ? 0 : q3[m] / counted[m], counted[m] == 0 ? 0 : sov[m] / counted[m], counted[m]);
		// This also removes any files whose names extend the temporary file's name, such as
		// companion files made beside it.
		for (File f : fasta.getParentFile().listFiles())
			if (f.getName().startsWith(fasta.getName()))
				f.delete();
	}

	private static boolean hasHomolog(StructureAnnotatedSequence sequence, String database, double evalue) {
		BlastSettings settings = new BlastSettings();
		settings.setSequence(sequence);
		settings.setDatabase(database);
		settings.setEvalue(evalue);
		BlastRunner blast = new BlastRunner(settings);
		blast.run();
		blast.cleanupTempFiles();
		for (GappedSequence row : blast.getAlignedResult())
			if (!row.getName().equals("QUERY") && !row.getName().equals(sequence.getName()))
				return true;
		return false;
	}
}
