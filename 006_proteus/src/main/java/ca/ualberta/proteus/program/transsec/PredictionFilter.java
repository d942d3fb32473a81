package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;

/**
 * A step that smooths or corrects a prediction.
 */
public interface PredictionFilter {

	ScoreAnnotatedSequence filter(ScoreAnnotatedSequence prediction);
}
