/*
 * JUnit tests for the SQL prediction database. They need a reachable SQL connection, sequences in
 * SeqSeeDB and, for the prediction test, PSIPRED predictions in the db4o file. The tests add
 * sequences and predictions to the SQL store, read them back and compare residue and structure
 * strings.
 */
package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

public class SQLDBTest extends TestCase {
	
	public SQLDBTest(String name){
		super(name);
	}
	
	public static Test suite(){		
		return  new TestSuite(SQLDBTest.class);
	}
	
	public void  testConnection(){
		// Passes as long as getting a connection does not throw.
		DBUtils.getConnection();
	}
	
	public void  testAddSequence() throws BioException{
		SeqSeeDB db = SeqSeeDB.getInstance();
		SQLPredictionDB.addSequence(db.getSequence(0));
		// The result is not checked; the test fails only on an exception.
		SQLPredictionDB.get(db.getSequence(0).getName());		
	}
	
	public void  testGetSequence() throws BioException{
		SeqSeeDB db = SeqSeeDB.getInstance();

		Sequence dbSequence = db.getSequence(0);
		SQLPredictionDB.addSequence(dbSequence);
		
		Sequence sequence = SQLPredictionDB.get(dbSequence.getName());
		
		// Only the residue strings are compared, not the names.
		assertEquals(sequence.seqString(),dbSequence.seqString());		
	}
	
	public void  testAddPrediction() throws BioException{
		SeqSeeDB db = SeqSeeDB.getInstance();
		PredictionDB4O predictionDB = PredictionDB4O.getInstance();
		
		Sequence sequence;
		ScoreAnnotatedSequence psipred, jnet, proteus;
		int i = 0;
		// Walks SeqSeeDB from index 0 and adds each sequence to SQL until one has a PSIPRED
		// prediction in db4o, so every sequence scanned on the way is added as well.
		do{
			sequence = db.getSequence(i++);
			SQLPredictionDB.addSequence(sequence);
			psipred = predictionDB.get(sequence,"PSIPRED");
			jnet = predictionDB.get(sequence,"JNET");
			proteus = predictionDB.get(sequence,"PROTEUS");
		}while(psipred==null);
	
		PredictionDB sqlDB = PredictionDBFactory.getDB(DBType.SQL);
		sqlDB.add(sequence, "PSIPRED", psipred);
		sqlDB.add(sequence, "JNET", jnet);
		sqlDB.add(sequence, "PROTEUS", proteus);

		ScoreAnnotatedSequence structurePrediction = sqlDB.get(sequence, "PSIPRED");
		
		// Only PSIPRED is read back; the JNET and PROTEUS predictions are stored but not checked.
		assertEquals(structurePrediction.seqString(),psipred.seqString());
		assertEquals(structurePrediction.getStructureAnnotation().seqString(),psipred.getStructureAnnotation().seqString());
		
		System.out.println("Added " + sequence.getName());
	}
	
}
