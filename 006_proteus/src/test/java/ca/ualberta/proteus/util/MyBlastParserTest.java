/*
 * Parses a query-anchored BLAST report from the test resources into gapped rows, one per sequence
 * including the query. All rows share one alignment length, and each hit is annotated with its
 * e-value and score.
 */
package ca.ualberta.proteus.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.junit.Test;

public class MyBlastParserTest {

	@Test
	public void queryAnchoredReportGivesRowsOfOneLengthWithEvaluesAndScores() throws Exception {
		File report = new File(getClass().getResource("/blastp_query_anchored.txt").toURI());
		List<GappedSequence> rows = new ArrayList<GappedSequence>();
		new MyBlastParser().parseBlastResult(
				ProteinTools.createProteinSequence("SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK", "Q"), report, rows);

		// Four rows: the row named QUERY and three hits.
		assertEquals(4, rows.size());
		for (GappedSequence row : rows) {
			// 42 = the query's 39 residues plus the three gap columns it gets opposite a hit's
			// insertion.
			assertEquals(42, row.length());
			if (row.getName().equals("QUERY"))
				assertEquals("SPEELLKKAIELAKKGNG---DSAEKVLELLKEALRLAEEGK", row.seqString());
		}
		GappedSequence partial = find(rows, "9QRY_A");
		// getSourceSymbolList gives the hit's residues without gaps; 9QRY_A is a partial hit of 27
		// residues.
		assertEquals("SPEDLLRKAIELAKKGNGTSGDSAEKI", partial.getSourceSymbolList().seqString());
		// The e-value is stored as a Double and the score as an Integer.
		assertEquals(3e-11, (Double) partial.getAnnotation().getProperty("e-value"), 1e-20);
		// decimal bit scores (39.3, 70.5) are rounded to whole numbers
		assertEquals(39, ((Integer) partial.getAnnotation().getProperty("score")).intValue());
		assertEquals(71, ((Integer) find(rows, "9TPL_A").getAnnotation().getProperty("score")).intValue());
	}

	/**
	 * Looks a row up by name and fails the test if no row has that name.
	 */
	private static GappedSequence find(List<GappedSequence> rows, String name) {
		for (GappedSequence row : rows)
			if (row.getName().equals(name))
				return row;
		throw new AssertionError(name + " not parsed");
	}
}
