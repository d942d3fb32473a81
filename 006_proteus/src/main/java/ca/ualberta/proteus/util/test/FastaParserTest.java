/*
 * Runs ProteusTools.parseFasta on files under test/ and prints each parsed sequence's name and
 * residues; only the single-sequence test asserts anything.
 */
package ca.ualberta.proteus.util.test;

import ca.ualberta.proteus.util.ProteusTools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

/**
 * Test FASTA parsing with {@link ProteusTools#parseFasta}.
 */
public class FastaParserTest extends TestCase {

    public static Test suite() {
        return new TestSuite(FastaParserTest.class);
    }

    public static void main(String[] args) {
        new TestRunner().doRun(suite());
    }

    /**
     * Nothing is asserted here, so this test fails only if parsing throws.
     */
    public void testParse() throws BioException, IOException {
        List<Sequence> sequences = ProteusTools.parseFasta(new File("test/fastaParserTest"));
        
        for (Sequence s : sequences) {
            System.out.println(s.getName());
            System.out.println(s.seqString());
        }    
    }
        
    public void testParse1Sequence() throws BioException, IOException {
        List<Sequence> sequences = ProteusTools.parseFasta(new File("test/test1.fa"));
        
        for (Sequence s : sequences) {
            System.out.println(s.getName());
            System.out.println(s.seqString());
        }
        
        // The file must parse to exactly one sequence.
        assertEquals(1, sequences.size());
    }
    
}
