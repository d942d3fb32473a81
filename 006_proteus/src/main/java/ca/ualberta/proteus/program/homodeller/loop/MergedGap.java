/*
 * Treats two gaps as one span: start and the N-terminal fixed position come from the first gap,
 * and end and the C-terminal fixed position come from the second. Merged gaps can nest, so the
 * setters walk down to a leaf gap.
 */
package ca.ualberta.proteus.program.homodeller.loop;

public class MergedGap extends AbstractGap {

	private Gap first;
	private Gap second;

	public MergedGap(Gap first, Gap second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public int getStart() {
		return getFirst().getStart();
	}

	/**
	 * Follows the chain of first children down to the leftmost leaf and moves its start there.
	 * That leaf must be a SimpleGap, or the cast throws ClassCastException.
	 */
	@Override
	public void setStart(int start) {
		Gap g = getFirst();
		while (g instanceof MergedGap) {
			g = ((MergedGap) g).getFirst();
		}
		((SimpleGap) g).setStart(start);
	}

	@Override
	public int getEnd() {
		return getSecond().getEnd();
	}

	/**
	 * Mirrors setStart: the rightmost leaf, reached through second children, must be a SimpleGap.
	 */
	@Override
	public void setEnd(int end) {
		Gap g = getSecond();
		while (g instanceof MergedGap) {
			g = ((MergedGap) g).getSecond();
		}
		((SimpleGap) g).setEnd(end);
	}

	@Override
	public int getFixedNTerminalPosition() {
		return getFirst().getFixedNTerminalPosition();
	}

	@Override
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
	 * Returns the length of whichever subgap starts earlier. Equal starts have no N-terminal side,
	 * so they throw.
	 */
	public int getNTerminalSubgapLength() {
		if (first.getStart() < second.getStart()) {
			return first.getLength();
		} else if (first.getStart() > second.getStart()) {
			return second.getLength();
		} else {
			throw new IllegalStateException(
					"The two gaps cannot have the same start site.");
		}
	}

	/**
	 * Returns the length of whichever subgap ends later; equal ends throw.
	 */
	public int getCTerminalSubgapLength() {
		if (first.getEnd() > second.getEnd()) {
			return first.getLength();
		} else if (first.getEnd() < second.getEnd()) {
			return second.getLength();
		} else {
			throw new IllegalStateException(
					"The two gaps cannot have the same end site.");
		}
	}

}
