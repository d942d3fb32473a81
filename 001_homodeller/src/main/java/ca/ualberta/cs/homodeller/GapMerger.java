package ca.ualberta.cs.homodeller;

import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;

/**
 * When gaps are too close together, it becomes very difficult to model the loops between them.
 * If this happens, and both the gap and the insert are the same type (eg: the insert is smaller
 * than the delete), to solve this problem we simply merge the two gaps. 
 * 
 *
 */
public class GapMerger extends AbstractGapModifier {
	/**
	 * A pair merges only if the difference is negative. For example 10 - 12 = -2 merges, but 12 -
	 * 12 = 0 does not.
	 */
	private final static int MERGE_GAPS_THRESHOLD = 0;
	private final static Logger logger = Logger.getLogger(GapMerger.class);
	
	private GappedSequence templateSequence;
	
	public GapMerger(GappedSequence ourSequence,
			GappedSequence templateSequence) {
		super(ourSequence);
		this.templateSequence = templateSequence;
	}
	
	public List<Gap> modifyGaps(List<Gap> gaps) throws Exception {
		// We start at the beginning and create new processor after each
		// merge
		// Also, skip any gaps after the first gap with no right-neighbour:
		// we can't merge those because loop insertion will fill them out
		for (int i = 0; i < gaps.size() - 1; i++) {
			Gap nextGap = gaps.get(i);
			Gap previousGap = gaps.get(i + 1);
			// Check the length of the loop in the template
			// structure. We prefer two short gaps to
			// a single long one.
			if (previousGap.getFixedNTerminalPosition() - nextGap.getFixedCTerminalPosition() < MERGE_GAPS_THRESHOLD &&
					nextGap.getType() == previousGap.getType()) {
				// There are three cases we need to worry about:
				// nextGap could be at the beginning
				// previousGap could be at the end
				// either could be neither
				
				// For now we'll deal with just previousGap being at the end
				if (LoopUtil.isBeginning(nextGap) || 
						LoopUtil.isEnd(sequence, previousGap)) {
					// When the second gap is at the end, the list is returned at once and later
					// pairs are never checked. A first gap at the beginning only skips that pair.
					if (LoopUtil.isEnd(sequence, previousGap)) {
						// if both are at the end, then it won't work
						return gaps;
					}
				} else {
					MergedGap mergedGap = new MergedGap(nextGap, previousGap);
					mergedGap.setType(nextGap.getType());
					
					GappedSequence seq = this.sequence;
					// Insertion positions are fixed on the template sequence, and deletion
					// positions on ours.
					if (nextGap.getType() == Gap.Type.Insertion) {
						seq = templateSequence;
					}
					LoopUtil.setFixedPositions(seq, mergedGap);
					
					logger.debug("Merging gap (" + nextGap + ") and (" + previousGap + "): " + nextGap);
					gaps.set(i, mergedGap);
					gaps.remove(previousGap);
					// Restart from the beginning because the list shrank. Recursion depth grows by
					// one with each merge.
					return modifyGaps(gaps);
				}
			}
		}
		return gaps;
	};
}
