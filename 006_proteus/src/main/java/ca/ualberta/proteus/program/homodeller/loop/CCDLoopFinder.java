/*
 * Picks the closing loop for one gap from a list of database candidates. The constructor only
 * stores its inputs. getBestLoop then reads the template phi/psi at the fixed terminals through
 * chiAngles, measures the CA-CA span between the pre and post residues, and cuts the query coil
 * out of the source sequence. It then fills in missing database info for each candidate, builds a
 * CCDLoopScore for it and keeps the highest. Candidates are changed along the way: uninitialized
 * ones are filled from the database, and their coil loops are moved by superimposition.
 */
package ca.ualberta.proteus.program.homodeller.loop;

import ca.ualberta.proteus.program.homodeller.Angle;
import ca.ualberta.proteus.program.homodeller.EmptyResidue;
import ca.ualberta.proteus.program.homodeller.HomodellerException;
import ca.ualberta.proteus.program.homodeller.HomodellerUtils;
import ca.ualberta.proteus.program.homodeller.Loop;
import ca.ualberta.proteus.program.homodeller.LoopDB;
import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;
import org.biojava.bio.symbol.SymbolList;

/**
 * Selects the loop that best closes a gap, scoring each candidate loop by the
 * phi/psi angle differences at the gap terminals, the CA-CA distance difference,
 * the sequence similarity and the distance of its last residue to the post residue.
 */
public class CCDLoopFinder implements LoopFinder
{
	private static final Logger logger = Logger.getLogger(CCDLoopFinder.class);
	// Debug mode
	private static final boolean debug = Config.getConfig().getBooleanValue("debug");

	private GappedSequence querySequence;
	private GappedSequence templateSequence;
	/**
	 * Keyed by template source positions from viewToSource. It must hold the fixed terminal of any
	 * gap that is not at the sequence start or end, or the angle lookups below fail with a
	 * NullPointerException.
	 */
	private Map<Integer, Angle> chiAngles;
	private LoopDB db;
	private List<Loop> loops;
	/**
	 * May be an EmptyResidue, which skips the CA-CA span; a null pre or post residue skips the
	 * post-distance term.
	 */
	private Group preResidue;
	private Group postResidue;
	private Gap gap;

