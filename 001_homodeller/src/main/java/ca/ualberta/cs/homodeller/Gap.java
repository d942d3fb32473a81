/*
 * Declares a gap as an insertion or deletion with a start, length and end, plus the fixed
 * positions and groups anchoring it at each terminus.
 */
package ca.ualberta.cs.homodeller;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * Represents a gap in the target sequence (ie: pld1, 2ima, of PLD3_HUMAN)
 * 
 *
 */
public interface Gap extends Comparable<Gap>{
	enum Type { Insertion, Deletion };
	
	Type getType();
	int getStart();
	int getLength();
	int getEnd();
	
	/**
	 * GapMerger subtracts one gap's fixed C-terminal position from the following gap's N-terminal
	 * position to decide whether to merge.
	 */
	int getFixedNTerminalPosition();
	Group getFixedNTerminalGroup(GappedSequence ourSequence,
			GappedSequence templateSequence, Structure structure);

	int getFixedCTerminalPosition();
	Group getFixedCTerminalGroup(GappedSequence ourSequence,
			GappedSequence templateSequence, Structure structure);
	int getLoopCoilLength(GappedSequence sequence);
}
