package ca.ualberta.proteus.program.homodeller.loop;

import ca.ualberta.proteus.program.homodeller.Angle;
import ca.ualberta.proteus.program.homodeller.EmptyResidue;
import ca.ualberta.proteus.program.homodeller.HomodellerUtils;
import ca.ualberta.proteus.program.homodeller.Loop;
import ca.ualberta.proteus.program.homodeller.LoopDB;
import ca.ualberta.proteus.program.homodeller.SideChain;
import ca.ualberta.proteus.program.homodeller.SideDB;
import ca.ualberta.proteus.program.homodeller.SimplexRunner;
import ca.ualberta.proteus.program.homodeller.Superpose;
import ca.ualberta.proteus.program.minimization.PepmakeRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBParseException;

/**
 * This object will insert loops into a template to fill a gap.
 * 
 * @see BoundaryGapRemover
 * @see GapMerger
 */
public class LoopInserter {

	private static final Logger logger = Logger.getLogger(LoopInserter.class);
	private static final boolean debug = Config.getConfig().getBooleanValue("debug");
	/**
	 * This counter is static, so it is shared by all instances. It is used only to label logs and
	 * debug files.
	 */
	private static int DEBUG_LOOP_NUM = -1;

	/**
	 * These limits are passed to HomodellerUtils.getDistance on atom coordinates, so they are in
	 * the structure's coordinate units.
	 */
	private static final int MINIMIZATION_MAX_TRIES = 5;
	private static final double MINIMIZATION_DISTANCE = 1.5;
	private static final double N_O_MAX_DISTANCE = 2.2;

	private Structure newStructure;
	private Structure template;
	private GappedSequence querySequence;
	private GappedSequence templateSequence;
	private Map<Integer, Angle> chiAngles;

	/**
	 * @param template
	 * @param querySequence
	 * @param templateSequence
	 */
	public LoopInserter(Structure template, GappedSequence querySequence, GappedSequence templateSequence) {
		this.template = template;
		this.querySequence = querySequence;
		this.templateSequence = templateSequence;
	}

