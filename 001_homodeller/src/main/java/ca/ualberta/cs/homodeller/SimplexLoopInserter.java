/*
 * Fills a gap in the query model with a database loop. insert asks SimplexLoopFinder for the best
 * loop and places its coil form on one anchor residue, then runSimplex fits it and copies it into
 * the structure. For an interior gap with real residues on both sides, the loop's end residues are
 * superposed onto the backbone of both anchors. When a preceding anchor exists, SimplexRunner is
 * rerun until both junction distances are within 1.5 or five rounds pass, and the inner loop
 * residues then replace entries of chain 0. At DEBUG level, PDB snapshots of each stage are
 * written.
 */
package ca.ualberta.cs.homodeller;

import ca.ualberta.cs.simplex.SimplexRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;

public class SimplexLoopInserter {

    private static final Logger logger = Logger
            .getLogger(SimplexLoopInserter.class);

    /**
     * Upper bound on SimplexRunner rounds in minimizeDistances; refinement stops earlier once both
     * junction distances are at or below MINIMIZATION_DISTANCE.
     */
    private static final int MINIMIZATION_MAX_TRIES = 5;
    private static final double MINIMIZATION_DISTANCE = 1.5;

    private GappedSequence querySequence;
    private GappedSequence templateSequence;
    private Map<Integer, Angle> chiAngles;
    private Gap gap;
    /**
     * Anchor residue before the gap; insert expects it to be null only for a gap at the start of
     * the query, and runSimplex treats an EmptyResidue here as no usable anchor.
     */
    private Group preResidue;
    private Group postResidue;
    private LoopDB db;
    private List<Loop> loops;

    public SimplexLoopInserter(GappedSequence querySequence,
            GappedSequence templateSequence, Map<Integer, Angle> chiAngles,
            Gap gap, Group preResidue, Group postResidue, LoopDB db,
            List<Loop> loops) {
        super();
        this.querySequence = querySequence;
        this.templateSequence = templateSequence;
        this.chiAngles = chiAngles;
        this.gap = gap;
        this.preResidue = preResidue;
        this.postResidue = postResidue;
        this.db = db;
        this.loops = loops;
    }

    /**
     * True when the effective level is DEBUG or finer. It switches on writing PDB snapshots under
     * the relative "debug" directory.
     */
    private static final boolean isDebug() {
        return Level.DEBUG.isGreaterOrEqual(logger.getEffectiveLevel());
    }

    public Structure insert(Structure s) throws LoopException,
            LoopNotFoundException {

        // find best loop
        SimplexLoopFinder slf = new SimplexLoopFinder(querySequence,
                templateSequence, chiAngles, db, loops, preResidue,
                postResidue, gap);

        Loop SimplexLoop = slf.getBestLoop();

        Loop coilLoop = SimplexLoop.getCoilLoop();

        // With a preceding anchor, the loop's first group is matched to preResidue; otherwise its
        // last group is matched to postResidue, and the assert (checked only with assertions
        // enabled) requires a gap at the start.
        if (preResidue != null) {
            LoopUtil.superImposeLoop(preResidue, coilLoop.getGroup(0),
                    coilLoop);
        } else {
            assert (LoopUtil.isBeginning(gap)) : "Pre residue is null, not a loop at beginning";
            LoopUtil
                    .superImposeLoop(postResidue, coilLoop.getGroup(coilLoop
                            .getGroups().size() - 1), coilLoop);
        }

        if (isDebug()) {
            LoopUtil.writeChainToFile("debug" + File.separator
                    + querySequence.getName() + "_FROM_"
                    + templateSequence.getName() + "_loop_simplex" + "_gap_"
                    + gap.getStart() + "-" + gap.getEnd() + ".pdb", SimplexLoop
                    .getCoilLoop());
        }

        // An IOException from the refinement is logged and insert returns null instead of a
        // structure, so callers must handle a null result.
        try {
            return runSimplex(SimplexLoop, coilLoop, s);
        } catch (IOException e) {
            logger.error("IO exception", e);
        }

        return null;
    }

    private Structure runSimplex(Loop SimplexLoop, Loop coilLoop, Structure s)
            throws IOException {
        List<Group> olderGroups = s.getChain(0).getGroups();

        logger.debug("Inserting loop with Simplex...");

        if (isDebug()) {
            LoopUtil
                    .writeChainToFile(
                            "debug" + File.separator
                                    + querySequence.getName() + "_FROM_"
                                    + templateSequence.getName()
                                    + "_loop_simplex" + "_gap_"
                                    + gap.getStart() + "-" + gap.getEnd()
                                    + ".pdb", SimplexLoop.getCoilLoop());
        }

        Chain rotatedLoop;

        // Two-anchor superposition needs residues on both sides of the gap; at either end of the
        // query, or beside an EmptyResidue, the coil loop keeps the placement made in insert.
        if (!LoopUtil.isBeginning(gap)
                && !LoopUtil.isEnd(querySequence, gap)
                && !(postResidue instanceof EmptyResidue)
                && !(preResidue instanceof EmptyResidue)) {
            rotatedLoop = insertLoopInGap(preResidue, postResidue, SimplexLoop
                    .getCoilLoop());
        } else {
            rotatedLoop = coilLoop;
        }

        if (isDebug()) {
            LoopUtil.writeChainToFile("debug" + File.separator
                    + querySequence.getName() + "_FROM_"
                    + templateSequence.getName() + "_rotatedLoop" + "_gap_"
                    + gap.getStart() + "-" + gap.getEnd() + ".pdb",
                    rotatedLoop);
        }

        // add it to the structure
        if (preResidue != null) {
            rotatedLoop = minimizeDistances(preResidue, postResidue,
                    rotatedLoop);
        }
        List<Group> newGroups = rotatedLoop.getGroups();
        // The first and last loop groups overlap the anchor positions, so only groups 1 to size-2
        // are copied. Example: if viewToSource maps the fixed N-terminal position to 10 and the
        // loop has 6 groups, groups 1..4 land at indices 10..13.
        for (int i = 1; i < newGroups.size() - 1; ++i) {
            olderGroups.set(querySequence.viewToSource(gap
                    .getFixedNTerminalPosition())
                    + i - 1, newGroups.get(i));
        }

        return s;
    }

