package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import org.biojava.bio.seq.Sequence;

/**
 * This is the DB interface from which all predictor databases should be implemented
 */
public interface PredictionDB
{	
	
	/**
	 * Check if this database contains a prediction of any sort within the database for sequence s 
	 * @param s
	 * @return do we have any prediction for this sequence
	 */
	public boolean contains(Sequence s);
	
	/**
	 * Check if this database contains a prediction for the given sequence
	 * @param s
	 * @param methodName is the method name
	 * @return do we have a single prediction for this method
	 */
	public boolean contains(Sequence s,String methodName);

	/**
	 * Retrieve a prediction sequence for the given sequence s and method name
	 * @param s : the query sequence we want to look up
	 * @param methodName : is the prediction method we are interested in
	 * @return the stored prediction
	 */
	public ScoreAnnotatedSequence get(Sequence s,String methodName);

	/**
	 * Add the prediction in <b>prediction</b> with name<b>methodName</b> to this 
	 * database and map it to the query sequence <b>querySequence</b>
	 * @param querySequence
	 * @param methodName
	 * @param prediction 
	 */
	public void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction);

	/**
	 * Remove the prediction with name <b>methodName</b> stored for the
	 * query sequence <b>sequence</b> from this database
	 * @param sequence : query sequence
	 * @param methodName : name of the prediction which will be removed
	 */
	public void remove(StructureAnnotatedSequence sequence, String methodName);


}
