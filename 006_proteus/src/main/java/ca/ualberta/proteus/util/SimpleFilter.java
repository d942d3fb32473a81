/*
 * Cleans up a secondary-structure annotation string of H, B, T and C letters. Both `filter`
 * overloads uppercase the annotation and pass it to `internalFilter`. That method maps C to '-',
 * applies fixed regex rewrites, then maps '-' back to C. The rewrites erase short isolated H, B or
 * T runs and fill one-residue gaps inside runs. The filtered string is written back into the
 * sequence object it came from, and that same object is returned.
 */
package ca.ualberta.proteus.util;

import ca.ualberta.proteus.program.transsec.PredictionFilter;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

/**
 *         A predictor filter that filters predictor results.
 */

public class SimpleFilter implements PredictionFilter {
	/**
	 * Apply this algorithm. It takes the raw string and performs a series of
	 * regular expressions on the raw prediction to filter it.
	 */
	public ScoreAnnotatedSequence filter(
			ScoreAnnotatedSequence unfilteredPrediction) {
		// The patterns only match uppercase letters, so a lowercase 'c' would otherwise never
		// become '-' and no rule would fire around it.
		String unfilteredStr = unfilteredPrediction.getStructureAnnotation()
				.seqString().toUpperCase();
		unfilteredStr = internalFilter(unfilteredStr);
		// The argument is changed in place, so callers still holding it see the filtered
		// annotation even if they ignore the return value.
		unfilteredPrediction.setStructureAnnotation(ProteusTools
				.createStructure(unfilteredStr));
		return unfilteredPrediction;
	}

	/**
	 * Same steps as the ScoreAnnotatedSequence overload, for sequences that carry no scores.
	 */
	public StructureAnnotatedSequence filter(
			StructureAnnotatedSequence unfilteredPrediction) {
		String unfilteredStr = unfilteredPrediction.getStructureAnnotation()
				.seqString().toUpperCase();
		unfilteredStr = internalFilter(unfilteredStr);
		unfilteredPrediction.setStructureAnnotation(ProteusTools
				.createStructure(unfilteredStr));
		return unfilteredPrediction;
	}

