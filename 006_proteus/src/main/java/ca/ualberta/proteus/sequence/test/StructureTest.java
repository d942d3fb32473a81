/*
 * JUnit 3 tests for structure annotations. One test writes structure symbols into the first
 * sequence of the SeqSeeDB singleton and reads them back. One builds a structure list from gapped
 * text and checks that the gapped form keeps its characters. One holds aligned gapped and ungapped
 * strings. suite collects every public no-argument method whose name starts with test, which
 * covers all three, and main runs them with the text runner.
 */
package ca.ualberta.proteus.sequence.test;

import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.symbol.GappedSymbolList;
import org.biojava.bio.symbol.SimpleGappedSymbolList;
import org.biojava.bio.symbol.SimpleSymbolList;

/**
 * Tests for structure annotations.
 */
public class StructureTest extends TestCase {

    public StructureTest() {
    }

    public void setUp() throws Exception {
        super.setUp();
    }

    public void tearDown() throws Exception {
        super.tearDown();
    }

    public static Test suite() {
        TestSuite suite = new TestSuite(StructureTest.class);
        return suite;
    }

    /**
     * Lets the three tests run from the command line through the JUnit text runner.
     */
    public static void main(java.lang.String[] args) {
        TestRunner runner = new TestRunner();
        runner.doRun(suite());
    }

    public void testStructureSetSymbol() throws BioException {

        SeqSeeDB db = SeqSeeDB.getInstance();
        // The cast needs the database's first entry to be a StructureAnnotatedSequence, and the
        // writes at position 10 need at least ten structure positions.
        StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) db.getSequence(0);

