package ca.ualberta.cs.homodeller;

import org.biojava.bio.seq.GappedSequence;

/**
 *  This is the base class for the GapModifiers, which all modify the alignment in some way.
 *  
 */

public abstract class AbstractGapModifier implements GapModifier {
	/**
	 * The gapped sequence that the modifier works on.
	 */
	protected GappedSequence sequence;
	
	protected AbstractGapModifier(GappedSequence sequence) {
		this.sequence = sequence;
	}
}
