package ca.ualberta.proteus.util;

/**
 *         The Score class stores Q3 and SOV.
 */
public class Score implements Cloneable {

	// percent accuracy
	public double q3 = 0.0;

	// segment overlap
	public double sov = 0.0;

	public Score() {
	}

	public Score(double q3, double sov) {
		this.q3 = q3;
		this.sov = sov;
	}

	@Override
	public String toString() {
		return ("q3 = " + q3 + " sov = " + sov);
	}

	@Override
	public Score clone() {

		// Both fields are primitives, so the copy shares no state with this Score.
		return new Score(q3, sov);
	}
}
