/*
 * Tests StructureDB and SeqSeeDB. They read the instance returned by SeqSeeDB.getInstance, look up
 * entries by index and by ID, and write two small sequences to test.db. They then read the file
 * back in READ and READWRITE modes, and check reloading after config changes.
 */
package ca.ualberta.proteus.util.test;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;

public class StructureDBTest extends TestCase {
    
    public void testRead() throws BioException {
        SeqSeeDB db = SeqSeeDB.getInstance();
        // Only a non-empty database is asserted, yet index 1 is fetched below, so at least two
        // entries are needed.
        assertTrue(db.size() > 0);
        
        Sequence sequence = db.getSequence(0);
        System.out.println(sequence);
        sequence = db.getSequence(1);
        System.out.println(sequence);
    }
    
    /**
     * The code records no timing and only prints a label before each load; any comparison comes
     * from the test runner's timings.
     */
    public void testSpeed() throws BioException, IOException {
        System.out.println("Read only:");
        StructureDB db = SeqSeeDB.getInstance();
        assertTrue(db.size() > 0);
        
        System.out.println("Read-write (should be a lot slower):");
        // The path comes from the seqsee_db config key, and the file is loaded in READWRITE mode.
        db = new StructureDB(Config.getConfig().getStringValue("seqsee_db"), StructureDB.MODE.READWRITE);
    }
    
    public void testWrite() throws IOException, BioException {
        // Each residue string and the structure string have the same length, nine.
        String SEQ1 = "ABCABCABC";
        String SEQ2 = "EFGEFGEFG";
        String STRUCTURE = "CCCCCCCCC";
        
        Sequence seq1 = new StructureAnnotatedSequence(SEQ1, STRUCTURE, "SEQ1");
        Sequence seq2 = new StructureAnnotatedSequence(SEQ2, STRUCTURE, "SEQ2");
        
        File testDB = new File("test.db");
        // Any leftover file from an earlier run is removed first. delete just returns false when
        // the file does not exist.
        testDB.delete();
        
        // The WRITE database starts with no file. Added sequences are held until writeDB outputs
        // them.
        StructureDB db = new StructureDB(StructureDB.MODE.WRITE);
        db.addSequence(seq1);
        db.addSequence(seq2);
        
        db.writeDB(new PrintStream(testDB));
        
        // Reading back by index checks that entries keep the order in which they were added.
        db = new StructureDB(testDB, StructureDB.MODE.READ);
        
        assertEquals(seq1.seqString(), db.getSequence(0).seqString());
        assertEquals(seq2.seqString(), db.getSequence(1).seqString());
        
        testDB.delete();
    }
    
    public void testReadWrite() throws IOException, BioException {
        String SEQ1 = "ABCABCABC";
        String SEQ2 = "EFGEFGEFG";
        String STRUCTURE = "CCCCCCCCC";
        
        Sequence seq1 = new StructureAnnotatedSequence(SEQ1, STRUCTURE, "SEQ1");
        Sequence seq2 = new StructureAnnotatedSequence(SEQ2, STRUCTURE, "SEQ2");
        
        File testDB = new File("test.db");
        testDB.delete();
        
        StructureDB db = new StructureDB(StructureDB.MODE.WRITE);
        db.addSequence(seq1);
        db.addSequence(seq2);
        
        db.writeDB(new PrintStream(testDB));
        
        db = new StructureDB(testDB, StructureDB.MODE.READWRITE);
        assertEquals(seq1.seqString(), db.getSequence(0).seqString());
        assertEquals(seq2.seqString(), db.getSequence(1).seqString());
        
        // This writes through the File overload, then rereads in READ mode. The size check of 2
        // confirms the rewrite neither drops nor duplicates entries.
        db.writeDB(testDB);
        db = new StructureDB(testDB, StructureDB.MODE.READ);
        
        assertEquals(2, db.size());
        assertEquals(seq1.seqString(), db.getSequence(0).seqString());
        assertEquals(seq2.seqString(), db.getSequence(1).seqString());
        
        testDB.delete();
    }
    
    public void testStructureDB() throws IllegalIDException {
        SeqSeeDB seeDB = SeqSeeDB.getInstance();
        // The ID 1UBQ must be in the database, otherwise getSequence throws IllegalIDException.
        Sequence sequence = seeDB.getSequence("1UBQ");
        System.out.println(sequence);
    }
    
    public void testSeqSeeDBReload() throws InterruptedException, BioException {
        // Both values are set before getInstance, so they affect an instance created by that call.
        Config.getConfig().setStringValue("DB_RELOAD_INTERVAL", "1");
        Config.getConfig().setStringValue("reload_seqsee_db", "true");
        SeqSeeDB db = SeqSeeDB.getInstance();
        
        // The wait is two minutes, since 1000 * 60 * 2 is 120000 ms, leaving time for reloads to
        // run before the lookups.
        Thread.sleep(1000 * 60 * 2);
        
        db.getSequence(1);
        // Index 10 requires at least eleven entries.
        db.getSequence(10);
    }
    
}
