/*
 * Manual check that loads the first sequence from the database named by the TMPDB config value,
 * runs TMBHuntRunner on it and prints two things: the RuntimeCatalog entry under TMBHUNT_EVALUE
 * and the boolean the run returned. main only calls testRunner and prints the stack trace of any
 * BioException or IOException it throws.
 */
package ca.ualberta.proteus.program.tmbhunt.test;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.tmbhunt.TMBHuntReader;
import ca.ualberta.proteus.program.tmbhunt.TMBHuntRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.IOException;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

public class TMBHuntReaderTest
{
	static RuntimeCatalog logger = new RuntimeCatalog();

	public static void main(String[] args)
	{
		String file = "1\n" +
        			  "TEST\t ExpDataBBTM_score: 0.712050\t" +
       				  " ExpDataBBTM_ratio: 8.129090\t" +
       				  " ExpDataE-value: 0.000210";
		TMBHuntReader reader = new TMBHuntReader();
		
		boolean protein = false;
		try {
			testRunner();
		} catch (BioException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Needs the TMPDB config key and a readable database holding at least one sequence. The
     * catalog entry is printed after runTMBHuntRunner returns, so it shows what is stored at that
     * point.
     */
    public static void testRunner() throws BioException, IOException
    {
		Config config = Config.getConfig();
		String tmpdb = config.getStringValue("TMPDB");
    	StructureDB db =new StructureDB(tmpdb, StructureDB.MODE.READ);
    	Sequence sequence = db.getSequence(0);
    	TMBHuntRunner runner = new TMBHuntRunner(sequence);
    	boolean s = runner.runTMBHuntRunner();
    	System.out.println("***" + logger.getLogObject("TMBHUNT_EVALUE"));
        System.out.println("From TMBHuntRunner : " + s);
    }

}
