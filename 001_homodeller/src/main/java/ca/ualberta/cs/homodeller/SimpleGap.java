package ca.ualberta.cs.homodeller;

/**
 * A single gap of an alignment: its columns and the fixed positions on either side that a loop
 * is fitted between.
 */
public class SimpleGap extends AbstractGap {

	private int start;
	private int end;
	private int fixedNTerminalPosition;
	private int fixedCTerminalPosition;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getFixedNTerminalPosition() {
		return fixedNTerminalPosition;
	}

	public void setFixedNTerminalPosition(int position) {
		fixedNTerminalPosition = position;
	}

	public int getFixedCTerminalPosition() {
		return fixedCTerminalPosition;
	}

	public void setFixedCTerminalPosition(int position) {
		fixedCTerminalPosition = position;
	}
}
