/*
 * Tests that align two protein sequences with ClustalWRunner and that read ClustalW alignment text
 * with ClustalWParser. Each numbered test passes two gapped strings to run. run strips the gaps,
 * aligns the raw residues, and checks that the alignment reproduces both gapped strings exactly,
 * under the labels QUERY and OTHER. The two parse tests only print each labelled row and assert
 * nothing.
 */
package ca.ualberta.proteus.util.test;

import ca.ualberta.proteus.util.ClustalWParser;
import ca.ualberta.proteus.util.ClustalWRunner;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.xml.sax.SAXException;

public class ClustalWTest extends TestCase {
	
	/**
	 * The second sequence has two extra residues, so the expected query row has a two-character
	 * gap where the other sequence has them.
	 */
	public void test1() throws IllegalSymbolException {
            String seq1 = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKS--ELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
            String seq2 = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
            
            run(seq1, seq2);			
	}
	
	/**
	 * The query is eight residues shorter at its end, and the expected row marks that tail with
	 * '~' instead of '-'. The assertion therefore requires the aligner's output to render a
	 * trailing gap that way.
	 */
	public void test2() throws IllegalSymbolException {
            String seq1 = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKS--ELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPV~~~~~~~~";
            String seq2 = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
            
            run(seq1, seq2);			
	}
	
	/**
	 * Gaps fall in both sequences here, so the assertions check gap placement in both rows at
	 * once.
	 */
	public void test3() throws IllegalSymbolException {
            String seq1 = "MNIFE--RIDEGLRLKIYKDTEGYYTIGIGHLLTKSPSLNAAKS--ELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAKLKPVYDSLDAVR";
            String seq2 = "MNIFEMLRIDEGLRLKIYKDTEGYYTIGIG----KSPSLNAAKSAAELDKAIGRNTNGVITKDEAEKLFNQDVDAAVRGILRNAK---VYDSLDAVR";
            
            run(seq1, seq2);			
	}
	
    public void testParse() throws IllegalSymbolException, IOException, SAXException {
        // The text has a header line and two blocks, each with two labelled rows and a
        // conservation line. The trailing number is the running residue count. For Other, 60
        // columns minus 13 dashes gives 47; the second block adds 46 columns minus 11 dashes,
        // giving 82.
        String in = "CLUSTAL 2.0.1 multiple sequence alignment\n"
                + "\n"
                + "\n"
                + "\n"
                + "THIOREDOXIN_         SDKIIHLTDDSFDTDVLKADGAILVDFWAEWCGPCKMIAPILDEIADEYQGKLTVAKLNI 60\n"
                + "Other                SDKIIHLTDD-----VLKADGAILV--------PCKMIAPILDEIADEYQGKLTVAKLNI 47\n"
                + "                     **********     **********        ***************************\n"
                + "\n"
                + "\n"
                + "THIOREDOXIN_         DQNPGTAPKYGIRGIPTLLLFKNGEVAATKVGALSKGQLKEFLDAN 106\n"
                + "Other                DQNPGTAPKYGIRGIP-----------ATKVGALSKGQLKEFLDAN 82\n"
                + "                     ****************           *******************";

        ClustalWParser parser = new ClustalWParser();
        parser.parse(new ByteArrayInputStream(in.getBytes()));
        
        Alignment alignment = parser.getAlignment();
        
        // getLabels yields untyped objects, so each one is cast to String before it is used to
        // look up its row.
        for (Object s : alignment.getLabels()) {
            SymbolList symbolList = alignment.symbolListForLabel((String) s);
            System.out.println(symbolList.seqString());
        }
        
    }
    
    public void testParseFile() throws IllegalSymbolException, IOException, SAXException {
        ClustalWParser parser = new ClustalWParser();
        // The path is resolved against the working directory, so the test must run from the
        // project root.
        parser.parse(new FileInputStream("test/homodeller_aln.aln"));
        
        Alignment alignment = parser.getAlignment();
        
        for (Object s : alignment.getLabels()) {
            SymbolList symbolList = alignment.symbolListForLabel((String) s);
            System.out.println(symbolList.seqString());
        }
        
    }
	
	@SuppressWarnings("unchecked")
    private void run(String seq1, String seq2) throws IllegalSymbolException {
		// Both '-' and '~' are removed so the aligner sees ungapped residues. The names given here
		// become the alignment labels that the assertions look up.
		Sequence query = ProteinTools.createProteinSequence(seq1.replace("-", "").replace("~", ""), "QUERY");
		Sequence seq = ProteinTools.createProteinSequence(seq2.replace("-", "").replace("~", ""), "OTHER");
		
		System.out.println(query.seqString());
		System.out.println(seq.seqString());
		
		// Both sequences go into the list in a fixed order, query first. The query is also passed
		// on its own to the runner.
		List<Sequence> sequences = new ArrayList<Sequence>(2);
		sequences.add(0, query);
		sequences.add(1, seq);
		
		ClustalWRunner runner = new ClustalWRunner(query, sequences);
		// run must finish before getAlignment is called, since the alignment read below comes from
		// this run.
		runner.run();
		
		Alignment alignment = runner.getAlignment();
		
		for (Object s : alignment.getLabels()) {
            SymbolList symbolList = alignment.symbolListForLabel((String) s);
            System.out.println(symbolList.seqString());
        }
		
		// The whole gapped string is compared, so any different gap placement or gap character
		// fails the test.
		assertEquals(seq1, alignment.symbolListForLabel("QUERY").seqString());
		assertEquals(seq2, alignment.symbolListForLabel("OTHER").seqString());
	}

}