    /**
     * Pairs N, CA and C of the first and last loop groups with those of the two anchors and hands
     * all six pairs, with the loop chain, to Superpose; the same chain object is returned.
     */
    private Chain insertLoopInGap(Group preGroup, Group postGroup, Chain loop) {
        if (loop.getGroups().size() == 0) {
            throw new IllegalArgumentException(
                    "Why are you sending me an empty loop?");
        }

        Atom[] lsFixed = new Atom[6];
        Atom[] lsMoved = new Atom[6];

        try {
            lsMoved[0] = preGroup.getAtom("N");
            lsMoved[1] = preGroup.getAtom("CA");
            lsMoved[2] = preGroup.getAtom("C");

            lsMoved[3] = postGroup.getAtom("N");
            lsMoved[4] = postGroup.getAtom("CA");
            lsMoved[5] = postGroup.getAtom("C");

            // backbone atoms of the first and last residues of the loop

            List<Group> loopGroups = loop.getGroups();
            Group lsGroup1 = loopGroups.get(0);
            Group lsGroup2 = loopGroups.get(loopGroups.size() - 1);

            lsFixed[0] = lsGroup1.getAtom("N");
            lsFixed[1] = lsGroup1.getAtom("CA");
            lsFixed[2] = lsGroup1.getAtom("C");

            lsFixed[3] = lsGroup2.getAtom("N");
            lsFixed[4] = lsGroup2.getAtom("CA");
            lsFixed[5] = lsGroup2.getAtom("C");

            Superpose.superpose(lsFixed, lsMoved, loop);
        } catch (StructureException e) {
            // If any of the twelve atoms is missing, the error is logged and the loop comes back
            // without superposition.
            logger.error("Error getting atom", e);
        }
        return loop;
    }

    private Chain minimizeDistances(Group preGroup, Group postGroup,
            Chain loop) throws IOException {
        // Junction residues are read at index 1 and size-2, so the loop needs at least two groups;
        // the gaps measured are anchor C to group 1 N and post anchor N to group size-2 C.
        Group len1 = loop.getGroup(1);
        Group len2 = loop.getGroup(loop.getGroups().size() - 2);

        Chain newLoop = loop;

        try {
            double NC_dist = HomodellerUtils.getDistance(preGroup
                    .getAtom("C"), len1.getAtom("N"));
            double CN_dist = HomodellerUtils.getDistance(postGroup
                    .getAtom("N"), len2.getAtom("C"));

            int tries = 0;
            // tries++ runs only while a distance is still above the limit; it passes values 0 to
            // 4, so at most five rounds run and the log shows 1 to 5.
            while (((NC_dist > MINIMIZATION_DISTANCE) || (CN_dist > MINIMIZATION_DISTANCE))
                    && tries++ < MINIMIZATION_MAX_TRIES) {

                SimplexRunner runner = new SimplexRunner(preGroup, postGroup,
                        newLoop);
                runner.run();
                newLoop = runner.getLoop();
                // Each SimplexRunner result is superposed onto the anchors again before distances
                // are measured, so the next round starts from the refitted chain.
                newLoop = insertLoopInGap(preGroup, postGroup, newLoop);
                if (newLoop != null) {

                    Group group1 = newLoop.getGroup(1);
                    Group group2 = newLoop
                            .getGroup(newLoop.getGroups().size() - 2);
                    NC_dist = HomodellerUtils.getDistance(
                            preGroup.getAtom("C"), group1.getAtom("N"));
                    CN_dist = HomodellerUtils.getDistance(postGroup
                            .getAtom("N"), group2.getAtom("C"));
                    logger
                            .info(tries + ": CN_dist = " + NC_dist
                                    + ", NC_dist = " + CN_dist);

                    if (isDebug()) {
                        LoopUtil.writeChainToFile("debug" + File.separator
                                + querySequence.getName() + "_FROM_"
                                + templateSequence.getName() + "_rotatedLoop"
                                + ".pdb", newLoop);
                    }
                }
            }
            return newLoop;
        } catch (StructureException e) {
            logger.error(e);
        }
        return newLoop;
    }
}
