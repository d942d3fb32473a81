/*
 * Chooses the candidate loop that best fits a gap between two anchor residues. getBestLoop first
 * reads the anchors' phi and psi from chiAngles and their CA atoms, and measures the CA-CA
 * distance between them. It then takes the query residues that lie between the anchors. Each loop
 * is scored through getLoopScore, which fills a LoopScore made by the subclass's newScoreInstance
 * with angle deltas, a distance delta and sequence similarity. Anchor data is skipped at either
 * sequence end, as LoopUtil.isBeginning and isEnd decide. Loops not yet initialized are filled in
 * from the LoopDB first, and the loop with the highest getScore wins.
 */
package ca.ualberta.cs.homodeller;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.symbol.SymbolList;

/**
 *  Abstract base class for loop finders.
 *  Subclasses implement the #newScoreInstance() method and may refine #getLoopScore(String, Loop, double, double, double, double, double, Atom).
 *  Returns the best loop that fits in the gap.
*/

public abstract class AbstractLoopFinder implements LoopFinder {
	
	protected static final Logger logger = Logger.getLogger(AbstractLoopFinder.class);    
	/**
	 * True only when the logger's effective level ranks below INFO, for example DEBUG.
	 */
	protected static final boolean isDebug() {
		if (AbstractLoopFinder.logger.getEffectiveLevel().isGreaterOrEqual(Level.INFO)) return false;
		else return true;
	} 
	
	protected GappedSequence querySequence;
	protected GappedSequence templateSequence;
	/**
	 * Backbone angles keyed by template source position, as looked up in getBestLoop after
	 * viewToSource.
	 */
	protected Map<Integer, Angle> chiAngles;

	protected LoopDB db;
	protected List<Loop> loops;
	
	protected Group preResidue;
	protected Group postResidue;
	
	protected Gap gap;
	
	protected AbstractLoopFinder(
			GappedSequence querySequence, 
			GappedSequence templateSequence, 
			Map<Integer, Angle> chiAngles, 
			LoopDB db, 
			List<Loop> loops, 
			Group preResidue, 
			Group postResidue, 
			Gap gap) {
		
		this.querySequence = querySequence;
		this.templateSequence = templateSequence;
		this.chiAngles = chiAngles;
		
		this.db = db;
		this.loops = loops;
		
		this.preResidue = preResidue;
		this.postResidue = postResidue;
		
		this.gap = gap;
	}
	
	/**
	 * 
	 * @return score
	 */
	protected abstract LoopScore newScoreInstance();
	
	protected LoopScore getLoopScore(
			String coilLoopSequence, 
			Loop loop, 
			double prePhi, 
			double prePsi, 
			double postPhi, 
			double postPsi, 
			double CA_CA_dist, 
			Atom ca) throws Exception {

		double distanceCAtoCA = loop.getCA_CADist();
		String partLoopSequence = loop.getCoilSequence();
		// The angles used are those at the second key and the second-to-last key of the coil loop,
		// the residues next to each end; if either is missing the method returns null instead of a
		// score.
		TreeMap<Integer, Angle> angles = HomodellerUtils.getAngles(loop.getCoilLoop());
		Angle ntermAngle = angles.get(angles.firstKey().intValue() + 1);
		Angle ctermAngle = angles.get(angles.lastKey().intValue() - 1);
		if (ntermAngle != null && ctermAngle != null) {	
			double prePhi2 = ntermAngle.getPhi();
			double prePsi2 = ntermAngle.getPsi();
			double postPhi2 = ctermAngle.getPhi();
			double postPsi2 = ctermAngle.getPsi();
			if (!loop.getInitialized())db.fillInLoopInfo(loop);
			
			LoopScore score = newScoreInstance();

			// Pre deltas are filled only when the gap has an N-terminal anchor, and post deltas
			// only when it has a C-terminal one; otherwise those fields keep the values LoopScore
			// starts them at.
			if (!LoopUtil.isBeginning(gap)) {
				assert (prePsi != 0);
				assert (prePhi != 0);

				score.pre_phi_delta = HomodellerUtils.angleDist(prePhi, prePhi2);
				score.pre_psi_delta = HomodellerUtils.angleDist(prePsi, prePsi2);
			}

			if (!LoopUtil.isEnd(querySequence, gap)) {
				assert (postPsi != 0);
				assert (postPhi != 0);

				score.post_phi_delta = HomodellerUtils.angleDist(postPhi, postPhi2);
				score.post_psi_delta = HomodellerUtils.angleDist(postPsi, postPsi2);
			}

			// When either anchor CA was absent, CA_CA_dist arrives as 0, so this delta equals the
			// loop's own CA-CA distance.
			score.CA_CA_dist_delta = Math.abs(CA_CA_dist - distanceCAtoCA);
			
			score.similarityScore = HomodellerUtils.getSequenceSimilarity(partLoopSequence, coilLoopSequence);
			
			return score;
		}
		System.err.println("Phipsi failed - Skipping loop " + loop.getLoopNumber());
		return null;
	}
	
