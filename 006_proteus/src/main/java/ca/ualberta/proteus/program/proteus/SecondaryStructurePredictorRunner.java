package ca.ualberta.proteus.program.proteus;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.GenericProgramRunner;

/**
 * base class for classes that run a secondary structure prediction program
 */
public abstract class SecondaryStructurePredictorRunner extends GenericProgramRunner {
    /**
     * returns the secondary structure prediction from the last run as
     * a ScoreAnnotatedSequence
     *
     * @return a ScoreAnnotatedSequence object representing the secondary structure prediction
     */
    public abstract ScoreAnnotatedSequence getPrediction();
}
