/*
 * Treats two gaps as one node of a binary tree, spanning from the start of first to the end of
 * second. Either child may itself be a MergedGap. The start setter and the fixed N-terminal getter
 * go through first, while the end setter and the fixed C-terminal getter go through second.
 */
package ca.ualberta.cs.homodeller;

/**
 * A gap made of two merged gaps, first and second.
 */
public class MergedGap extends AbstractGap {

	private Gap first;
	private Gap second;

	public MergedGap(Gap first, Gap second) {
		this.first = first;
		this.second = second;
	}

	public int getStart() {
		return getFirst().getStart();
	}

	/**
	 * Follows first links through nested MergedGaps and stores the start on the leftmost SimpleGap
	 * leaf, which getStart later reads back through the same chain.
	 */
	public void setStart(int start) {
		Gap f = getFirst();
		while (f instanceof MergedGap) {
			f = ((MergedGap) f).getFirst();
		}
		((SimpleGap)f).setStart(start);
	}

	public int getEnd() {
		return getSecond().getEnd();
	}

	public void setEnd(int end) {
		Gap s = getSecond();
		while (s instanceof MergedGap) {
			s = ((MergedGap) s).getSecond();
		}
		((SimpleGap)s).setEnd(end);

	}

	public int getFixedNTerminalPosition() {
		return getFirst().getFixedNTerminalPosition();
	}

	public int getFixedCTerminalPosition() {
		return getSecond().getFixedCTerminalPosition();
	}

	public Gap getFirst() {
		return first;
	}

	public void setFirst(Gap first) {
		this.first = first;
	}

	public Gap getSecond() {
		return second;
	}

	public void setSecond(Gap second) {
		this.second = second;
	}

	/**
	 * Returns the length of whichever child starts earlier: starts 3 and 10 give first's length.
	 * Equal starts throw an IllegalStateException.
	 */
	public int getNTerminalSubgapLength() {
		if (first.getStart() < second.getStart())
			return first.getLength();
		else if (first.getStart() > second.getStart())
			return second.getLength();
		else
			throw new IllegalStateException(
					"The two gaps cannot have the same start site.");
	}

	public int getCTerminalSubgapLength() {
		if (first.getEnd() > second.getEnd())
			return first.getLength();
		else if (first.getEnd() < second.getEnd())
			return second.getLength();
		else
			throw new IllegalStateException(
					"The two gaps cannot have the same end site.");
	}
}
