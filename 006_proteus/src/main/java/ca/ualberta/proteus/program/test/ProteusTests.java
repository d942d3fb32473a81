package ca.ualberta.proteus.program.test;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.Proteus;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.FileUtils;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.util.io.StructureDB;

import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;

import java.io.File;
import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Test cases for Proteus.
 */
public class ProteusTests extends TestCase {

    /**
     * TestSuite built from the class picks up, by reflection, every public no-argument method
     * whose name starts with "test".
     */
    public static Test suite() {
        return new TestSuite(ProteusTests.class);
    }

    /**
     * Runs the suite with the text runner, so results print to the console without an IDE.
     */
    public static void main(String[] args) {
        new TestRunner().doRun(suite());
    }

    public void testCommandLine() {
        String[] args = new String[0];
        try {

            JSAPResult jsapResult = Proteus.parseCommandLine(args);
            // With no arguments the test expects parsing to return null, not throw, because the
            // input file argument is required.
            assertNull(jsapResult);


        } catch (JSAPException e) {
            fail();
        }
    }

    public void testCommandLine2() {
        // An empty string is a single argument, not zero arguments, and the test still expects
        // parsing to return null for it.
        String[] args = {""};
        try {
            JSAPResult jsapResult = Proteus.parseCommandLine(args);
            assertNull(jsapResult);
        } catch (JSAPException e) {
            fail();
        }
    }

    public void testCommandLine3() {
        // A file path alone is enough to parse, since every other option has a default or is
        // optional.
        String[] args = {"test/test1.fa"};
        try {
            JSAPResult jsapResult = Proteus.parseCommandLine(args);
            assertNotNull(jsapResult);
        } catch (JSAPException e) {
            fail();
        }
    }

    public void testCommandLine4() {
        String args = "-o proteus.out test/test1.fa";
        try {
            // Splitting on whitespace gives three arguments: "-o", "proteus.out" and
            // "test/test1.fa". The value of -o is then read back under the option id "output".
            JSAPResult jsapResult = Proteus.parseCommandLine(args.split("\\s+"));
            assertNotNull(jsapResult);
            assertEquals(jsapResult.getString("output"), "proteus.out");
        } catch (JSAPException e) {
            fail();
        }
    }

    public void testCommandLineMethod() {
        String args = "-m psipred -o proteus.out test/test1.fa";
        try {
            JSAPResult jsapResult = Proteus.parseCommandLine(args.split("\\s+"));
            assertNotNull(jsapResult);
            // getMethod turns the parsed -m string into a MethodSettings value; here "psipred" is
            // expected to give PSIPRED.
            MethodSettings method = Proteus.getMethod(jsapResult);
            assertEquals(method, MethodSettings.PSIPRED);
        } catch (JSAPException e) {
            fail();
        }
    }
    public void testCommandLineMethod2() {
        String args = "-m jnet -o proteus.out test/test1.fa";
        try {
            JSAPResult jsapResult = Proteus.parseCommandLine(args.split("\\s+"));
            assertNotNull(jsapResult);
            MethodSettings method = Proteus.getMethod(jsapResult);
            assertEquals(method, MethodSettings.JNET);
        } catch (JSAPException e) {
            fail();
        }
    }

    public void testCommandLineMethod3() {
        String args = "-m fast -o proteus.out test/test1.fa";
        try {
            JSAPResult jsapResult = Proteus.parseCommandLine(args.split("\\s+"));
            assertNotNull(jsapResult);
            MethodSettings method = Proteus.getMethod(jsapResult);
            // The method name "fast" is expected to map to the combined PSIPRED_JNET setting, not
            // to its own constant.
            assertEquals(method, MethodSettings.PSIPRED_JNET);
        } catch (JSAPException e) {
            fail();
        }
    }

    public void testCommandLineMethod4() {
        String args = "-m asf -o proteus.out test/test1.fa";
        try {
            JSAPResult jsapResult = Proteus.parseCommandLine(args.split("\\s+"));
            // An unknown method name is expected to make parsing return null rather than throw
            // JSAPException.
            assertNull(jsapResult);
        } catch (JSAPException e) {
            fail();
        }
    }

