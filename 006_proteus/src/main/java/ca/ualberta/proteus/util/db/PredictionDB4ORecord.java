/*
 * Holds one query sequence and its predictions by method name, both kept as SequenceRecord objects
 * so that db4o can store them. get rebuilds a ScoreAnnotatedSequence from the stored fields on
 * every call.
 */
package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

class PredictionDB4ORecord
{
	SequenceRecord sequence;
	/**
	 * One entry per method name; adding the same name again replaces the earlier prediction.
	 */
	private Map<String,SequenceRecord> predictions = new HashMap<String,SequenceRecord>();

	public PredictionDB4ORecord(Sequence sequence)
	{
		this.sequence = new SequenceRecord(sequence);
	}
	public void add(String methodName,ScoreAnnotatedSequence prediction)
	{
		predictions.put(methodName, new SequenceRecord(prediction));
	}
	public void add(String methodName,SequenceRecord prediction)
	{
		predictions.put(methodName, prediction);
	}

	public void remove(String methodName)
	{
		predictions.remove(methodName);
	}
	
	public boolean contains(String methodName)
	{
		return predictions.containsKey(methodName);
	}
	
	public ScoreAnnotatedSequence get(String methodName)
	{
		SequenceRecord rec = predictions.get(methodName);
		if(rec !=null)
		{
			try
			{
				// A new object is built on each call, so changing it does not change the stored
				// record.
				return new ScoreAnnotatedSequence(rec.sequence,rec.structure,rec.name,rec.score);
			}
			catch (IllegalSymbolException e)
			{
				// A failed rebuild is printed and gives null, the same result as an unknown
				// method.
				e.printStackTrace();
			}
			catch (BioException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public void setSequence(StructureAnnotatedSequence sequence)
	{
		this.sequence = new SequenceRecord(sequence);
	}
	
	public SequenceRecord getSequenceRecord()
	{
		return sequence;
	}
	
	public Iterator iterator()
	{
		// Yields method names as raw Objects in HashMap order, which is unspecified.
		return predictions.keySet().iterator();
	}
}
