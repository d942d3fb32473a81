/*
 * Abstract score base holding angle deltas, similarity and distances; subclasses compute getScore.
 */
package ca.ualberta.cs.homodeller;

public abstract class LoopScore {
	double pre_phi_delta;
	double pre_psi_delta;
	double post_phi_delta;
	double post_psi_delta;
	double similarityScore;
	public double CA_CA_dist_delta;
	double post_PostDist = -1;
	abstract double getScore();
}