    /**
     * Runs the default method end to end, then checks that the output database has at least one
     * entry.
     */
    public void testProteus() throws JSAPException, BioException, IOException {
        String args = "-o proteus.out test/test1.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }

    public void testFast() throws JSAPException, BioException, IOException {
        String args = "-v -m fast -o proteus.out test/test5.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }

    public void testShort() throws JSAPException, BioException, IOException {
        String args = "-v -m fast -o proteus.out test/short.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }

    public void testAlternateConfig() throws JSAPException, BioException, IOException {
        File file = new File("proteus.config");
        File dest = new File("proteus.config.2");
        FileUtils.copyFile(file, dest);
        // The copy gives -c a config file with a different name, so the run shows that settings
        // load from the given path. The copy is deleted only if the run and verify finish without
        // throwing.
        String args = "-v -m fast -o proteus.out -c " + dest + " test/short.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
        dest.delete();
    }

    public void testSignalPeptide() throws JSAPException, BioException, IOException {
        String args = "-v -m fast -o proteus.out test/signalpeptide.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }

    public void testReallyHardStructure() throws JSAPException, BioException, IOException {
        String args = "-o proteus.out test/test5.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }
    public void testReallyHardStructureOnlyTM() throws JSAPException, BioException, IOException {
        // -t limits the run to transmembrane prediction. The first record of the output is read
        // back as a StructureAnnotatedSequence.
        String args = "-o proteus.out -t test/test5.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        StructureDB db = new StructureDB("proteus.out", StructureDB.MODE.READ);
        StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db.getSequence(0);
        String expected = "CCCCCTTTTTTTTTTTTTTTTTTTTCCCCTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCCCCCCCCCCCBBBBCCCCCCCCCCCCCCCCBBBBBBBCHHHHHCCCCCCCBBBBBBCTTTTTTTTTTTTTTTTTTTTTTTTTTCCCHHHHCCCCCCCCBBBBCCCHHHCCCCCCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCTTTTTTTTTTTTTTTTTCTTTTTTCCCCCCCBBBHHHHHHHHHHHHHHHCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCCHHHHHHCCCHHHHHHHHHHHHHCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCC";
        // The observed and expected annotations are printed one above the other; no assertion
        // compares them.
        System.out.println("Observed: " + sequence.getStructureAnnotation().seqString());
        System.out.println("Expected: " + expected);
    }

    public void testOnlyTM() throws JSAPException, BioException, IOException {
        // The sequence is built in memory, so this test needs no input file.
        String sequenceStr = "MFINRWLFSTNHKDIGTLYLLFGAWAGMVGTALSLLIRAELGQPGTLLGDDQIYNVVVTAHAFVMIFFMVMPIMIGGFGNWLVPLMI";
        Sequence sequence = ProteinTools.createProteinSequence(sequenceStr, "TEST6");
        ProteusSettings settings = new ProteusSettings();
        settings.setRunOnlyTM(true);
        settings.setSequence(sequence);
        ProteusImpl proteus = new ProteusImpl(settings);
        proteus.run();
        RuntimeCatalog logger = proteus.getLogger();
        // The final annotation is taken from the run's RuntimeCatalog under the key "final_w_hom",
        // not from getResult. It is upper-cased before comparison, so a lower-case annotation
        // still matches.
        ScoreAnnotatedSequence finalSequence = (ScoreAnnotatedSequence) logger.getLogObject("final_w_hom");
        assertEquals(finalSequence.getStructureAnnotation().seqString().toUpperCase(),
                "CHHHHHCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCCCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTC");
    }

    public void testMultiSequence() throws JSAPException, BioException, IOException {
        String args = "-o proteus.out -t test/multi.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }
    public void testOrganism() throws JSAPException, BioException, IOException {
        // --organism takes a numeric value; 1 is passed here along with the -t only-transmembrane
        // mode.
        String args = "-o proteus.out -t test/multi.fa --organism 1";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }

    public void testMultiSequenceVerbose() throws JSAPException, BioException, IOException {
        String args = "-v -o proteus.out test/multi.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }
    public void test7() throws JSAPException, BioException, IOException {
        String args = "-o proteus.out test/test7.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }
    public void test8() throws JSAPException, BioException, IOException {
        String args = "-o proteus.out test/test8.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }
    public void test9() throws JSAPException, BioException, IOException {
        String args = "-o proteus.out test/test9.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }

    /**
     * Reads back the file named by the "output" option and asserts that it has at least one entry.
     * The content of the entries is not checked.
     */
    private void verify(JSAPResult options) throws BioException, IOException {
        String out = options.getString("output");
        StructureDB db = new StructureDB(out, StructureDB.MODE.READ);
        assertTrue(db.size() > 0);

    }

    public void testHomolog() throws BioException {
        // The first entry of the SeqSeeDB database is used as the query, with its stored structure
        // as the expected answer.
        StructureDB db = SeqSeeDB.getInstance();
        StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db.getSequence(0);
        System.out.println("Running " + sequence.getName());
        // The query is renamed to "QUERY" before the run.
        sequence.setName("QUERY");
        ProteusSettings settings = new ProteusSettings();
        settings.setSequence(sequence);
        settings.setMethod(MethodSettings.PSIPRED_JNET);
        ProteusImpl proteus = new ProteusImpl(settings);
        proteus.run();
        ScoreAnnotatedSequence result = proteus.getResult();
        // The residue string must come back unchanged, and the annotation must equal the stored
        // structure character for character.
        assertEquals(result.seqString(), sequence.seqString());
        assertEquals(result.getStructureAnnotation().seqString(), sequence.getStructureAnnotation().seqString());
    }

    public void testHomolog3() throws IllegalSymbolException {
        String seq = "VGQQYSSAPLRTVKEVQFGLFSPEEVRAISVAKIRFPETMDETQTRAKIGGLNDPRLGSIDRNLKCQTCQEGMNECPGHFGHIDLAKPVFHVGFIAKIKKVCECVCMHCGKLLLDEHNELMRQALAIKDSKKRFAAIWTLCKTKMVCETDVPSEDDPTQLVSRGGCGNTQPTIRKDGLKLVGSWKKDRATGDADEPELRVLS";
        String struct = "CCCCCCCCCCCCCEEEEEEEECHHHHHHHEEECCCCCCEEECCCCEEECCEEECCCCCCCCCCCCCCCCCCCCCCCCCEEEEEEECCEEEECCCHHHHHHHHHCCCCCCCCCCCCCCCHHHHHCCCCCCHHHHHHHHHHHHCCCEEECEEEEECCCCCEEEEECCCCEEEEEEEECCCEEEEEEEECCCCCCCCCCEEEEEC";
        // Both strings drop their first 40 characters, so residue and structure stay aligned
        // position by position. The entry is named "1I3QA".
        StructureAnnotatedSequence sequence = new StructureAnnotatedSequence(seq.substring(40), struct.substring(40), "1I3QA");
        ProteusSettings settings = new ProteusSettings();
        settings.setSequence(sequence);
        settings.setMethod(MethodSettings.PSIPRED_JNET);
        ProteusImpl proteus = new ProteusImpl(settings);
        proteus.run();
        ScoreAnnotatedSequence result = proteus.getResult();
        assertEquals(result.seqString(), sequence.seqString());
        assertEquals(sequence.getStructureAnnotation().seqString(), result.getStructureAnnotation().seqString());
    }


    public void testHomolog2() throws BioException, IOException {
        // The database path comes from the "TMPDB" config key, and its first entry is the query.
        // The default method is used here, since setMethod is not called.
        StructureDB db = new StructureDB(Config.getConfig().getStringValue("TMPDB"), StructureDB.MODE.READ);
        StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db.getSequence(0);
        sequence.setName("QUERY");
        ProteusSettings settings = new ProteusSettings();
        settings.setSequence(sequence);
        ProteusImpl proteus = new ProteusImpl(settings);
        proteus.run();
        ScoreAnnotatedSequence result = proteus.getResult();
        assertEquals(result.getStructureAnnotation().seqString(), sequence.getStructureAnnotation().seqString());
    }
    public void testHomodeller() throws BioException, IOException, JSAPException {
        String file = "proteus.out";
        String args = "-h -o " + file + " test/short.fa";
        // The .pdb file is deleted before the run, so the final assertion shows that this run
        // wrote it.
        File pdbFile = new File(file + ".pdb");
        pdbFile.delete();
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
        // -h is expected to write a .pdb file named after the output file.
        assertTrue(pdbFile.exists());
    }
    public void testHomodellerMulti() throws BioException, IOException, JSAPException {
        String file = "proteus.out";
        // Same as the single-sequence case but with the multi-sequence input and verbose output;
        // one .pdb file named after the output file is still expected.
        String args = "-h -v -o " + file + " test/multi.fa";
        File pdbFile = new File(file + ".pdb");
        pdbFile.delete();
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
        assertTrue(pdbFile.exists());
    }

    public void testHomodeller2() throws BioException, IOException, JSAPException {
        // Runs -h on test/multi2.fa and checks only that the output database has entries, not
        // whether a .pdb file was written.
        String args = "-h -v -o proteus.out test/multi2.fa";
        JSAPResult options = Proteus.parseCommandLine(args.split("\\s+"));
        Proteus.runFromCommandLine(options);
        verify(options);
    }
}
