package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import org.biojava.bio.seq.Sequence;

/**
 * The plain-string form of a sequence that the object database stores: residues, name and, for a
 * prediction, its structure and one confidence digit per residue. A null sequence gives a record
 * with every field null.
 */
class SequenceRecord
{
	String sequence;
	String structure;
	String name;
	String score;

	public SequenceRecord(Sequence s)
	{
		if (s == null)
			return;
		sequence = s.seqString();
		name = s.getName();
		if (s instanceof StructureAnnotatedSequence)
			structure = ((StructureAnnotatedSequence) s).getStructureAnnotation().seqString();
		if (s instanceof ScoreAnnotatedSequence)
			score = ((ScoreAnnotatedSequence) s).getScoresAsStr();
	}

	public String getSequence()
	{
		return sequence;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return sequence;
	}
}
