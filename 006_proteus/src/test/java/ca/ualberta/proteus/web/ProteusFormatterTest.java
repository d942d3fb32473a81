/*
 * Checks the plain-text printout of a 70-residue ScoreAnnotatedSequence: blocks of sixty, each
 * with residues, upper-cased structure and scores on lines of their own, and a blank line between
 * blocks.
 */
package ca.ualberta.proteus.web;

import static org.junit.Assert.assertEquals;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;

import org.junit.Test;

public class ProteusFormatterTest {

	@Test
	public void annotatedSequenceIsPrintedInBlocksOfSixty() throws Exception {
		StringBuilder seq = new StringBuilder(), struct = new StringBuilder(), score = new StringBuilder();
		for (int i = 0; i < 70; i++) {
			seq.append("ACDEFGHIKL".charAt(i % 10));
			// Residues 0 to 29 are h, 30 to 39 c, 40 to 44 s and the rest e; each score digit is i
			// mod 10.
			struct.append(i < 30 ? 'h' : i < 40 ? 'c' : i < 45 ? 's' : 'e');
			score.append((char) ('0' + i % 10));
		}
		ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(seq.toString(), struct.toString(), "TEST",
				score.toString());
		String text = ProteusFormatter.printFormattedSequencePlainText(sequence, false, false, true);
		String[] lines = text.split("\n", -1);
		assertEquals(seq.substring(0, 60), lines[0]);
		assertEquals(struct.substring(0, 60).toUpperCase(), lines[1]);
		assertEquals(score.substring(0, 60), lines[2]);
		assertEquals("", lines[3]);
		assertEquals(seq.substring(60), lines[4]);
		// The second block is residues 60 to 69: ten e marks, upper-cased, with scores 0 to 9.
		assertEquals("EEEEEEEEEE", lines[5]);
		assertEquals("0123456789", lines[6]);
	}
}
