package ca.ualberta.proteus.program.homodeller.loop;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * Represents a gap in a alignment.
 * 
 * <p>
 * This class maintains gap information in view space. When for homodeller methods need to interact with gap information, the
 * {@link GappedSequence#viewToSource(int)} method should be used to determine the source
 * space equivalent.
 * </p>
 */
public interface Gap extends Comparable<Gap>
{
	/**
	 * Type of Gap
	 */
	public enum Type
	{
		/**
		 * In the case of a Insertion gap:
		 * <ul>
		 * <li> gaps are inserted in the query aligned sequence, and are not kept when converting to source space.</li>
		 * <li> C and N terminals are a hydrogen and an OH respectively</li>
		 * <li> the coil fragment from retrieval from the database is the fragment between the N and C terminals, inclusive.</li>
		 * </ul>
		 */
		Insertion,

		/**
		 * In the case of a Deletion gap:
		 * <ul>
		 * <li> gaps are kept in the query aligned sequence, and when converting to source space, and are surrounded by two
		 * sequential residues as the C and N terminals.</li>
		 * <li> the coil fragment from retrieval from the database is <b> not </b> the fragment between the N and C termini.
		 * Rather it is between the C terminal and the residue just before the N terminal, inclusive.</li>
		 * </ul>
		 */
		Deletion
	}

	/**
	 * The type of the gap
	 */
	public Type getType();

	/**
	 * Start of the gap, inclusive.
	 * 
	 * <p>
	 * This is the start of the entire gap, including all gap characters. In the case of a insertion gap, this is the same value
	 * as that returned by {@link #getFixedNTerminalPosition()}. In the case of a deletion gap, this is one less than the value
	 * returned by {@link #getFixedNTerminalPosition()}.
	 * </p>
	 * @return The start of the gap, including all surrounding gap characters (if any) for type deletion.  
	 */
	public int getStart();

	/** Length of gap.
	 * 
	 * @return Length of the gap, NOT including surrounding gap characters for type deletion.
	 */
	public int getLength();

	/**
	 *  End of the gap, inclusive.
	 * 
	 * <p>
	 * This is the end of the entire gap, including all gap characters. In the case of a insertion gap, this is the same value
	 * as that returned by {@link #getFixedCTerminalPosition()}. In the case of a deletion gap, this is one greater than the value
	 * returned by {@link #getFixedCTerminalPosition()}.
	 * </p>
	 * @return End of the gap, including all surrounding gap characters (if any) for type deletion.
	 */
	public int getEnd();

	/**
	 * Get the view space coordinate of the residue that is the N-terminal for the gap.
	 * 
	 * <p>
	 * In the case of an Insertion gap, this is the equivalent to {@link #getStart()}. In the case of a Deletion gap, this is
	 * one greater than the value returned by {@link #getStart()}.
	 * </p>
	 * 
	 * @return View space coordinate of the residue upstream to the gap.
	 */
	public int getFixedNTerminalPosition();

	/**
	 * Gets the amino that immediately precedes a gap in the query sequences
	 * 
	 * 
	 * @param querySequence
	 *            the sequence that has the gap
	 * @param templateSequence
	 *            used to map the query sequence aminos to the template
	 * @param newStructure
	 *            contains the amino in question
	 * @return the preresidue corresponding to the gap
	 */
	public Group getFixedNTerminalGroup(GappedSequence querySequence, GappedSequence templateSequence, Structure newStructure);

	/**
	 * Get the view space coordinate of the residue that is the C-terminal for the gap.
	 * 
	 * <p>
	 * In the case of an Insertion gap, this is the equivalent to {@link #getEnd()}. In the case of a Deletion gap, this is one
	 * less than the value returned by {@link #getEnd()}.
	 * </p>
	 * 
	 * @return View space coordinate of the residue downstream to the gap.
	 */
	public int getFixedCTerminalPosition();

	/**
	 * Gets the amino that immediately follows a gap in the query sequences
	 * 
	 * @param querySequence
	 *            the sequence that has the gap
	 * @param templateSequence
	 *            used to map the query sequence aminos to the template
	 * @param newStructure
	 *            contains the amino in question
	 * @return the postresidue corresponding to the gap
	 */
	public Group getFixedCTerminalGroup(GappedSequence querySequence, GappedSequence templateSequence, Structure newStructure);

	/**
	 * Returns length of loop coil, not including terminals
	 * 
	 * @param sequence
	 *            sequence whose non-gap characters between the terminals are counted
	 * @return number of residues between the fixed terminals
	 */
	public int getLoopCoilLength(GappedSequence sequence);
}
