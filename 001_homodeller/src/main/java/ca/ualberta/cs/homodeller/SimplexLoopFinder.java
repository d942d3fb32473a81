/*
 * Loop finder whose only change to AbstractLoopFinder is scoring with a SimplexLoopScore. The
 * constructor passes all its arguments unchanged to the superclass.
 */
package ca.ualberta.cs.homodeller;

import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Group;

/**
 * A loop finder that scores loops with a SimplexLoopScore.
 *
 */
public class SimplexLoopFinder extends AbstractLoopFinder {

	public SimplexLoopFinder(GappedSequence align, GappedSequence seq,
			Map<Integer, Angle> dihedralAngles, LoopDB db,
			List<Loop> loopsToBeAdded, Group anchor, Group anchorNext, Gap gap) {
		super(align, seq, dihedralAngles, db, loopsToBeAdded, anchor, anchorNext, gap);
	}

	/**
	 * Each call returns a fresh SimplexLoopScore.
	 */
	@Override
	protected LoopScore newScoreInstance() {
		return new SimplexLoopScore();
	}

}
