package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.ProteusTools;

/**
 * Smooths a three-state prediction the way psipass2 filters PSIPRED's: every residue takes the
 * state with the highest probability averaged over a five-residue window, helix weighted by 1.0
 * and strand by 1.3, and helices shorter than three residues or strands shorter than two become
 * coil. The scores are kept.
 */
public class PsiPass2Filter implements PredictionFilter {
	private static final double HELIX_WEIGHT = 1.0;
	private static final double STRAND_WEIGHT = 1.3;

	public ScoreAnnotatedSequence filter(ScoreAnnotatedSequence prediction) {
		int n = prediction.length();
		char[] states = new char[n];
		for (int i = 0; i < n; i++) {
			double c = 0, h = 0, e = 0;
			for (int k = Math.max(0, i - 2); k <= Math.min(n - 1, i + 2); k++) {
				PredictionScore s = prediction.getScore(k + 1);
				c += s.getCoil();
				h += s.getHelix() * HELIX_WEIGHT;
				e += s.getStrand() * STRAND_WEIGHT;
			}
			states[i] = h > c && h >= e ? 'H' : e > c && e > h ? 'E' : 'C';
		}
		String structure = new String(states);
		structure = removeShort(structure, 'H', 3);
		structure = removeShort(structure, 'E', 2);
		prediction.setStructureAnnotation(ProteusTools.createStructure(structure));
		return prediction;
	}

	private static String removeShort(String structure, char state, int minimum) {
		StringBuilder s = new StringBuilder(structure);
		int start = -1;
		for (int i = 0; i <= s.length(); i++) {
			boolean in = i < s.length() && s.charAt(i) == state;
			if (in && start < 0)
				start = i;
			if (!in && start >= 0) {
				if (i - start < minimum)
					for (int k = start; k < i; k++)
						s.setCharAt(k, 'C');
				start = -1;
			}
		}
		return s.toString();
	}
}
