package ca.ualberta.proteus.sequence;

import ca.ualberta.proteus.program.transsec.PredictionScore;

import java.io.Serializable;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * A predicted structure with a confidence for every residue. A residue without one has a score
 * of zero.
 */
public class ScoreAnnotatedSequence extends StructureAnnotatedSequence implements Serializable {

	private static final long serialVersionUID = 1L;

	private PredictionScore[] scores;

	/**
	 * The sequence with zero scores; a StructureAnnotatedSequence keeps its structure.
	 */
	public ScoreAnnotatedSequence(Sequence sequence) {
		super(sequence);
		if (sequence instanceof StructureAnnotatedSequence) {
			setStructureAnnotation(((StructureAnnotatedSequence) sequence).getStructureAnnotation());
		}
		if (sequence instanceof ScoreAnnotatedSequence) {
			setScores(((ScoreAnnotatedSequence) sequence).scores.clone());
		} else {
			setScores(new PredictionScore[sequence.length()]);
		}
	}

	public ScoreAnnotatedSequence(String sequence, String structure, String name, PredictionScore[] scores)
			throws IllegalSymbolException, BioException {
		super(sequence, structure, name);
		setScores(scores);
	}

	/**
	 * Scores given as one digit per residue, the confidence in tenths.
	 */
	public ScoreAnnotatedSequence(String sequence, String structure, String name, String scoreDigits)
			throws IllegalSymbolException {
		super(sequence, structure, name);
		PredictionScore[] s = new PredictionScore[scoreDigits.length()];
		for (int i = 0; i < s.length; i++) {
			s[i] = new PredictionScore(getStructureAnnotation().symbolAt(i + 1),
					Character.digit(scoreDigits.charAt(i), 10) / 10.0);
		}
		setScores(s);
	}

	public void setScores(PredictionScore[] scores) {
		this.scores = scores;
		for (int i = 0; i < scores.length; i++) {
			if (scores[i] == null) {
				scores[i] = new PredictionScore(0, 0, 0);
			}
		}
	}

	/** @param position from 1 */
	public PredictionScore getScore(int position) {
		return scores[position - 1];
	}

	/** @param position from 1 */
	public void setScore(int position, PredictionScore score) {
		scores[position - 1] = score == null ? new PredictionScore(0, 0, 0) : score;
	}

	/** One digit per residue: its confidence in tenths, 0 to 9. */
	public String getScoresAsStr() {
		StringBuilder s = new StringBuilder(scores.length);
		for (PredictionScore score : scores) {
			s.append((char) ('0' + Math.max(0, Math.min(9, (int) (score.getMax() * 10)))));
		}
		return s.toString();
	}

	public ScoreAnnotatedSequence clone() {
		ScoreAnnotatedSequence copy = new ScoreAnnotatedSequence(super.clone());
		copy.setScores(scores.clone());
		return copy;
	}

	public String toString() {
		return super.toString() + "\nscore     = " + getScoresAsStr();
	}

}
