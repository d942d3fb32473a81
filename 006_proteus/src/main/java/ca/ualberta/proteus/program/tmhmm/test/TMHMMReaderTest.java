/*
 * JUnit 3 tests for TMHMM handling. Two tests feed fixed TMHMM output lines to TMHMMReader and
 * print the symbol string. Two more load the first sequence from the TMPDB database and run
 * TMHMMRunner, so they need that config key and the tmhmm script. The last of these also
 * round-trips the result through Java serialization.
 */
package ca.ualberta.proteus.program.tmhmm.test;

import ca.ualberta.proteus.program.tmhmm.TMHMMReader;
import ca.ualberta.proteus.program.tmhmm.TMHMMRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.SymbolList;

public class TMHMMReaderTest extends TestCase
{
	
	public void testReader() throws IOException
	{
        // Gives len 549 with regions 70-92, 107-124 and 131-153, so those residues become getT()
        // and the rest get_().
        String testFile = "Translated_549_residues\tlen=549\tExpAA=66.56\tFirst60=0.90\tPredHel=3\tTopology=i70-92o107-124i131-153o";
        Reader file = new StringReader(testFile);
        TMHMMReader tmReader = new TMHMMReader();
 		SymbolList transmembrane = tmReader.parseTMHMMOutput(file);  
 	    if(transmembrane!=null)
 	    {
 	    	System.out.println("Transmembrane Regions : "+transmembrane.seqString());
 	    }            
	}
	
	public void testReader2() throws IOException
	{
        // Topology=o has no ranges, so all 33 residues keep the get_() symbol.
        String testFile = "900136\tlen=33\tExpAA=0.15\tFirst60=0.1\tPredHel=0\tTopology=o";
        Reader file = new StringReader(testFile);
        TMHMMReader tmReader = new TMHMMReader();
 		SymbolList transmembrane = tmReader.parseTMHMMOutput(file);  
 	    if(transmembrane!=null)
 	    {
 	    	System.out.println("Transmembrane Regions (with space): \n"+transmembrane.seqString());
 	    	System.out.println("Transmembrane Regions (with -):\n"+transmembrane.seqString().replace(" ", "-"));
 	    }            
	}
	
    public void testRunner() throws BioException, IOException
    {
		Config config = Config.getConfig();
		String tmpdb = config.getStringValue("TMPDB");
    	StructureDB db =new StructureDB(tmpdb, StructureDB.MODE.READ);
    	Sequence sequence = db.getSequence(0);
    	TMHMMRunner runner = new TMHMMRunner(sequence);
    	// Prints null if TMHMM fails or its output cannot be parsed.
    	StructureAnnotatedSequence s = runner.runTMHMM();
        System.out.println(s);
    }

	public void testSerialization() throws BioException, IOException, ClassNotFoundException
	{		
		Config config = Config.getConfig();
		String tmpdb = config.getStringValue("TMPDB");
    	StructureDB db =new StructureDB(tmpdb, StructureDB.MODE.READ);
    	Sequence sequence = db.getSequence(0);
    	TMHMMRunner runner = new TMHMMRunner(sequence);
    	StructureAnnotatedSequence s = runner.runTMHMM();

		// Writes to a file named tmp in the working directory. Each run overwrites it. writeObject
		// throws NotSerializableException if the annotated sequence or anything it refers to is
		// not serializable.
		ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream("tmp"));
		try
		{
			stream.writeObject(s);
		}
		finally
		{
			stream.close();
		}
		
		ObjectInputStream in = new ObjectInputStream(new FileInputStream("tmp"));
		try
		{
			Object o = in.readObject();
			System.out.println(o);
		}
		finally
		{
			in.close();
		}
	}
	
}
