/*
 * Holds one candidate loop's deltas. getScore returns similarity plus the reciprocal of (pre phi
 * delta/360 + pre psi delta/360 + CA–CA delta). For example, deltas of 36°, 18° and 0.35 give
 * 1/0.5 = 2 added to similarity.
 */
package ca.ualberta.proteus.program.homodeller.loop;

public class SimplexLoopScore {
	double pre_phi_delta;
	double pre_psi_delta;
	double post_phi_delta;
	double post_psi_delta;
	double similarityScore;
	public double CA_CA_dist_delta;

	double getScore() {
		double denominator = pre_phi_delta / 360 + pre_psi_delta / 360 + 
				CA_CA_dist_delta;
		
		double score;
		// A zero denominator means an exact fit, so the score is Double.MAX_VALUE and outranks any
		// finite score.
		if (denominator == 0) {
			score = Double.MAX_VALUE;
		} else {
			score = similarityScore + 1.0/denominator;
		}
		return score;
	}
}
