/*
 * Loop finder that scores candidates with CCDLoopScore and adds a closure term. The term is how
 * far the loop's last CA lands from the C-terminal anchor's CA once the loop's first group is
 * superimposed on the N-terminal anchor.
 */
package ca.ualberta.cs.homodeller;

import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;

/**
 *  CCD (Cyclic Coordinate Descent) algorithm-specific class for finding 
 *  optimal loops that fit into the alignment gaps
 *  
 */

public class CCDLoopFinder extends AbstractLoopFinder {
	public CCDLoopFinder(
			GappedSequence querySequence, 
			GappedSequence templateSequence, 
			Map<Integer, Angle> chiAngles, 
			LoopDB db, 
			List<Loop> loops, 
			Group preResidue, 
			Group postResidue, 
			Gap gap) {
		
		super(querySequence, templateSequence, chiAngles, db, loops, preResidue, postResidue, gap);
	}
	
	@Override
	protected LoopScore newScoreInstance() {
		return new CCDLoopScore();
	}
	
	@Override
	protected LoopScore getLoopScore(
			String loopSequence, 
			Loop loop, 
			double prePhi, 
			double prePsi, 
			double postPhi, 
			double postPsi, 
			double CA_CA_dist, 
			Atom ca) throws Exception {
		
		LoopScore score = super.getLoopScore(loopSequence, loop, prePhi, prePsi, postPhi, postPsi, CA_CA_dist, ca);
		
		//Distance between the loop's last CA and the C-terminal residue's CA after superposition
		Loop ccdLoop = loop.getCoilLoop();
		// Closure is measured only when both anchors are present; CCDLoopScore adds the closure
		// term only when post_PostDist is not -1.
		if (preResidue != null && postResidue != null) {
			LoopUtil.superImposeLoop(preResidue, ccdLoop.getGroup(0), ccdLoop);
			
			Atom preCA = ccdLoop.getGroup(ccdLoop.getGroups().size() - 1).getAtom("CA");
			Atom postCA = postResidue.getAtom("CA");
			if (preCA != null && postCA != null) {
				// CCDLoopScore adds 5 divided by this distance, so a distance of 0.5 adds 10 and
				// 2.0 adds 2.5.
				score.post_PostDist = HomodellerUtils.getDistance(preCA, postCA);	
			}
		}
		return score;
	}
}
