package ca.ualberta.proteus.program.homodeller.loop;

import java.util.List;

/**
 * An interface to allow the general gaps for a sequence to be modified. The modifications
 * may result in a split, insertion, deletion or merge of gaps for example. 
 * This approach gives flexibility to change how Homodeller handles a gapped sequence.
 *
 */
public interface GapModifier
{
	/**
	 * Modifies a set of gaps. 
	 * 
	 * @param gaps The initial set of gaps.
	 * @return The modified set of gaps, with guaranteed order by start postition.
	 * @throws Exception If the gaps cannot be modified.
	 */
	List<Gap> modifyGaps(List<Gap> gaps) throws Exception;
}
