/*
 * Base for gap modifiers; it holds the gapped sequence that subclasses use while rewriting gap
 * lists.
 */
package ca.ualberta.proteus.program.homodeller.loop;

import org.biojava.bio.seq.GappedSequence;

public abstract class AbstractGapModifier implements GapModifier
{
	protected GappedSequence sequence;

	protected AbstractGapModifier(final GappedSequence sequence)
	{
		this.sequence = sequence;
	}
}
