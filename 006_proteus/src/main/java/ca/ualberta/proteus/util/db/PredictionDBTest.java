package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Contains unit tests for <b>{@link ca.ualberta.proteus.util.db.PredictionDB PredictionDBs}</b>,
 * and also gives examples of how these should be used
 */
public class PredictionDBTest extends TestCase 
{
	/**
	 * Reusable JUnit <code>suite()</code> method that performs all the tests in the 
	 * configured PredictionDBs
	 */
	public static Test suite() {
		return new TestSuite(PredictionDBTest.class);
    }

    public static void main(String[] args) {
        new TestRunner().doRun(suite());
    }
    
    /*
     * Looks up the stored predictions for a known sequence and checks that
     * all of them are present
     * @throws IllegalSymbolException
     */
    public void testGet() throws IllegalSymbolException {

		// 1c5z protein test cases    	
    	String name = "1c5z_B";
    	// The db4o backend matches on this residue string, not on the name, so every residue must
    	// be exact for the lookup to succeed.
    	String seq = "IIGGEFTTIENQPWFAAIYRRHVTYVCGGSLMSPCWVISATHCFIKKDYIVYLGRSRLNSN";
    			seq += "TQGEMKFEVENLILHKDYSADAHHNDIALLKIRSCAQPSRTIQTICLP";
    			seq += "SMYNDPQFGTSCEITGFGKEASTDYLYPEQLKMTVVKLISHRECQQYYGSEVTTKMLCAADW";
    			seq += "KTDSCQGDSGGPLVCSLQGRMTLTGIVSWGRGCALKKPGVYTRVSHFLPWIRSHT";
    	Sequence sequence = ProteinTools.createProteinSequence(seq,name);
    	
    	// Needs DB4O.dat in the working directory with PROTEUS, JNET and PSIPRED predictions
    	// stored for this sequence.
    	PredictionDB db = PredictionDBFactory.getDB(DBType.DB4O);

    	ScoreAnnotatedSequence proteus; // get first proteus prediction sequence from DB
    	ScoreAnnotatedSequence jnet; // get first jnet prediction sequence from DB
    	ScoreAnnotatedSequence psipred; // get first psipred prediction sequence from DB
    	
		// Each get opens and closes the shared container.
		proteus = db.get(sequence,"PROTEUS");
		jnet    = db.get(sequence,"JNET");
		psipred = db.get(sequence,"PSIPRED");
    	
    	assertNotNull(proteus);
    	assertNotNull(jnet);
    	assertNotNull(psipred);
    	
    }
    
    /**
     * Exports the db4o predictions to the SQL database
     */
    public void addToMySQL()
    {
    	PredictionDB4O db = PredictionDB4O.getInstance();
    	db.exportToExternalDB();    
    }
}