	public CCDLoopFinder(final GappedSequence querySequence, final GappedSequence templateSequence, final Map<Integer, Angle> chiAngles, final LoopDB db,
	        final List<Loop> loops, final Group preResidue, final Group postResidue, final Gap gap)
	{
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
	 * Obtain the candidate loop with the highest score
	 * @return the best scoring loop
	 */
	public Loop getBestLoop() throws Exception
	{
		// Individual weight criterions
		double prePhi = 0;
		double prePsi = 0;

		double postPhi = 0;
		double postPsi = 0;

		Atom preCA_Atom = null;
		Atom postCA_Atom = null;
		// Stays 0 when either CA is missing, so each loop's CA-CA delta becomes its own CA-CA
		// distance.
		double CA_CAdist = 0;

		// Calculate prephi and prepsi if needed
		if (!LoopUtil.isBeginning(gap)) {
			final int preOnDatabase = templateSequence.viewToSource(gap.getFixedNTerminalPosition());
			final Angle preGapAngles = chiAngles.get(preOnDatabase);
			prePhi = preGapAngles.getPhi();
			prePsi = preGapAngles.getPsi();
			if (!(preResidue instanceof EmptyResidue)) {
				preCA_Atom = preResidue.getAtom("CA");
			}
		}

		// Calculate postphi and postpsi if needed
		if (!LoopUtil.isEnd(querySequence, gap)) {
			final int postOnDatabase = templateSequence.viewToSource(gap.getFixedCTerminalPosition());
			final Angle postGapAngles = chiAngles.get(postOnDatabase);
			postPhi = postGapAngles.getPhi();
			postPsi = postGapAngles.getPsi();
			if (!(postResidue instanceof EmptyResidue)) {
				postCA_Atom = postResidue.getAtom("CA");
			}
		}

		// Calculate CA_CAdist if needed
		if (preCA_Atom != null && postCA_Atom != null) {
			CA_CAdist = HomodellerUtils.getDistance(preCA_Atom, postCA_Atom);
		}

		// Best scores and loop
		final Map<Loop, CCDLoopScore> scores = new HashMap<Loop, CCDLoopScore>();
		// Starting at zero means only a loop scoring above zero can be chosen.
		double maxScore = 0.0;
		Loop bestLoop = null;

		// Left empty when the query has no coil residues between the terminals.
		String querySeq = SymbolList.EMPTY_LIST.seqString();

		// Grab query sequence if needed
		if (gap.getLoopCoilLength(querySequence) > 0) {
			final int preOnQuery = querySequence.viewToSource(gap.getFixedNTerminalPosition());
			final int postOnQuery = querySequence.viewToSource(gap.getFixedCTerminalPosition());
			// SymbolList positions are 1-based and subList is inclusive, so pre 5 and post 9 give
			// residues 6 to 8.
			querySeq = querySequence.getSourceSymbolList().subList(preOnQuery + 1, postOnQuery - 1).seqString();
		}

		for (Loop loop : loops) {
			// Fill inDB info if necessary
			if (!loop.getInitialized()) {
				// Must run before the CA-CA distance and coil sequence are read.
				db.fillInLoopInfo(loop);
			}

			double loopCA_CAdist = loop.getCA_CADist();
			String loopSequence = loop.getCoilSequence();

			TreeMap<Integer, Angle> loopAngles = HomodellerUtils.getAngles(loop.getCoilLoop());
			// Takes the keys one step in from each end of the coil's angle map; a missing entry
			// makes the loop get skipped below.
			Angle firstLoopResidueAngle = loopAngles.get(loopAngles.firstKey() + 1);
			Angle lastLoopResidueAngle = loopAngles.get(loopAngles.lastKey() - 1);

			if (firstLoopResidueAngle == null || lastLoopResidueAngle == null) {
				System.err.println("Phipsi failed - Skipping loop " + loop.getLoopNumber());
				continue;
			}

			double loopPrePhi = firstLoopResidueAngle.getPhi();
			double loopPrePsi = firstLoopResidueAngle.getPsi();
			double loopPostPhi = lastLoopResidueAngle.getPhi();
			double loopPostPsi = lastLoopResidueAngle.getPsi();

			// Create scoring object for this loop
			CCDLoopScore score = new CCDLoopScore();

			if (!LoopUtil.isBeginning(gap)) {
				// These checks run only when the JVM enables assertions.
				assert prePsi != 0;
				assert prePhi != 0;
				// Calculate preresidue information
				score.pre_phi_delta = HomodellerUtils.angleDist(prePhi, loopPrePhi);
				score.pre_psi_delta = HomodellerUtils.angleDist(prePsi, loopPrePsi);
			}
			if (!LoopUtil.isEnd(querySequence, gap)) {
				assert postPsi != 0;
				assert postPhi != 0;
				// Calculate postresidue information
				score.post_phi_delta = HomodellerUtils.angleDist(postPhi, loopPostPhi);
				score.post_psi_delta = HomodellerUtils.angleDist(postPsi, loopPostPsi);
			}

			score.CA_CA_dist_delta = Math.abs(CA_CAdist - loopCA_CAdist);

			score.similarityScore = HomodellerUtils.getSequenceSimilarity(loopSequence, querySeq);

			Loop coilLoop = loop.getCoilLoop();
			// superImposeLoop moves the coil atoms in place into the pre residue's frame, so
			// candidate coordinates change with each call.
			if (preResidue != null && postResidue != null) {
				// Calculate the distance between the CA's of the last residues  
				LoopUtil.superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
				final Group loopPostResidue = coilLoop.getGroup(coilLoop.getGroups().size() - 1);
				final Atom loopPostCA_Atom = loopPostResidue.getAtom("CA");
				// Fetched again because postCA_Atom stays null when the gap reaches the sequence
				// end.
				postCA_Atom = postResidue.getAtom("CA");
				if (loopPostCA_Atom != null && postCA_Atom != null) {
					// Without both atoms post_PostDist keeps -1, which getScore ignores.
					score.post_PostDist = HomodellerUtils.getDistance(loopPostCA_Atom, postCA_Atom);
				}
			}

			// Scores are kept per loop only so that the winner's pre-terminal deltas can be
			// logged.
			scores.put(loop, score);

			// save best scorer
			if (score.getScore() > maxScore) {
				maxScore = score.getScore();
				bestLoop = loop;
			}
		}

		// Reached when every loop was skipped or none scored above zero.
		if (bestLoop == null) {
			throw new HomodellerException("No optimal loop selected");
		}
		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_best_loop_ccd.pdb", bestLoop.getCoilLoop());
		}

		logger.debug("Highest score = " + maxScore);

		// Debug
		final CCDLoopScore bestScore = scores.get(bestLoop);
		logger.debug("Best pre phi delta = " + bestScore.pre_phi_delta);
		logger.debug("Best pre psi delta= " + bestScore.pre_psi_delta);

		assert (bestLoop != null) : "No optimal loop selected";
		return bestLoop;
	}
}