	/**
	 * Example: "CCHCC" becomes "--H--", the first rule turns it into "-----", and the result is
	 * "CCCCC". Likewise "HCHCH" becomes "H-H-H", which is filled to "HHHHH". Characters other than
	 * B, H, T and C pass through untouched. Any '-' already in the input also comes out as C.
	 */
	private String internalFilter(String unfilteredStr) {
		// replace C's with - 's
		unfilteredStr = unfilteredStr.replace('C', '-');
		// the outer loop runs the filters forwards and then on the reversed string
		for (int j = 0; j < 2; j++) {
			// Each rule set runs twice because replaceAll does not rescan text it has just
			// matched. In "--H--H--" the first pass clears only the first H, giving "-----H--".
			// The second pass then finds "--H--" and clears the other H.
			for (int i = 0; i < 2; i++) {
				unfilteredStr = unfilteredStr.replaceAll("--(B|H)--", "-----");
				// The '$' anchors only reach the end of the string. The reversal at the end of
				// each outer pass lets the same rules act on the start of the string too.
				unfilteredStr = unfilteredStr.replaceAll("-B$|-H$", "--");
				unfilteredStr = unfilteredStr.replaceAll("--B-$|--H-$", "----");
				unfilteredStr = unfilteredStr.replaceAll("B-B-B", "BBBBB");
				unfilteredStr = unfilteredStr.replaceAll("H-H-H", "HHHHH");
				unfilteredStr = unfilteredStr.replaceAll("-B-B-", "-BBB-");
				unfilteredStr = unfilteredStr.replaceAll("-H-H-", "-HHH-");
				unfilteredStr = unfilteredStr.replaceAll("HHB-", "HH--");
				unfilteredStr = unfilteredStr.replaceAll("-HBB", "--BB");
				unfilteredStr = unfilteredStr.replaceAll("-B-BB", "-BBBB");
				unfilteredStr = unfilteredStr.replaceAll("-H-HH", "-HHHH");
				unfilteredStr = unfilteredStr.replaceAll("-H-BB", "---BB");
				unfilteredStr = unfilteredStr.replaceAll("-B-HH", "---HH");
				unfilteredStr = unfilteredStr.replaceAll("--H-B-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--B-H-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HB-|--BH-", "-----");

				// Here a lone residue between two residues of the other kind erases the whole
				// five-character window, for example "H-B-H" becomes "-----".
				unfilteredStr = unfilteredStr.replaceAll("H-B-H|B-H-B", "-----");

				unfilteredStr = unfilteredStr.replaceAll("BB-BB-", "BBBBB-");
				unfilteredStr = unfilteredStr.replaceAll("HH-HH-", "HHHHH-");
				unfilteredStr = unfilteredStr.replaceAll("HBH", "HHH");
				unfilteredStr = unfilteredStr.replaceAll("BHB", "BBB");
				unfilteredStr = unfilteredStr.replaceAll("BBBH-", "BBBB-");
				unfilteredStr = unfilteredStr.replaceAll("HHHB-", "HHHH-");

				unfilteredStr = unfilteredStr.replaceAll("--BH--", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HB--", "------");

				unfilteredStr = unfilteredStr.replaceAll("BBHHBB", "BBBBBB");
				unfilteredStr = unfilteredStr.replaceAll("HHBBHH", "HHHHHH");

				unfilteredStr = unfilteredStr.replaceAll("--HH--", "------");

				unfilteredStr = unfilteredStr.replaceAll("BBHH-", "BB---");

				// This separates directly adjacent runs by turning the last B of "BBBB" into '-'
				// before "HHHH".
				unfilteredStr = unfilteredStr
						.replaceAll("BBBBHHHH", "BBB-HHHH");

				// same rules with T in place of B
				unfilteredStr = unfilteredStr.replaceAll("--(T|H)--", "-----");
				unfilteredStr = unfilteredStr.replaceAll("-T$|-H$", "--");
				unfilteredStr = unfilteredStr.replaceAll("--T-$|--H-$", "----");
				unfilteredStr = unfilteredStr.replaceAll("T-T-T", "TTTTT");
				unfilteredStr = unfilteredStr.replaceAll("H-H-H", "HHHHH");
				unfilteredStr = unfilteredStr.replaceAll("-T-T-", "-TTT-");
				unfilteredStr = unfilteredStr.replaceAll("-H-H-", "-HHH-");
				unfilteredStr = unfilteredStr.replaceAll("HHT-", "HH--");
				unfilteredStr = unfilteredStr.replaceAll("-HTT", "--TT");
				unfilteredStr = unfilteredStr.replaceAll("-T-TT", "-TTTT");
				unfilteredStr = unfilteredStr.replaceAll("-H-HH", "-HHHH");
				unfilteredStr = unfilteredStr.replaceAll("-H-TT", "---TT");
				unfilteredStr = unfilteredStr.replaceAll("-T-HH", "---HH");
				unfilteredStr = unfilteredStr.replaceAll("--H-T-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--T-H-", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HT-|--TH-", "-----");

				unfilteredStr = unfilteredStr.replaceAll("H-T-H|T-H-T", "-----");

				unfilteredStr = unfilteredStr.replaceAll("TT-TT-", "TTTTT-");
				unfilteredStr = unfilteredStr.replaceAll("HH-HH-", "HHHHH-");
				unfilteredStr = unfilteredStr.replaceAll("HTH", "HHH");
				unfilteredStr = unfilteredStr.replaceAll("THT", "TTT");
				unfilteredStr = unfilteredStr.replaceAll("TTTH-", "TTTT-");
				unfilteredStr = unfilteredStr.replaceAll("HHHT-", "HHHH-");

				unfilteredStr = unfilteredStr.replaceAll("--TH--", "------");
				unfilteredStr = unfilteredStr.replaceAll("--HT--", "------");

				unfilteredStr = unfilteredStr.replaceAll("TTHHTT", "TTTTTT");
				unfilteredStr = unfilteredStr.replaceAll("HHTTHH", "HHHHHH");

				unfilteredStr = unfilteredStr.replaceAll("--HH--", "------");

				unfilteredStr = unfilteredStr.replaceAll("TTHH-", "TT---");

				unfilteredStr = unfilteredStr
						.replaceAll("TTTTHHHH", "TTT-HHHH");

			}
			StringBuffer sb = new StringBuffer(unfilteredStr);
			// The outer loop reverses the string twice, so the original order is restored before
			// the final mapping.
			unfilteredStr = sb.reverse().toString();
		}
		unfilteredStr = unfilteredStr.replace('-', 'C');
		return unfilteredStr;
	}
}
