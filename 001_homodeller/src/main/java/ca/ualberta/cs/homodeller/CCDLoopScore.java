package ca.ualberta.cs.homodeller;

/**
 *  loop quality scoring for calculating the loop residue angles deviations 
 *  from the corresponding angles of the ends of the gap.
 *   
 */

public class CCDLoopScore extends LoopScore {
	/**
	 * Calculate the loop score.
	 * 
	 * @return double
	 */
	@Override
	double getScore() {
		double score;
		// Only the pre angle deltas count here, each scaled by 360, plus the CA-CA delta. A sum of
		// 0 gets the highest score.
		double constraints = ((pre_phi_delta / 360)
						+ (pre_psi_delta) / 360
						+ CA_CA_dist_delta);
		if (constraints == 0){
			score = Double.MAX_VALUE;
		}
		else {
			score = (similarityScore + (1 / constraints));
			// A value of -1 adds nothing. Otherwise the term is 5 / distance, so a distance of 2.5
			// adds 2.0.
			if(post_PostDist != -1){
				if (post_PostDist == 0){
					score += Double.MAX_VALUE;
				}
				else{
					score += (5) * (1/post_PostDist);
				}
			}				
		}
		return score;
	}
}