	/**
	 * Use a priori angle knowledge to insert loops. Gaps are determined by looking at the beginning and end of the gap in the template and the query. Note that a
	 * buffer of residues (determined by gapSizeBeforeInsertion) is used before and after the loop so that no one "knows" where the insertion actually took place.
	 * 
	 * @see Gap
	 * @return the chain with the filled in gap
	 */
	public Structure run() {
		assert template.size() == 1 : "Template has too many chains";
		// All edits are made on a clone, so the template passed in is left unchanged.
		newStructure = (Structure) template.clone();
		Chain chain = newStructure.getChain(0);
		HomodellerUtils.removeHetatoms(chain);
		chiAngles = HomodellerUtils.getAngles(chain);
		assert chain.getSequence().equals(templateSequence.getSourceSymbolList().seqString()) : "The database structure and template structure do not match";

		// Find gaps
		List<Gap> gaps = findGaps();

		// Remove beginning and end gaps
		try {
			BoundaryGapRemover gapRemover = new BoundaryGapRemover(querySequence, chain);
			gaps = gapRemover.modifyGaps(gaps);
			// Merge nearby gaps
			logger.debug("Before merging gaps:");
			logger.debug("query  : " + querySequence.seqString());
			logger.debug("tmplate: " + templateSequence.seqString());
			GapMerger gapMerger = new GapMerger(querySequence, templateSequence);
			gaps = gapMerger.modifyGaps(gaps);
			logger.debug("After merging gaps:");
			logger.debug("query  : " + querySequence.seqString());
			logger.debug("tmplate: " + templateSequence.seqString());
		} catch (Exception e) {
			// On failure the run continues with the gap list as it was last assigned.
			logger.error("Could not get structure.", e);
		}
		// This reads the sequences after gap merging, so it must stay after the merge step.
		insertTemporaryGaps();
		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure.pdb",
					newStructure.getChain(0));
		}
		insertLoops(gaps);

		assert (querySequence.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length());

		modifyResidues();
		logger.debug("\n   Writing newStructure_mod.pdb after modifyResidues()...");
		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure_mod.pdb",
					newStructure.getChain(0));
		}

		// Get rid of all unfilled gaps
		removeBeginningAndEndGaps();
		removeInteriorGaps();
		cleanupChain();
		logger.debug("\n   Writing newStructure_clean.pdb after cleanupChain()...");
		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure_clean.pdb",
					newStructure.getChain(0));
		}
		logger.debug("\n   Writing newStructure_rug.pdb after removeAllUnFilledGaps()...");
		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure_rug.pdb",
					newStructure.getChain(0));
		}

		// Check for bumps -- since cleanup may change geometry, we should check again for bumps
		checkBumps();

		return newStructure;
	}

	/**
	 * Align the chain with the query: insert empty residues where the template has a gap and drop residues where the query has one.
	 */
	private void insertTemporaryGaps() {
		String query = querySequence.seqString();
		String database = templateSequence.seqString();
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();

		// index walks the chain's groups. An added EmptyResidue advances it, but a removed group
		// does not, because the next group shifts into the same index. Afterwards the chain has
		// exactly one group per query residue.
		int index = 0;
		for (int i = 0; i < query.length(); i++) {
			char q = query.charAt(i);
			char d = database.charAt(i);

			if (ProteusTools.isGap(d) && ProteusTools.isGap(q)) {
				// Do nothing
			} else if (ProteusTools.isGap(d)) {
				groups.add(index, new EmptyResidue());
				index++;
			} else if (ProteusTools.isGap(q)) {
				groups.remove(index);
			} else {
				index++;
			}

		}
		assert (querySequence.getSourceSymbolList().length() == chain.getSequence().length()) : "insertTemporaryGaps(): Sequence lengths don't match";
	}

	/**
	 * Find non-overlapping gaps between the template and the query sequence.
	 * 
	 * @return A list of non-overlapping gaps.
	 */
	private List<Gap> findGaps() {
		List<Gap> gaps = new ArrayList<Gap>();
		String query = querySequence.seqString();
		String database = templateSequence.seqString();

		// loop through sequence (it should be the same length)
		int queryLength = query.length();
		int i = 0;
		while (i < queryLength) {
			SimpleGap gap = null;

			// All the possible ways there could be a gap (or not)
			char q = query.charAt(i);
			char d = database.charAt(i);
			String seqString = "";

			// A column that is gapped in both sequences is rejected here, although
			// insertTemporaryGaps skips such columns.
			if (ProteusTools.isGap(d) && ProteusTools.isGap(q))
				throw new IllegalStateException("wtf??");

			if (ProteusTools.isGap(d)) {
				// Insertion in the query sequence (and gap in the database sequence)
				gap = new SimpleGap();
				gap.setStart(i);
				gap.setType(Gap.Type.Insertion);

				// count the length of the gap
				int gapLength = 1;
				while (((i + gapLength) < database.length()) && ProteusTools.isGap(database.charAt(i + gapLength))) {
					gapLength++;
				}
				i += gapLength;

				logger.debug("Gap length = " + gapLength + " (i=" + i + ")");
				// After the counting loop, i points at the first non-gap column, so the end is set
				// one column past it.
				gap.setEnd(i + 1);
				seqString = database;
			} else if (ProteusTools.isGap(q)) {
				// Deletion in the query sequence (and insertion in the database sequence)
				gap = new SimpleGap();
				gap.setStart(i);
				gap.setType(Gap.Type.Deletion);

				// count the length of the gap
				int gapLength = 1;
				while (((i + gapLength) < database.length()) && ProteusTools.isGap(query.charAt(i + gapLength))) {
					gapLength++;
				}
				i += gapLength;

				logger.debug("Gap length = " + gapLength + " (i=" + i + ")");
				gap.setEnd(i + 1);
				seqString = query;
			} else {
				// no gap
				i++;
			}

			if (gap != null) {
				// Move out side of gap to check positions before and after gap
				// Extend the gap on both sides by half of gapSizeBeforeInsertion
				int gapSizeBeforeInsertion = 6;
				if (gap.getType() == Gap.Type.Deletion) {
					gapSizeBeforeInsertion = Math.max((int) (gap.getLength() * 1.3), 6);
				}
				// The anchor window widens the gap by gapSizeBeforeInsertion, with the floor of
				// half placed before the start and the ceiling of half after the end. For an
				// insertion of 3 columns starting at 10, the end is 14, so nPos = 10 - 3 = 7 and
				// cPos = 14 + 3 = 17. For a deletion whose getLength() is 10, the size is max(13,
				// 6) = 13, which gives 6 columns before and 7 after.
				int nPos = gap.getStart() - (int) Math.floor(((double) gapSizeBeforeInsertion) / 2.0);
				int cPos = gap.getEnd() + (int) Math.ceil(((double) gapSizeBeforeInsertion) / 2.0);
				logger.debug("nPos = " + nPos + "," + "cPos = " + cPos);

				// Some anti-gap-fragmentation stuff
				if (!LoopUtil.isBeginning(gap)) {
					if (nPos < 0 || (((nPos - 1) >= 0) && ProteusTools.isGap(seqString.charAt(nPos - 1)))) {
						while ((nPos < 0 || (nPos > 0 && ProteusTools.isGap(seqString.charAt(nPos - 1)))) && nPos < cPos && cPos < (seqString.length() - 1)) {
							nPos++;
							if (!ProteusTools.isGap(seqString.charAt(cPos + 1)))
								cPos++;
						}
					}
				}
				// This mirrors the step above for the C side. The window slides toward the N side
				// while cPos is past the end or follows a gap column.
				if (gap.getEnd() < seqString.length()) {
					if (cPos >= seqString.length() || (((cPos - 1) >= 0) && ProteusTools.isGap(seqString.charAt(cPos - 1)))) {
						while ((cPos >= seqString.length() || ProteusTools.isGap(seqString.charAt(cPos - 1))) && cPos > nPos && nPos > 0) {
							cPos--;
							if (nPos > 1 && !ProteusTools.isGap(seqString.charAt(nPos - 2)))
								nPos--;
						}
					}
				}

				// Set gap positions in database
				gap.setFixedNTerminalPosition(nPos);
				gap.setFixedCTerminalPosition(cPos);

				gaps.add(gap);
			}
		}
		return gaps;
	}

	/**
	 * Fill every gap that is neither at the beginning nor at the end of the query.
	 * 
	 * @param gaps
	 */
	public void insertLoops(List<Gap> gaps) {
		for (Gap gap : gaps) {
			logger.debug("Gap: " + gap);
			// A failure on one gap is logged and the remaining gaps are still tried. The failed
			// gap stays as EmptyResidues, which the interior gap removal later drops.
			try {
				// Gaps at the start or end of the query are not filled. Their EmptyResidues are
				// removed by removeBeginningAndEndGaps.
				if (!(LoopUtil.isBeginning(gap) || LoopUtil.isEnd(querySequence, gap))) {
					fillGap(gap);
					if (debug) {
						cleanupChain();
						LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_final.pdb",
								newStructure.getChain(0));
					}
				}
			} catch (Exception e) {
				logger.error("Could not fill loop at " + gap.getStart() + "-" + gap.getEnd(), e);
			}
		}
	}

	/**
	 * Fill a gap in the template to match the query protein sequence.
	 * 
	 * @param gap
	 *            The gap to fill.
	 * @throws Exception
	 *             If the loop could not be filled.
	 */
	private void fillGap(Gap gap) throws Exception {
		LoopDB db = LoopDB.getInstance();
		List<Loop> loops = db.getLoopsBySize(gap.getLoopCoilLength(querySequence));
		DEBUG_LOOP_NUM++;
		logger.debug("");
		logger.debug("**************************");
		logger.debug("Inserting loop " + DEBUG_LOOP_NUM + " (size " + gap.getLoopCoilLength(querySequence) + ")");
		if (LoopUtil.isBeginning(gap)) {
			logger.debug("This is a beginning gap");
		} else if (LoopUtil.isEnd(querySequence, gap)) {
			logger.debug("This is an end gap");
		}
		logger.debug("**************************");
		logger.debug("");

		Group preResidue = gap.getFixedNTerminalGroup(querySequence, templateSequence, newStructure);
		Group postResidue = gap.getFixedCTerminalGroup(querySequence, templateSequence, newStructure);

		// Get the best loop using the CCDLoopFinder
		LoopFinder loopFinder = new CCDLoopFinder(querySequence, templateSequence, chiAngles, db, loops, preResidue, postResidue, gap);
		Loop bestLoop = loopFinder.getBestLoop();
		Loop coilLoop = bestLoop.getCoilLoop();
		LoopUtil.superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
		if (debug)
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_loop_CCD_"
					+ DEBUG_LOOP_NUM + ".pdb", bestLoop.getCoilLoop());
		logger.debug("\n   Writing newStructure_" + DEBUG_LOOP_NUM + ".pdb before minimizeDistances()...");
		if (debug)
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure_"
					+ DEBUG_LOOP_NUM + ".pdb", newStructure.getChain(0));

		// Use PepMake to close the gap
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();
		boolean pepmakeSucceeded = runPepmake(gap, coilLoop, groups);

		if (!pepmakeSucceeded) {
			// PEPMAKE FAILED! Use LoopFinder & Simplex as a fall-back.
			loopFinder = new SimplexLoopFinder(querySequence, templateSequence, chiAngles, db, loops, preResidue, postResidue, gap);
			bestLoop = loopFinder.getBestLoop();
			coilLoop = bestLoop.getCoilLoop();
			// When there is no residue before the gap, the loop is anchored by fitting its last
			// group onto postResidue instead.
			if (preResidue != null) {
				LoopUtil.superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
			} else {
				assert (LoopUtil.isBeginning(gap)) : "Pre residue is null, not a loop at beginning";
				LoopUtil.superImposeLoop(postResidue, coilLoop.getGroup(coilLoop.getGroups().size() - 1), coilLoop);
			}

			runSimplex(gap, preResidue, postResidue, bestLoop, coilLoop, groups);
		}

		logger.debug("   Writing newStructure_min_" + DEBUG_LOOP_NUM + ".pdb after minimizeDistances()...");
		if (debug)
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure_min_"
					+ DEBUG_LOOP_NUM + ".pdb", newStructure.getChain(0));
	}

	/**
	 * Insert the coil loop into a copy of the chain and let PepMake close the gap.
	 * 
	 * @param gap
	 * @param coilLoop
	 * @param groups
	 * @return whether pepmake succeeded or failed
	 */
	private boolean runPepmake(Gap gap, Loop coilLoop, List<Group> groups) {
		logger.debug("Attempting loop insertion with PepMake...");
		boolean pepmakeSucceeded = false;
		ArrayList<Group> coilLoopGroups = coilLoop.getGroups();
		Structure pepmakeInputStructure = new StructureImpl();
		Chain pepmakeInputChain = new ChainImpl();
		pepmakeInputStructure.addChain(pepmakeInputChain);
		// The PepMake chain holds the same Group objects as groups. The PDB renumbering below
		// therefore also changes the groups of newStructure.
		for (int i = 0; i < groups.size(); i++)
			pepmakeInputChain.addGroup(groups.get(i));
		ArrayList<Group> pepmakeGroups = pepmakeInputChain.getGroups();
		int preOnQuery = querySequence.viewToSource(gap.getFixedNTerminalPosition());
		int postOnQuery = querySequence.viewToSource(gap.getFixedCTerminalPosition());
		// Coil groups 0 and last stand for the anchor residues already in the chain, so only the
		// inner groups are copied. Coil group 1 lands at index preOnQuery.
		for (int i = 1; i < coilLoopGroups.size() - 1; i++) {
			pepmakeGroups.set(preOnQuery + i - 1, coilLoopGroups.get(i));
		}

		// Set all PDB codes for residues to make them consecutive
		for (int i = 0; i < pepmakeGroups.size(); i++) {
			Group g = pepmakeGroups.get(i);
			g.setPDBCode(String.valueOf(i + 1));
		}
		// write newStructure to file for PepMake program
		logger.debug("   Writing pepmakeInput_" + DEBUG_LOOP_NUM + ".pdb...");
		if (debug)
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_pepmakeInput_"
					+ DEBUG_LOOP_NUM + ".pdb", pepmakeInputStructure.getChain(0));

		// calculate offset due to EmptyResidues
		int anchorOffset = 0;
		for (int i = 0; i < preOnQuery + 1; i++)
			if (pepmakeGroups.get(i) instanceof EmptyResidue)
				anchorOffset--;

		ca.ualberta.proteus.program.minimization.PepmakeRunner.Options options = new ca.ualberta.proteus.program.minimization.PepmakeRunner.Options();
		options.closeGap = true;
		options.res_index_N = preOnQuery - 1 + anchorOffset;
		options.res_index_C = postOnQuery - 1 + anchorOffset;

		PepmakeRunner pepmakeRunner = new PepmakeRunner(pepmakeInputStructure, options);

		// Do it!!
		Structure pepmakeOutputStructure = pepmakeRunner.runPepmake();

		if (pepmakeOutputStructure != null) {
			// Success! insert Empty Residues back into the PepMake output.
			ArrayList<Group> pepmakeOutputGroups = pepmakeOutputStructure.getChain(0).getGroups();
			// Reinserting the EmptyResidues in ascending index order returns each one to its
			// original position, so the chain again has one group per query residue.
			for (int i = 0; i < pepmakeGroups.size(); i++) {
				if (pepmakeGroups.get(i) instanceof EmptyResidue) {
					pepmakeOutputGroups.add(i, pepmakeGroups.get(i));
				}
			}
			// Later gaps and every remaining step in run() work on PepMake's output, not on the
			// clone.
			newStructure = pepmakeOutputStructure;
			pepmakeSucceeded = true;

			logger.debug("Loop insertion with PepMake succeeded!\n");
			logger.debug("   Writing pepmakeOutput_" + DEBUG_LOOP_NUM + ".pdb...");
			if (debug)
				LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_pepmakeOutput_"
						+ DEBUG_LOOP_NUM + ".pdb", pepmakeOutputStructure.getChain(0));

		} else {
			logger.debug("Loop insertion with PepMake FAILED.\n");
		}
		return pepmakeSucceeded;
	}

	/**
	 * Fit the loop into the gap with Simplex and copy it into the groups.
	 * 
	 * @param gap
	 * @param preResidue
	 * @param postResidue
	 * @param bestLoop
	 * @param coilLoop
	 * @param groups
	 */
	private void runSimplex(Gap gap, Group preResidue, Group postResidue, Loop bestLoop, Loop coilLoop, List<Group> groups) {
		logger.debug("Inserting loop with Simplex...");
		if (debug)
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_loop_simplex_"
					+ DEBUG_LOOP_NUM + ".pdb", bestLoop.getCoilLoop());
		Chain rotatedLoop;
		if (!(LoopUtil.isBeginning(gap) || LoopUtil.isEnd(querySequence, gap)) && !(postResidue instanceof EmptyResidue)
				&& !(preResidue instanceof EmptyResidue)) {
			rotatedLoop = insertLoopInGap(preResidue, postResidue, bestLoop.getCoilLoop());
		} else {
			rotatedLoop = coilLoop;
		}

		if (debug)
			LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_rotatedLoop_"
					+ DEBUG_LOOP_NUM + ".pdb", rotatedLoop);
		Chain finalLoop = rotatedLoop;
		finalLoop = minimizeDistances(preResidue, postResidue, rotatedLoop);
		// And now we copy over our final loop, skipping the pre and post terminal residues
		ArrayList<Group> loopGroups = finalLoop.getGroups();
		// Loop groups 0 and last correspond to the anchor residues, so only the inner groups are
		// written, starting at the chain index of the first loop residue.
		for (int i = 1; i < loopGroups.size() - 1; i++) {
			groups.set(querySequence.viewToSource(gap.getFixedNTerminalPosition()) + i - 1, loopGroups.get(i));
		}
	}

	/**
	 * Superpose the loop ends onto the residues before and after the gap.
	 * 
	 * @param preResidue
	 * @param postResidue
	 * @param loop
	 * @return the superposed loop
	 */
	private Chain insertLoopInGap(Group preResidue, Group postResidue, Chain loop) {
		if (loop.getGroups().size() == 0)
			throw new IllegalArgumentException("Why are you sending me an empty loop?");

		// Three backbone atoms from each anchor are used: loop group 0 is fitted onto preResidue
		// and the last loop group onto postResidue. If an atom lookup throws, the loop is returned
		// unmoved.
		Atom[] original = new Atom[6];
		Atom[] target = new Atom[6];
		try {
			target[0] = preResidue.getAtom("N");
			target[1] = preResidue.getAtom("CA");
			target[2] = preResidue.getAtom("C");
			target[3] = postResidue.getAtom("N");
			target[4] = postResidue.getAtom("CA");
			target[5] = postResidue.getAtom("C");

			ArrayList<Group> groups = loop.getGroups();
			Group preLoop = groups.get(0);
			Group postLoop = groups.get(groups.size() - 1);
			original[0] = preLoop.getAtom("N");
			original[1] = preLoop.getAtom("CA");
			original[2] = preLoop.getAtom("C");
			original[3] = postLoop.getAtom("N");
			original[4] = postLoop.getAtom("CA");
			original[5] = postLoop.getAtom("C");
			Superpose.superpose(original, target, loop);
		} catch (StructureException e) {
			logger.error("Error getting atom", e);
		}

		return loop;
	}

	/**
	 * Minimize the distances between the loop and the residues around the gap.
	 * 
	 * @param preResidue
	 * @param postResidue
	 * @param loop
	 * @return the minimized loop
	 */
	private Chain minimizeDistances(Group preResidue, Group postResidue, Chain loop) {
		SimplexRunner runner = new SimplexRunner(preResidue, postResidue, loop);
		Chain chainToMinimize = loop;
		// Groups 1 and size-2 are the first and last loop residues that get copied into the chain.
		// Their N and C must come within MINIMIZATION_DISTANCE of the anchors' C and N.
		Group preLoopResidue = loop.getGroup(1);
		Group postLoopResidue = loop.getGroup(loop.getGroups().size() - 2);

		try {
			double NC_dist = HomodellerUtils.getDistance(preResidue.getAtom("C"), preLoopResidue.getAtom("N"));
			double CN_dist = HomodellerUtils.getDistance(postResidue.getAtom("N"), postLoopResidue.getAtom("C"));
			int num_tries = 0;
			// There are at most MINIMIZATION_MAX_TRIES Simplex passes. The last result is returned
			// even if the distances are still above the limit.
			while ((NC_dist > MINIMIZATION_DISTANCE || CN_dist > MINIMIZATION_DISTANCE) && num_tries++ < MINIMIZATION_MAX_TRIES) {
				runner.setLoop(chainToMinimize);
				chainToMinimize = runner.runSimplex();
				// Simplex can move the loop ends away from the anchors, so each pass is followed
				// by a fresh superposition.
				chainToMinimize = insertLoopInGap(preResidue, postResidue, chainToMinimize);
				if (chainToMinimize == null)
					continue; // try again
				preLoopResidue = chainToMinimize.getGroup(1);
				postLoopResidue = chainToMinimize.getGroup(chainToMinimize.getGroups().size() - 2);
				CN_dist = HomodellerUtils.getDistance(preResidue.getAtom("C"), preLoopResidue.getAtom("N"));
				NC_dist = HomodellerUtils.getDistance(postResidue.getAtom("N"), postLoopResidue.getAtom("C"));
				logger.info(num_tries + ": CN_dist = " + CN_dist + ", NC_dist = " + NC_dist);
				if (debug)
					LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_rotatedLoop.pdb",
							chainToMinimize);
			}
			return chainToMinimize;
		} catch (StructureException e) {
			logger.error(e);
		}
		return chainToMinimize;
	}

	/**
	 * Fill in missing side chains and renumber atoms and residues.
	 */
	@SuppressWarnings("unchecked")
	private void cleanupChain() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();
		SideDB db = SideDB.getInstance();

		// Complete the side chain
		int atomNum = 1;
		for (int i = 0; i < groups.size(); i++) {
			Group g = groups.get(i);
			g.getPDBCode();
			Character aminoType = ((AminoAcid) g).getAminoType();
			List<SideChain> sideChains = db.getSideChains(aminoType);
			if (sideChains.size() > 0) {
				SideChain example = sideChains.get(0);
				List<Atom> atoms = example.getAtoms();
				// A side chain counts as complete only if its atom count matches the library
				// example and every example atom name is found in the group.
				boolean allAtomsPresent = (atoms.size() == g.getAtoms().size());
				if (allAtomsPresent) {
					for (Atom a : atoms) {
						Atom atom = null;
						try {
							atom = g.getAtom(a.getName());
						} catch (StructureException e) {
							e.printStackTrace();
						}
						if (atom == null) {
							logger.warn("Residue is missing atom " + a.getName());
							allAtomsPresent = false;
							break;
						}

					}
				}

				if (!allAtomsPresent && !"GLY".equals(g.getPDBName())) {
					Angle angle = chiAngles.get(i);
					// 999.0 is passed when no angle is stored for this index.
					double chi = (angle != null) ? angle.getChi() : 999.0;
					SideChain newSideChain = HomodellerUtils.getSideChain(aminoType, chi);
					superImposeResidue(g, newSideChain);
					groups.set(i, newSideChain);
					g = groups.get(i);
				}
			} else {
				if (aminoType != 'G') {
					logger.warn("Could not get example side chain for residue " + aminoType);
				}
			}

			// Fix atom and residue numbers
			List<Atom> atoms = g.getAtoms();
			// Atom serials run on across residues, so every atom in the chain gets a distinct
			// number starting at 1.
			for (Atom a : atoms) {
				a.setPDBserial(atomNum++);
			}
			g.setPDBCode(String.valueOf(i + 1));
		}

	}

	private void superImposeResidue(Group original, SideChain newSideChain) {
		try {
			double[][] abc = SideChain.getReferenceCoordinates(original);
			double[][] pqr = SideChain.getReferenceCoordinates(newSideChain);
			List<Atom> atoms = newSideChain.getAtoms();
			for (Atom a : atoms) {
				double[] coordinates = Superpose.superpose(abc, pqr, a.getX(), a.getY(), a.getZ());
				a.setX(coordinates[0]);
				a.setY(coordinates[1]);
				a.setZ(coordinates[2]);
			}
		} catch (StructureException e) {
			logger.error("Error getting atom", e);
		}

	}

	/**
	 * Change residues that differ from the query: glycines keep only their backbone atoms, other residues get a new side chain.
	 */
	@SuppressWarnings("unchecked")
	public void modifyResidues() {
		assert (querySequence.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length());
		assert chiAngles != null : "Chi angles from Phipsi are null";
		String query = querySequence.getSourceSymbolList().seqString();
		String database = newStructure.getChain(0).getSequence();
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();

		for (int i = 0; i < query.length(); i++) {
			char q = query.charAt(i);
			char d = database.charAt(i);
			if (q != d) {
				if (q == 'G') {
					// remove everything apart from N, O, C and CA.
					Group group = groups.get(i);
					// Atoms are collected first and removed afterwards so the list is not changed
					// while it is being iterated.
					List<Atom> removals = new ArrayList<Atom>();
					for (Atom a : group.getAtoms()) {
						String name = a.getName();
						if (name.equals("CA") || name.equals("C") || name.equals("O") || name.equals("N")) {
							;// keep
						} else {
							removals.add(a);
						}
					}
					for (Atom a : removals)
						group.getAtoms().remove(a);

					try {
						group.setPDBName("GLY");
						((AminoAcid) group).setAminoType('G');
					} catch (PDBParseException e) {
						e.printStackTrace();
					}

				} else {
					int index = Math.abs(templateSequence.viewToSource(i + 1));
					Angle angle = chiAngles.get(index);
					double chi = (angle != null) ? angle.getChi() : 999.0;
					SideChain newSideChain = HomodellerUtils.getSideChain(q, chi);
					assert newSideChain != null : "Can't find side chain for residue " + i + " " + q;

					// Ok, now that we have the side chain, lets add it to our structure
					if (!(groups.get(i) instanceof EmptyResidue)) {
						superImposeResidue(groups.get(i), newSideChain);
						groups.set(i, (Group) newSideChain.clone());
					}
					if (debug) {
						logger.debug("Debugging side chains... (this should be off by default)");
						cleanupChain();
						LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName()
								+ "_finalModified.pdb", newStructure.getChain(0));
					}
				}
			}
		}

		// Now make sure we really are the same
		String sequence = newStructure.getChain(0).getSequence();
		String querySequence = this.querySequence.getSourceSymbolList().seqString();
		for (int i = 0; i < sequence.length(); i++) {
			char s = sequence.charAt(i);
			char q = querySequence.charAt(i);
			// Positions whose structure character is a gap are exempt, which lets unfilled
			// EmptyResidues pass this check.
			if ((s != q) && !ProteusTools.isGap(s)) {
				logger.debug(sequence);
				logger.debug(querySequence);
				throw new IllegalStateException("Wasn't able to modify the side chains to fit");
			}
		}

	}

	private void removeBeginningAndEndGaps() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();
		List<Integer> groupsToRemove = new ArrayList<Integer>();

		// Start from beginning
		boolean inBeginningGap = true;
		for (int i = 0; i < groups.size() && inBeginningGap; i++) {
			if (groups.get(i) instanceof EmptyResidue)
				groupsToRemove.add(i);
			else
				inBeginningGap = false;
		}
		boolean inEndGap = true;
		for (int i = groups.size() - 1; i >= 0 && inEndGap; i--) {
			if (groups.get(i) instanceof EmptyResidue)
				groupsToRemove.add(i);
			else
				inEndGap = false;
		}

		// Sort the removal list and remove
		Collections.sort(groupsToRemove);
		// Removing from the highest index down keeps the lower indices valid. In an all-empty
		// chain both scans collect every index, so after sorting each index appears twice and the
		// bounds check skips the second copy.
		for (int i = groupsToRemove.size() - 1; i >= 0; i--) {
			int removeIndex = groupsToRemove.get(i);
			if (removeIndex < groups.size())
				groups.remove(removeIndex);
		}
	}

	private void removeInteriorGaps() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();

		int firstRealResIndex = -1;
		boolean inBeginningGap = true;
		for (int i = 0; i < groups.size() && inBeginningGap; i++) {
			if (!(groups.get(i) instanceof EmptyResidue)) {
				firstRealResIndex = i;
				inBeginningGap = false;
			}
		}
		// This is thrown when every group is an EmptyResidue.
		if (firstRealResIndex == -1) {
			throw new IllegalStateException("No non-empty residues in structure.");
		}

		boolean inEndGap = true;
		for (int i = (groups.size() - 1); i >= firstRealResIndex; i--) {
			// The last group is always kept, and only EmptyResidues before it are dropped. Because
			// boundary gaps are removed first, the last group is normally a real residue.
			if (inEndGap || !(groups.get(i) instanceof EmptyResidue)) {
				inEndGap = false;
			} else {
				groups.remove(i);
			}
		}
	}

	/**
	 * Examine the new structure for bumps in case the correction by side chains caused a bump to appear.
	 */
	@SuppressWarnings("unchecked")
	private void checkBumps() {
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();
		// check for bumps between adjacent amino acids (N in an acid and O in the next one). Fix those if they are found.
		for (int i = 0; i < groups.size() - 1; i++) {
			Group N_Group = groups.get(i + 1);
			Group C_Group = groups.get(i);
			try {
				Atom N_atom = N_Group.getAtom("N");
				Atom O_atom = C_Group.getAtom("O");
				Atom C_atom = C_Group.getAtom("C");
				Atom CA_atom = C_Group.getAtom("CA");

				double N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);
				// A backbone N of the next residue closer than N_O_MAX_DISTANCE to this residue's
				// O counts as a bump.
				if (N_O_dist < N_O_MAX_DISTANCE) {
					double C_O_dist = HomodellerUtils.getDistance(C_atom, O_atom);

					double[] CA_coords = CA_atom.getCoords();
					double[] N_coords = N_atom.getCoords();
					double[] C_coords = C_atom.getCoords();
					double[] point = new double[3];
					point[0] = (CA_coords[0] + N_coords[0]) / 2.0;
					point[1] = (CA_coords[1] + N_coords[1]) / 2.0;
					point[2] = (CA_coords[2] + N_coords[2]) / 2.0;

					double[] line = new double[3];
					line[0] = C_coords[0] - point[0];
					line[1] = C_coords[1] - point[1];
					line[2] = C_coords[2] - point[2];
					// O is moved onto the line that runs from the midpoint of this residue's CA
					// and the next residue's N through C. The line is scaled so the C–O length
					// stays as it was.
					double multiplier = C_O_dist / Superpose.normalize(line);
					line[0] = line[0] * multiplier;
					line[1] = line[1] * multiplier;
					line[2] = line[2] * multiplier;
					double[] O_coords = O_atom.getCoords();
					O_coords[0] = C_coords[0] + line[0];
					O_coords[1] = C_coords[1] + line[1];
					O_coords[2] = C_coords[2] + line[2];

					N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);
					if (N_O_dist < N_O_MAX_DISTANCE) {
						// Still too close: take the O position from a superposed side chain
						Angle angle = chiAngles.get(i);
						double chi = (angle != null) ? angle.getChi() : 999.0;

						Character aminoType = ((AminoAcid) C_Group).getAminoType();
						SideChain newSideChain = HomodellerUtils.getSideChain(aminoType, chi);
						superImposeResidue(C_Group, newSideChain);
						Atom O = newSideChain.getAtom("O");
						O_atom.setCoords(O.getCoords());
					}
				}
			} catch (StructureException e) {
				logger.error("Error", e);
			}
		}

	}

}
