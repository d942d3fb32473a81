/*
 * Scores a loop from its similarity and its angle and distance deltas.
 */
package ca.ualberta.cs.homodeller;

public class SimplexLoopScore extends LoopScore {

    @Override
    double getScore() {

        double score;
        double inverseOfParts = (pre_phi_delta / 360) + (pre_psi_delta / 360)
                + CA_CA_dist_delta;
        // A zero sum would divide by zero, so such a loop gets the top possible score.
        if (inverseOfParts == 0) {
            score = Double.MAX_VALUE;
        } else {
            score = similarityScore + (1 / inverseOfParts);
        }
        return score;
    }

}
