package ca.ualberta.proteus.program.homodeller.loop;

/**
 * Container for all relevant information to assigning the overall score to all potential loops for this gap
 */
public class CCDLoopScore
{

	/**
	 * The difference between the phi angle of gap start - 1 residue and the loop's phi.
	 */
	double pre_phi_delta;

	/**
	 *  The difference between the psi angle of gap start - 1 residue and the loop's psi. 
	 */
	double pre_psi_delta;

	/**
	 * The difference between the phi angle of gap end + 1 residue and the loop's phi.
	 */
	double post_phi_delta;

	/**
	 * The difference between the psi angle of gap end + 1 residue and the loop's psi.
	 */
	double post_psi_delta;

	/**
	 * The sequence similarity of the loop in the database template to the loop in the correct query sequence.
	 */
	double similarityScore;

	/**
	 * The difference between the distance between CA atoms for gap start - 1 and gap end + 1 and
	 * the loop's CA atoms.
	 */
	public double CA_CA_dist_delta;

	/**
	 * Distance of last loop residue to next residue not in the loop, in the post template 
	 */
	double post_PostDist = -1;	

	/**
	 * Score is similarity plus 1 / (pre_phi/360 + pre_psi/360 + CA delta), plus 5 / post_PostDist
	 * when that distance is known. Example: 36°, 36° and 0.3 give 1/0.5 = 2, and a distance of 2.5
	 * adds 2.
	 */
	double getScore()
	{
		final double denominator = pre_phi_delta / 360 + pre_psi_delta / 360 + CA_CA_dist_delta;
		double score;
		if (denominator == 0) {
			// A perfect angle and distance match outranks any other score.
			score = Double.MAX_VALUE;
		}
		else {
			score = similarityScore + 1 / denominator;
			// -1 marks a distance that was never measured.
			if (post_PostDist != -1) {
				if (post_PostDist == 0) {
					score += Double.MAX_VALUE;
				}
				else {
					// give some weight to equally scored loops based on last residue distance
					score += 5.0 * (1 / post_PostDist);

				}
			}
		}
		return score;
	}
}
