/*
 * Contract for transforming a gap list, as GapMerger's modifyGaps does by merging neighbours.
 */
package ca.ualberta.cs.homodeller;

import java.util.List;

public interface GapModifier {
	List<Gap> modifyGaps(List<Gap> ourSequence) throws Exception;
}
