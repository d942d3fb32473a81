/*
 * Runs the plain-text prediction formatter on a fixed protein sequence with a structure string and
 * a uniform score string, and prints the output. Nothing is asserted, so the test fails only if
 * formatting throws.
 */
package ca.ualberta.proteus.web.test;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.web.ProteusFormatter;

import java.util.Arrays;

import junit.framework.TestCase;

import org.biojava.bio.BioException;

public class ProteusFormatterTest extends TestCase {

	public void testFormatPrediction() throws BioException {
		String seq = "VGQQYSSAPLRTVKEVQFGLFSPEEVRAISVAKIRFPETMDETQTRAKIGGLNDPRLGSIDRNLKCQTCQEGMNECPGHFGHIDLAKPVFHVGFIAKIKKVCECVCMHCGKLLLDEHNELMRQALAIKDSKKRFAAIWTLCKTKMVCETDVPSEDDPTQLVSRGGCGNTQPTIRKDGLKLVGSWKKDRATGDADEPELRVLS";
		// The structure string has one character per residue of seq.
		String struct = "CCCCCCCCCCCCCEEEEEEEECHHHHHHHEEECCCCCCEEECCCCEEECCEEECCCCCCCCCCCCCCCCCCCCCCCCCEEEEEEECCEEEECCCHHHHHHHHHCCCCCCCCCCCCCCCHHHHHCCCCCCHHHHHHHHHHHHCCCEEECEEEEECCCCCEEEEECCCCEEEEEEEECCCEEEEEEEECCCCCCCCCCEEEEEC";
		// The score string is built to the sequence length, filled with '8' at every position.
		char[] ch = new char[seq.length()];
		Arrays.fill(ch, '8');
		String score = new String(ch);

		ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(seq, struct, "1I3QA", score);

		String s = ProteusFormatter.printFormattedSequencePlainText(sequence, false, false, true);
		System.out.println(s);
	}
}