	/**
	 * Return the best loop found that fits in the gap.
	 * 
	 * @return Loop
	 */
	public Loop getBestLoop() throws LoopException {
		double prePhi = 0;
		double prePsi = 0;
		double postPhi = 0;
		double postPsi = 0;
		
		Atom caPre = null;
		Atom caPost = null;
		
		double CA_CA_dist = 0;

		/**
		 * Only computed if necessary ...
		 */
		if (! LoopUtil.isBeginning(gap)) {
			// The gap's anchor is a view position while chiAngles is indexed by template source
			// position, hence the conversion.
			int v1 = templateSequence.viewToSource(gap.getFixedNTerminalPosition());
			Angle pre = chiAngles.get(v1);
			prePhi = pre.getPhi();
			prePsi = pre.getPsi();
			
			if (!(preResidue instanceof EmptyResidue)) {

				try {
					caPre = preResidue.getAtom("CA");
				} catch (StructureException e) {
					String message = "Could not get CA atom for N-terminal residue.";
					logger.error(message, e);
					throw new LoopException(message);
				}
			}
		}

		if (!LoopUtil.isEnd(querySequence, gap)) {
			
			int v2 = templateSequence.viewToSource(gap.getFixedCTerminalPosition());
			Angle post = chiAngles.get(v2);
			postPhi = post.getPhi();
			postPsi = post.getPsi();
			
			if (!(postResidue instanceof EmptyResidue)) {
				try {
					caPost = postResidue.getAtom("CA");
				} catch (StructureException e) {
					String message = "Could not get CA atom for C-terminal residue.";
					logger.error(message, e);
					throw new LoopException(message);
				}
			}
		}

		// The distance is measured only when both anchor CA atoms were read; otherwise CA_CA_dist
		// stays 0.
		if( (caPre != null) && (caPost != null) ){
			CA_CA_dist = HomodellerUtils.getDistance (caPre, caPost);
		}

		Map <Loop, LoopScore> scores = new HashMap<Loop, LoopScore>();
		// Starting at 0 means only a strictly positive score can be chosen, and on a tie the
		// earlier loop in list order is kept.
		double bestLoopScore = 0;
		Loop best = null;
		
		String loopSequence = SymbolList.EMPTY_LIST.seqString();
		// BioJava subList is 1-based and inclusive, so v1 + 1 to v2 - 1 takes only the residues
		// between the anchors; anchors 10 and 15 give source positions 11 to 14.
		if (gap.getLoopCoilLength (querySequence) > 0) {
			int v1 = querySequence.viewToSource(gap.getFixedNTerminalPosition());
			int v2 = querySequence.viewToSource(gap.getFixedCTerminalPosition());
			loopSequence = querySequence.getSourceSymbolList().subList(v1 + 1, v2 - 1).seqString();
		}
		
		for (Loop loop : loops) {				 
			if (!loop.getInitialized())db.fillInLoopInfo(loop);	
			try {
				// Loops that cannot be scored are skipped
				LoopScore score = getLoopScore(loopSequence, loop, prePhi, prePsi, postPhi, postPsi, CA_CA_dist, caPost);
				scores.put(loop, score);

				if (score.getScore() > bestLoopScore){
					bestLoopScore = score.getScore();
					best = loop;
				}
			} catch (Exception e) {
				logger.warn("Could not score loop " + loop.getLoopNumber() + " - Skipping loop", e);
			}
		}

		// An empty loop list, or no loop scoring above 0, ends here with LoopNotFoundException.
		if (best == null){
			throw new LoopNotFoundException("No optimal loop selected");
		}

		if (isDebug()) LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_best_loop_ccd.pdb", best.getCoilLoop());

		logger.debug("Highest score = " + bestLoopScore);
		LoopScore bestS = scores.get(best);
		logger.debug("Best pre phi delta = " + bestS.pre_phi_delta);
		logger.debug("Best pre psi delta= " + bestS.pre_psi_delta);

		return best;
	}
}
