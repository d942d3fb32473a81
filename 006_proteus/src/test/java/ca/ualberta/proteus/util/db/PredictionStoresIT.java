/*
 * Exercises two prediction stores against the databases in the working directory. The first test
 * adds a prediction to XMLPredictionDB, runs PredictionDB4O's main, which lists the db4o store
 * after the move, and reads the prediction back through PredictionDBFactory. The second stores a
 * sequence and a JNET prediction in the SQL store and reads both back.
 */
package ca.ualberta.proteus.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.junit.Test;

/**
 * The prediction stores, in the Proteus directory: the XML store moved into the db4o file by
 * PredictionDB4O's main, and the SQL store.
 */
public class PredictionStoresIT {

	/**
	 * Seven scores of 0.8 for the middle state and a fixed seven-letter structure, so the query
	 * must have seven residues.
	 */
	static ScoreAnnotatedSequence prediction(Sequence query) throws Exception {
		PredictionScore[] scores = new PredictionScore[query.length()];
		for (int i = 0; i < scores.length; i++)
			scores[i] = new PredictionScore(0.1, 0.8, 0.1);
		return new ScoreAnnotatedSequence(query.seqString(), "chhhhhc", query.getName(), scores);
	}

	/** What PredictionDB4O's main prints. */
	static String main() {
		// System.out is restored in finally, so a failing main still leaves output going where it
		// did before.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			PredictionDB4O.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void xmlPredictionsMoveIntoTheObjectDatabase() throws Exception {
		Sequence query = ProteinTools.createProteinSequence("MKELLKG", "MOVED");
		XMLPredictionDB.getInstance().add(query, "PSIPRED", prediction(query));
		String listed = main();
		// The listing shows name, residues and method, each on a line of its own.
		assertTrue(listed, listed.contains("\nMOVED\nMKELLKG\nPSIPRED\n"));
		// A second run finds the db4o store not empty.
		assertFalse(listed, main().startsWith("DB4O size: 0\n"));
		ScoreAnnotatedSequence moved = PredictionDBFactory.getDB(DBType.DB4O).get(query, "PSIPRED");
		assertEquals("chhhhhc", moved.getStructureAnnotation().seqString());
		// Each of the seven 0.8 scores comes back as the digit 8.
		assertEquals("8888888", moved.getScoresAsStr());
	}

	@Test
	public void sqlStoreKeepsAPredictionBySequenceAndMethod() throws Exception {
		Sequence query = ProteinTools.createProteinSequence("MKEALKG", "SQL");
		SQLPredictionDB.addSequence(query);
		assertEquals("MKEALKG", SQLPredictionDB.get("SQL").seqString());
		PredictionDB db = PredictionDBFactory.getDB(DBType.SQL);
		db.add(query, "JNET", prediction(query));
		assertEquals("chhhhhc", db.get(query, "JNET").getStructureAnnotation().seqString());
		// No PSIPRED prediction was added for this sequence, so get returns null.
		assertEquals(null, db.get(query, "PSIPRED"));
	}
}