        // Positions 1, 5 and 10 are 1-based, so they hit the first, fifth and tenth structure
        // states. Each assert compares against a symbol taken from a new StructureTools instance.
        sequence.setStructureAt(1, new StructureTools().getC());
        assertEquals(sequence.getStructureAnnotation().symbolAt(1), new StructureTools().getC());
        sequence.setStructureAt(5, new StructureTools().getE());
        assertEquals(sequence.getStructureAnnotation().symbolAt(5), new StructureTools().getE());
        sequence.setStructureAt(10, new StructureTools().getH());
        assertEquals(sequence.getStructureAnnotation().symbolAt(10), new StructureTools().getH());
    }

    public void testGappedStructureAnnotatedSequence() {
        // The gapped query and structure strings are laid out column by column, with '-' marking
        // gaps. The two ungapped strings drop the '-' characters, so residue i of ungappedQuery
        // lines up with state i of ungappedStruct.
        String query = "SAWGPAATIAARQSATGTKTDTPIQ--KVPQSISVVTAE--EMALHQPKSVKEALSYTPGVSVGTRGASNTYDHLIIRGFAAEGQSQNNY-LNGLK-LQ--------GNFYNDAVIDPY---MLERAEIMRGPVSVLYGKSSPGGLLNMVSKRPTTEPLKEVQFKAGTDSLFQTGFDFSDSLDDDGVYSYRLTGLARSANAQQKGSEEQRYAI---APAFTWRPDDKTNFTF-LSYFQNEPET-----GYYGWLPKEGTVEPLPNGKRLPTDFNEGAKNNTYSRNEKMVGYSFDHEFNDTFTVRQNLRFAENKTSQNSVYGYGVCSDPANAYSKQCAALAP--ADKGHYLARKYVVDDEKLQNFSVDTQLQSKFATGDIDHTLLTGVDFMRMRNDINAWFGYDDSVPLLNLYN-P-----------VNT-DFDFNAKDPANSGP------YRI--LNKQKQTGV-----YVQDQAQWDKVL-VTLGGR-YDWADQESLNRVAGTTDK-RDDKQFTWRGGVNYLFDNGVTPYFSYSESFEPS--SQVGK---DGN-IFAPSKGKQYEVGVKYVPEDRPIVVTGAVYNLTKTNNLMADP--------E-----GSFFSVEGGEIRARGVEIEAKRPLSA------SVNVVGSYTYTDAEYTTDTTYKGNT--PAQVPKHMASLWADYTFFDGPLSGLTLGTGG---RYTGSS---YGDPAN---SFK---------VGSYTVVDALVRYDLARVGMAGSNVALHVNNLFDREYVASCF--NTYGCFWGAERQVVATATFRF";

        String structure = "ccchhhhhhhhceeeccccceeecc--ccceeeeeeehh--hhhhhcccccccccccccceeeccccccccccceeeccceeecccceee-eccce-ee--------cccccccccccc---ceeeeeeeecccccccceeeecceeeeeeecccccbbbbbbbbbbbccbbbbbbbbbbbcccccbbbbbbbbbbbbbbbccccbbbbbbbb---bbbbbbbcccbbbbbb-bbbbbbbbbb-----cccceeeeccccccccccceeecccccccccbbbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbbbbbbbbbbbbbccccccccchhhhcccc--ccccbbbbbbbbbbbbbbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbbbbbbbbbbbbccccceeechh-hhchhhhhccccccc-ccccccccccbbbb------bbb--bbbbbbbbb-----bbbbbbbbccbb-bbbbbb-bbbbbbbbbbccccbbbb-bbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbc--ccccc---ccc-cccbbbbbbbbbbbbbbccccbbbbbbbbbbbbbbbbbbbcc--------c-----cccbbbbbbbbbbbbbbbbbbbbccc------cbbbbbbbbbbbbbbbbccccccce--eecccbbbbbbbbbbbbcccccccbbbbbbb---bbbeee---eecccc---cee---------eebbbbbbbbbbbbccccccccbbbbbbbbccccceeeeecc--ccceeeeecccbbbbbbbbbb";

        String ungappedStruct = "ccchhhhhhhhceeeccccceeeccccceeeeeeehhhhhhhcccccccccccccceeeccccccccccceeeccceeecccceeeeccceeeccccccccccccceeeeeeeecccccccceeeecceeeeeeecccccbbbbbbbbbbbccbbbbbbbbbbbcccccbbbbbbbbbbbbbbbccccbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbbbbcccceeeeccccccccccceeecccccccccbbbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbbbbbbbbbbbbbccccccccchhhhccccccccbbbbbbbbbbbbbbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbbbbbbbbbbbbccccceeechhhhchhhhhcccccccccccccccccbbbbbbbbbbbbbbbbbbbbbbbbccbbbbbbbbbbbbbbbbbbccccbbbbbbbbbbbbbbbbbbbbcccbbbbbbbbbbbbbccccccccccccbbbbbbbbbbbbbbccccbbbbbbbbbbbbbbbbbbbccccccbbbbbbbbbbbbbbbbbbbbccccbbbbbbbbbbbbbbbbccccccceeecccbbbbbbbbbbbbcccccccbbbbbbbbbbeeeeeccccceeeebbbbbbbbbbbbccccccccbbbbbbbbccccceeeeeccccceeeeecccbbbbbbbbbb";

        String ungappedQuery = "SAWGPAATIAARQSATGTKTDTPIQKVPQSISVVTAEEMALHQPKSVKEALSYTPGVSVGTRGASNTYDHLIIRGFAAEGQSQNNYLNGLKLQGNFYNDAVIDPYMLERAEIMRGPVSVLYGKSSPGGLLNMVSKRPTTEPLKEVQFKAGTDSLFQTGFDFSDSLDDDGVYSYRLTGLARSANAQQKGSEEQRYAIAPAFTWRPDDKTNFTFLSYFQNEPETGYYGWLPKEGTVEPLPNGKRLPTDFNEGAKNNTYSRNEKMVGYSFDHEFNDTFTVRQNLRFAENKTSQNSVYGYGVCSDPANAYSKQCAALAPADKGHYLARKYVVDDEKLQNFSVDTQLQSKFATGDIDHTLLTGVDFMRMRNDINAWFGYDDSVPLLNLYNPVNTDFDFNAKDPANSGPYRILNKQKQTGVYVQDQAQWDKVLVTLGGRYDWADQESLNRVAGTTDKRDDKQFTWRGGVNYLFDNGVTPYFSYSESFEPSSQVGKDGNIFAPSKGKQYEVGVKYVPEDRPIVVTGAVYNLTKTNNLMADPEGSFFSVEGGEIRARGVEIEAKRPLSASVNVVGSYTYTDAEYTTDTTYKGNTPAQVPKHMASLWADYTFFDGPLSGLTLGTGGRYTGSSYGDPANSFKVGSYTVVDALVRYDLARVGMAGSNVALHVNNLFDREYVASCFNTYGCFWGAERQVVATATFRF";
    }

    public void test() {
        // "CHE---CHE" has three gap characters between two CHE runs. createStructure parses it
        // into a plain list, SimpleGappedSymbolList wraps that list, and createGappedStructure
        // builds a gapped list directly from the text.
        String STRUCTURE = "CHE---CHE";
        SimpleSymbolList list = ProteusTools.createStructure(STRUCTURE);
        // The printed lines show each construction's text for comparison by eye, but only the list
        // from createGappedStructure is asserted.
        System.out.println("list = " + list.seqString());

        SimpleGappedSymbolList simpleGappedSymbolList = new SimpleGappedSymbolList(list);
        System.out.println("simpleGappedSymbolList = " + simpleGappedSymbolList.seqString());

        GappedSymbolList gappedSymbolList = ProteusTools.createGappedStructure(STRUCTURE);
        System.out.println("gappedSymbolList = " + gappedSymbolList.seqString());

        // Lowercasing both sides ignores the letter case the structure list uses for its states,
        // so the input "che---che" must match the list's lowercased text exactly, gaps included.
        assertEquals(STRUCTURE.toLowerCase(), gappedSymbolList.seqString().toLowerCase());
    }


}
