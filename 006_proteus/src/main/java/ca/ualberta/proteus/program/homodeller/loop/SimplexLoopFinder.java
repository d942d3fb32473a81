/*
 * Picks, from a list of candidate loops, the one that best fits a gap in a query-to-template
 * alignment. getBestLoop reads the phi/psi angles of the template residues fixed on each side of
 * the gap and the CA–CA distance between the two flanking residue groups. For each loop it
 * compares these with the angles of the loop's second and second-to-last residues and with the
 * loop's own CA–CA distance. It also measures sequence similarity against the query residues
 * inside the gap. Each loop's comparisons go into a SimplexLoopScore, and the loop with the
 * highest getScore wins.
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

public class SimplexLoopFinder implements LoopFinder {

	private static final Logger logger = Logger.getLogger(SimplexLoopFinder.class);
	/**
	 * Read once when the class loads; when set, the chosen loop is also written to a PDB file.
	 */
	private static final boolean debug = Config.getConfig().getBooleanValue("debug");

	private GappedSequence querySequence;
	private GappedSequence templateSequence;
	/**
	 * Phi/psi angles keyed by ungapped template residue index, the index that viewToSource
	 * returns.
	 */
	private Map<Integer, Angle> chiAngles;
	private LoopDB db;
	private List<Loop> loops;
	private Group preResidue;
	private Group postResidue;
	private Gap gap;

	public SimplexLoopFinder(GappedSequence querySequence,
			GappedSequence templateSequence, Map<Integer, Angle> chiAngles,
			LoopDB db, List<Loop> loops, Group preResidue, Group postResidue,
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

	public Loop getBestLoop() throws Exception {

		/*
		 * Use phi/psi angles to score the potential loops.
		 */

		double prePhi = 0;
		double prePsi = 0;

		double postPhi = 0;
		double postPsi = 0;

		Atom preCA_Atom = null;
		Atom postCA_Atom = null;
		double CA_CAdist = 0;

		if (!LoopUtil.isBeginning(gap)) { // at the beginning of the sequence,
											// these stay 0.
			int preOnDatabase = templateSequence.viewToSource(gap
					.getFixedNTerminalPosition());
			// viewToSource has turned the alignment column of the fixed N-terminal residue into a
			// template residue index. If that key is absent, the result is null and the next line
			// throws NullPointerException.
			Angle preGapAngles = chiAngles.get(preOnDatabase);
			prePhi = preGapAngles.getPhi();
			prePsi = preGapAngles.getPsi();

			// An EmptyResidue has no usable CA, so the atom stays null and no distance is
			// measured.
			if (!(preResidue instanceof EmptyResidue)) {
				preCA_Atom = preResidue.getAtom("CA");
			}
		}

		if (!LoopUtil.isEnd(querySequence, gap)) {
			int postOnDatabase = templateSequence.viewToSource(gap
					.getFixedCTerminalPosition());
			Angle postGapAngles = chiAngles.get(postOnDatabase);
			postPhi = postGapAngles.getPhi();
			postPsi = postGapAngles.getPsi();
			if (!(postResidue instanceof EmptyResidue)) {
				postCA_Atom = postResidue.getAtom("CA");
			}
		}

		// Without both CA atoms the distance stays 0, so each loop's CA delta becomes the size of
		// its own CA–CA distance.
		if (preCA_Atom != null && postCA_Atom != null) {
			CA_CAdist = HomodellerUtils.getDistance(preCA_Atom, postCA_Atom);
		}

		Map<Loop, SimplexLoopScore> scores = new HashMap<Loop, SimplexLoopScore>();

		// Because the comparison below is strict and starts from 0, a loop scoring 0 or less is
		// never chosen. On ties the earlier loop in the list is kept.
		double maxScore = 0;
		Loop bestLoop = null;
		
		// When the gap's coil length is 0, the query segment stays empty and similarity is taken
		// against an empty string.
		String querySeq = SymbolList.EMPTY_LIST.seqString();
		if (gap.getLoopCoilLength(querySequence) > 0) {
			// BioJava subList is 1-based and inclusive. For example, flanks at residues 10 and 15
			// take residues 11..14, the four query residues between them.
			int preOnQuery = querySequence.viewToSource(gap
					.getFixedNTerminalPosition());
			int postOnQuery = querySequence.viewToSource(gap
					.getFixedCTerminalPosition());
			querySeq = querySequence.getSourceSymbolList()
					.subList(preOnQuery + 1, postOnQuery - 1).seqString();
		}

		for (Loop loop : loops) {
			// Loop details are loaded from the database lazily, only for loops not yet
			// initialized.
			if (!loop.getInitialized()) {
				db.fillInLoopInfo(loop);
			}
			double loopCA_CAdist = loop.getCA_CADist();
			String loopSequence = loop.getCoilSequence();
			// Angles are keyed by residue number, and the lookups below use firstKey()+1 and
			// lastKey()-1. For example, keys 20..27 give residues 21 and 26. A missing key yields
			// null, and an empty map makes firstKey throw.
			TreeMap<Integer, Angle> loopAngles = HomodellerUtils.getAngles(loop
					.getCoilLoop());

			/*
			 * Get the angles on the residues adjacent the pre and post sides
			 */
			Angle firstLoopResidueAngle = loopAngles.get(loopAngles.firstKey()
					+ 1);
			Angle lastLoopResidueAngle = loopAngles.get(loopAngles.lastKey() - 1);

			// If phi,psi calculation failed ...
			if (firstLoopResidueAngle == null || lastLoopResidueAngle == null) {
				System.err.println("Phipsi failed - Skipping loop " + loop.getLoopNumber());
			} else {
				double loopPrePhi = firstLoopResidueAngle.getPhi();
				double loopPrePsi = firstLoopResidueAngle.getPsi();

				double loopPostPhi = lastLoopResidueAngle.getPhi();
				double loopPostPsi = lastLoopResidueAngle.getPsi();

				SimplexLoopScore score = new SimplexLoopScore();

				// At the start of the sequence the pre deltas keep their default 0, so the
				// N-terminal side adds nothing to the score.
				if (!LoopUtil.isBeginning(gap)) {
					assert (prePsi != 0);
					assert (prePhi != 0);
					score.pre_phi_delta = HomodellerUtils.angleDist(prePhi,
							loopPrePhi);
					score.pre_psi_delta = HomodellerUtils.angleDist(prePsi,
							loopPrePsi);
				}

				if (!LoopUtil.isEnd(querySequence, gap)) {
					assert (postPsi != 0);
					assert (postPhi != 0);
					score.post_phi_delta = HomodellerUtils.angleDist(postPhi,
							loopPostPhi);
					score.post_psi_delta = HomodellerUtils.angleDist(postPsi,
							loopPostPsi);
				}
				// The absolute value keeps the CA delta non-negative whichever distance is larger.
				score.CA_CA_dist_delta = Math.abs(CA_CAdist - loopCA_CAdist);
				score.similarityScore = HomodellerUtils.getSequenceSimilarity(
						loopSequence, querySeq);

				scores.put(loop, score);

				if (score.getScore() > maxScore) {
					maxScore = score.getScore();
					bestLoop = loop;
				}
			}
		}

		// An empty selection raises HomodellerException; in debug mode the chosen coil is written
		// to debug/<query>_FROM_<template>_best_loop_simplex.pdb.
		if (bestLoop == null) {
			throw new HomodellerException("No optimal loop selected");
		}
		if (debug) {
			LoopUtil.writeChainToFile(
					"debug" + File.separator + querySequence.getName()
					+ "_FROM_" + templateSequence.getName() + "_best_loop_simplex.pdb",
					bestLoop.getCoilLoop());
		}

		logger.debug("Highest score = " + maxScore);

		// This score was stored in the same iteration that selected bestLoop, so the lookup finds
		// it.
		SimplexLoopScore bestScore = scores.get(bestLoop);

		if (bestScore != null) {
			logger.debug("Best pre phi delta = " + bestScore.pre_phi_delta);
			logger.debug("Best pre psi delta= " + bestScore.pre_psi_delta);
		}

		assert (bestLoop != null) : "No optimal loop selected";

		return bestLoop;
	}

}
