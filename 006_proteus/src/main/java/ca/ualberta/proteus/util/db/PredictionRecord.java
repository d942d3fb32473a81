/*
 * Holds a query sequence and its predictions by method name as live ScoreAnnotatedSequence
 * objects, with no conversion. fillDBfromOld reads these records through get and iterator.
 */
package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.biojava.bio.seq.Sequence;

class PredictionRecord
{
	Sequence sequence;
	private Map<String,ScoreAnnotatedSequence> predictions = new HashMap<String,ScoreAnnotatedSequence>();

	public PredictionRecord(Sequence sequence)
	{
		this.sequence = sequence;
	}
	public void add(String methodName,ScoreAnnotatedSequence prediction)
	{
		// Adding the same method name again replaces the previous prediction.
		predictions.put(methodName, prediction);
	}
	
	public boolean contains(String methodName)
	{
		return predictions.containsKey(methodName);
	}
	
	public ScoreAnnotatedSequence get(String methodName)
	{
		return predictions.get(methodName);
	}
	
	public void setSequence(StructureAnnotatedSequence sequence)
	{
		this.sequence = sequence;
	}
	
	public Sequence getSequence()
	{
		return this.sequence;
	}
	
	public Iterator iterator()
	{
		// Gives method names in unspecified HashMap order; callers cast each one to String.
		return predictions.keySet().iterator();
	}
}
