package ca.ualberta.proteus.program.homodeller.loop;

import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;

/**
 * This class handles merging gaps where two gaps are right next to each other.
 *
 */
public class GapMerger extends AbstractGapModifier
{
	/**
	 * Gaps of the same type separated by fewer than this number of positions will be merged
	 */
	private static final int MERGE_GAPS_THRESHOLD = 0;
	
	private static final Logger logger = Logger.getLogger(GapMerger.class);

	/**
	 * The template sequence aligned with the gapped sequence.
	 */
	private GappedSequence templateSequence;

	/**
	 * Constructor for the GapMerger
	 * @param sequence The sequence for which the gaps are being made
	 * @param templateSequence The template sequence used as a template for gap making
	 */
	public GapMerger(final GappedSequence sequence, final GappedSequence templateSequence)
	{
		super(sequence);
		this.templateSequence = templateSequence;
	}

	/** {@inheritDoc} */
	public List<Gap> modifyGaps(final List<Gap> gaps) throws Exception
	{
		// Empty and single-element lists come back unchanged.
		for (int i = 0; i < gaps.size() - 1; i++) {
			final Gap gap = gaps.get(i);
			final Gap next = gaps.get(i + 1);

			// With a threshold of 0, only pairs whose next N-terminal comes before this C-terminal
			// are merged. Example: C at 12, N at 11 gives -1.
			if (next.getFixedNTerminalPosition() - gap.getFixedCTerminalPosition() >= MERGE_GAPS_THRESHOLD || gap.getType() != next.getType()) {
				continue;
			}

			// Don't merge gap if merged gap would translate to a gap on one of 2 ends of database template (pdb file)
			if (LoopUtil.isBeginning(gap) || LoopUtil.isEnd(sequence, next)) {
				// Once next reaches the end of the sequence the scan stops; a gap at the beginning
				// only skips this pair.
				if (LoopUtil.isEnd(sequence, next)) {
					break;
				}
				continue;
			}

			final MergedGap mergedGap = new MergedGap(gap, next);
			logger.debug("Merging gap (" + gap + ") and (" + next + "): " + gap);

			// use recursion to deal with multiple gap merges
			gaps.set(i, mergedGap);
			gaps.remove(next);
			return modifyGaps(gaps);
		}

		return gaps;
	}
}
