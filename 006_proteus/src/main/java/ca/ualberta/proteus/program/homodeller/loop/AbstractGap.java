package ca.ualberta.proteus.program.homodeller.loop;

import ca.ualberta.proteus.util.ProteusTools;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * Abstract class providing basic implementation of some methods
 */
public abstract class AbstractGap implements Gap
{
	private Logger logger = Logger.getLogger(SimpleGap.class);

	/**
	 * Type of this gap
	 */
	private Gap.Type type;

	/**
	 * Orders by start, then by end; equal start and end compare as 0. Example: (start 4, end 9)
	 * sorts before (4, 10), which sorts before (5, 6).
	 */
	@Override
	public int compareTo(final Gap gap)
	{
		if (getStart() < gap.getStart()) {
			return -1;
		}
		else if (getStart() == gap.getStart()) {
			if (getEnd() < gap.getEnd()) {
				return -1;
			}
			else if (getEnd() == gap.getEnd()) {
				return 0;
			}
		}
		return 1;
	}

	/**
	 * With getLength as defined here, equal start and length imply equal end, so this agrees with
	 * compareTo for gaps of the same type.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o) {
			return true;
		}
		if (!(o instanceof SimpleGap)) {
			return false;
		}

		final Gap g = (Gap) o;
		if (getStart() != g.getStart()) {
			return false;
		}
		if (getLength() != g.getLength()) {
			return false;
		}
		if (getType() != g.getType()) {
			return false;
		}

		return true;
	}

	/**
	 * Type must be set before hashing, since a null type throws here. Example: start 5, length 3,
	 * Deletion (ordinal 1) gives 50031.
	 */
	@Override
	public int hashCode()
	{
		return getStart() * 10000 + getLength() * 10 + type.ordinal();
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + ", type = " + type + ", start = " + getStart() + ", end = " + getEnd() + ", length = " + getLength()
		        + ", fixed N pos = " + getFixedNTerminalPosition() + ", fixed C pos = " + getFixedCTerminalPosition();
	}

	public Type getType()
	{
		return type;
	}

	public void setType(final Type type)
	{
		this.type = type;
	}

	/**
	 * Start and end are both inclusive boundaries, so only the positions strictly between them
	 * count. Example: start 4, end 8 gives 3 (positions 5, 6, 7).
	 */
	public int getLength()
	{
		return getEnd() - getStart() - 1;
	}

	/**
	 * Return N-terminal fixed amino residue for loop from upstream of loop gap in structure
	 * 
	 * @param querySequence
	 *            used for comparison
	 * @param templateSequence
	 *            used for comparison
	 * @param newStructure
	 *            Structure that is being modeled
	 * @return N-terminal fixed residue of gap on newStructure
	 */
	public Group getFixedNTerminalGroup(final GappedSequence querySequence, final GappedSequence templateSequence, final Structure newStructure)
	{
		logger.debug("On alignment:");
		// Find pre residue in loop database structure
		int nPos = getFixedNTerminalPosition();
		// The "Pre:" prefix is padded to the same 10 characters as the "query:" and "database:"
		// labels. nPos - 1 spaces then puts the marker under position nPos.
		StringBuilder sb = new StringBuilder("Pre:      ");
		for (int i = 0; i < nPos - 1; i++) {
			sb.append(" ");
		}
		logger.debug(sb.toString());
		logger.debug("v = " + nPos);
		logger.debug("query:    " + querySequence.seqString());
		logger.debug("database: " + templateSequence.seqString());
		logger.debug("");

		logger.debug("On newStructure:");

		int preOnQuery = querySequence.viewToSource(nPos);
		// Must use querySequence.viewToSource, not alignedQuerySequence,
		// because
		// source positions also include kept gaps
		sb = new StringBuilder("Pre:      ");
		for (int i = 0; i < preOnQuery - 1; i++) {
			sb.append(" ");
		}
		logger.debug(sb.toString());
		logger.debug("v = " + preOnQuery);
		logger.debug("newStruc: " + newStructure.getChain(0).getSequence());
		logger.debug("");

		// viewToSource gives a 1-based position, while chain groups are indexed from 0, hence the
		// minus one.
		return newStructure.getChain(0).getGroup(preOnQuery - 1);
	}

	/**
	 * Return C-terminal fixed amino residue for loop from downstream of loop gap in structure
	 * 
	 * @param querySequence
	 *            used for comparison
	 * @param templateSequence
	 *            used for comparison
	 * @param newStructure
	 *            Structure that is being modeled
	 * @return C-terminal fixed residue of gap on newStructure
	 */
	public Group getFixedCTerminalGroup(final GappedSequence querySequence, final GappedSequence templateSequence, final Structure newStructure)
	{
		logger.debug("On alignment:");
		// Find post residue in loop database structure
		int cPos = getFixedCTerminalPosition();
		StringBuilder sb = new StringBuilder("Post:     ");
		for (int i = 0; i < cPos - 1; i++) {
			sb.append(" ");
		}
		logger.debug(sb.toString());
		logger.debug("v = " + cPos);
		logger.debug("query:    " + querySequence.seqString());
		logger.debug("database: " + templateSequence.seqString());
		logger.debug("");

		logger.debug("On newStructure:");
		// Like the N-terminal case, this maps to source space so that kept gaps in the query are
		// counted.
		int postOnQuery = querySequence.viewToSource(cPos);
		sb = new StringBuilder("Post:     ");
		for (int i = 0; i < postOnQuery - 1; i++) {
			sb.append(" ");
		}
		logger.debug(sb.toString());
		logger.debug("v = " + postOnQuery);
		logger.debug("newStruc: " + newStructure.getChain(0).getSequence());
		logger.debug("");
		// Converts the 1-based source position to the 0-based group index.
		return newStructure.getChain(0).getGroup(postOnQuery - 1);
	}

	/**
	 * Returns length of loop coil, not including terminals
	 * 
	 * @param sequence
	 *            sequence whose non-gap characters between the terminals are counted
	 * @return number of residues between the fixed terminals
	 */
	public int getLoopCoilLength(final GappedSequence sequence)
	{
		// Counts non-gap characters strictly between the two fixed terminals. Adjacent terminals
		// give 0. Example: nPos 3, cPos 7 checks positions 4, 5 and 6.
		int loopCoilLength = 0;
		final int nPos = getFixedNTerminalPosition();
		final int cPos = getFixedCTerminalPosition();
		for (int i = nPos + 1; i < cPos; i++) {
			// Positions are 1-based and the string is 0-based, hence i - 1.
			if (!ProteusTools.isGap(sequence.seqString().charAt(i - 1))) {
				++loopCoilLength;
			}
		}
		return loopCoilLength;
	}
}
