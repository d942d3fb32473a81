package ca.ualberta.proteus.program.homodeller.loop;

import ca.ualberta.proteus.program.homodeller.HomodellerUtils;
import ca.ualberta.proteus.program.homodeller.Superpose;
import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;

/**
 * This class handles a special case that happens when the gap is at the
 * beginning or end of a sequence and a deletion. If the deletion is at 
 * the beginning or the end, then its C or N terminal (respectively) Gets 
 * shifted inwards into the sequence.
 *
 */
public class BoundaryGapRemover extends AbstractGapModifier
{
	private static final Logger logger = Logger.getLogger(BoundaryGapRemover.class);
	/**
	 * Debug mode
	 */
	private static final boolean debug = Config.getConfig().getBooleanValue("debug");

	/**
	 * The chain for this model
	 */
	private Chain chain;

	/**
	 * Constructor for the GapModifier
	 * @param sequence The gapped sequence 
	 * @param chain The chain on which to model
	 */
	public BoundaryGapRemover(final GappedSequence sequence, final Chain chain)
	{
		super(sequence);
		this.chain = chain; 
	}

	/**
	 * Determine whether a residue position is outside of the normal boundary
	 * @param pos position of residue
	 * @param start true indicates that the residue is in the N-terminal half of the sequence
	 *  			false indicates C-terminal half
	 * @return true if the position lies within the boundary region at the given end
	 */
	private boolean isOutsideBoundary(final int pos, final boolean start)
	{
		// The boundary is the smaller of 20 residues and 20% of the source length. Example: length
		// 50 gives 10; length 200 gives 20.
		final int length = sequence.getSourceSymbolList().length();
		// Last 20 residues (or 20 percent of the total sequence)
		final int cutoff = (int) Math.min(20, length * 0.2);
		if (start) {
			return pos <= cutoff;
		}
		else {			
			return pos >= (length - cutoff);
		}
		
	}

	/** {@inheritDoc} */
	@Override
	public List<Gap> modifyGaps(final List<Gap> gaps) throws Exception
	{
		// Walks backwards so that removing entry i never shifts the earlier entries still to be
		// visited.
		for (int i = gaps.size() - 1; i >= 0; i--) {			
			Gap gap = gaps.get(i);		

			// Only interior deletions are moved; gaps already touching either end are left alone.
			if (gap.getType() != Gap.Type.Deletion || LoopUtil.isBeginning(gap) || LoopUtil.isEnd(sequence, gap)) {
				continue;
			}

			// Terminals are mapped to source space because the boundary is measured against the
			// source length.
			final int start = sequence.viewToSource(gap.getFixedNTerminalPosition());
			final int end = sequence.viewToSource(gap.getFixedCTerminalPosition());

			// Starting boundary
			if (isOutsideBoundary(end, true)) {
				if (debug) {
					LoopUtil.writeChainToFile("debug" + File.separator + sequence.getName() + "_before_start_transposed.pdb", chain);
				}
				
				// remove gaps
				sequence.removeGaps(gap.getStart() + 1, gap.getLength());
				sequence.addGapsInSource(1, gap.getLength());
				
				// update gap linking
				if (i > 0) {
					// The earlier gap's end is pushed right by the number of characters moved.
					final SimpleGap previousGap = (SimpleGap) gaps.get(i - 1);
					previousGap.setEnd(previousGap.getEnd() + gap.getLength());
					logger.debug("Previous gap: " + previousGap);
				}
				gaps.remove(i);
			}

			// End boundary
			if (isOutsideBoundary(start, false)) {
				if (debug) {
					LoopUtil.writeChainToFile("debug" + File.separator + sequence.getName() + "_before_end_transposed.pdb", chain);
				}

				// remove gaps
				sequence.removeGaps(gap.getStart() + 1, gap.getLength());
				sequence.addGapsInSource(sequence.length(), gap.getLength());

				// update gap linking
				if (i < gaps.size() - 1) {
					// Removing characters before the next gap pulls its start left by the same
					// length.
					final SimpleGap nextGap = (SimpleGap) gaps.get(i + 1);
					nextGap.setStart(nextGap.getStart() - gap.getLength());
					logger.debug("Next gap: " + nextGap);
				}
				gaps.remove(i);
			}
		}
      
		return gaps;
	}

	/**
	 * Moves a residue group so an atom is in the desired location. This is accomplished by
	 * mapping the group onto the previous group.
	 * 
	 * @param fragment Fragment to move
	 * @param referenceGroup Group to base transformation from
	 * @param N_atom Atom to move to coordinates of referenceGroup's C atom
	 * @throws StructureException
	 */
	private void moveFragment(final Chain fragment, final Group referenceGroup, final Atom N_atom) throws StructureException
	{
		// setup C, O atoms
		final Atom C_atom = referenceGroup.getAtom("C");
		final Atom O_atom = referenceGroup.getAtom("O");
		assert((N_atom != null) && (C_atom != null)) : "N or C atom is null";

		// transpose
		final double N_C_DISTANCE = 1.45;
		final double[] C_coords = C_atom.getCoords();
		final double[] N_coords = N_atom.getCoords();
		final double[] transpose = new double[3];
		final double offset = N_C_DISTANCE / Math.sqrt(3); 
		
		for (int k = 0; k < N_coords.length; k++) {
			transpose[k] = (C_coords[k] - N_coords[k]) - offset; 
		}

		for (Group g : fragment.getGroups()) {
			for (Atom a : g.getAtoms()) {
				double[] coords = a.getCoords();
				Superpose.translate(coords, transpose);
			}
		}

		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + sequence.getName() + "_transposed.pdb", chain);
		}

		// Fix O atom
		if (HomodellerUtils.getDistance(N_atom, O_atom) < 1.5) {
			Atom CA_atom = null;
			try {
				CA_atom = referenceGroup.getAtom("CA");
			} catch (StructureException e) {
				e.printStackTrace();
			}
			final double C_O_dist = HomodellerUtils.getDistance(C_atom, O_atom);
			assert (CA_atom != null) : "CA Atom is null";
			
			// Place to the right of the CA to N vector
			final double[] CA_coords = CA_atom.getCoords();
			final double[] point = new double[3];
			point[0] = (CA_coords[0] + N_coords[0])/2;
			point[1] = (CA_coords[1] + N_coords[1])/2;
			point[2] = (CA_coords[2] + N_coords[2])/2;

			final double[] line = new double[3];
			line[0] = C_coords[0] - point[0];
			line[1] = C_coords[1] - point[1];
			line[2] = C_coords[2] - point[2];
			
			final double multiplier = C_O_dist / Superpose.normalize(line);
			line[0] *= multiplier;
			line[1] *= multiplier; 
			line[2] *= multiplier;

			final double[] O_coords = O_atom.getCoords();
			O_coords[0] = C_coords[0] + line[0];
			O_coords[1] = C_coords[1] + line[1];
			O_coords[2] = C_coords[2] + line[2];
		}

		if (debug) {
			LoopUtil.writeChainToFile("debug" + File.separator + sequence.getName() + "_transposed_fixed.pdb", chain);
		}
	}
}
