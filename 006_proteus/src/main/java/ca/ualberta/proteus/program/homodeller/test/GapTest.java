/*
 * Builds two short protein sequences, pads them with gaps into a 20-column alignment, and prints
 * the pre and post alignment positions of a length-3 gap starting at 3. The test only prints; it
 * asserts nothing.
 */
package ca.ualberta.proteus.program.homodeller.test;

import ca.ualberta.proteus.program.homodeller.Gap;

import junit.framework.TestCase;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleGappedSequence;
import org.biojava.bio.symbol.IllegalSymbolException;

public class GapTest extends TestCase {
	public void testGaps() throws IllegalSymbolException {
		String queryString =      "AAAMMMMMMMMAAMMM";
		String homologString =    "AAAAAAMMMMAAAMM";
		
		Sequence query = ProteinTools.createProteinSequence(queryString,   "QUERY");
		Sequence homolog = ProteinTools.createProteinSequence(
				homologString, "HOMOLOG");

		GappedSequence gappedQuery = new SimpleGappedSequence(query);
		// indexOf("AM") is 2, so three gaps go in at source position 4. lastIndexOf("AM") is 12,
		// so one more goes in at 14. The 16 residues become 20 columns.
		gappedQuery.addGapInSource(queryString.indexOf("AM")+2);
		gappedQuery.addGapInSource(queryString.indexOf("AM")+2);
		gappedQuery.addGapInSource(queryString.indexOf("AM")+2);
		gappedQuery.addGapInSource(queryString.lastIndexOf("AM")+2);

		GappedSequence gappedHomolog = new SimpleGappedSequence(homolog);
		// indexOf("MA") is 9, so four gaps go at position 11, and one more at length+1 = 16
		// appends a trailing gap. The 15 residues also become 20 columns, matching the query.
		gappedHomolog.addGapInSource(homologString.indexOf("MA")+2);
		gappedHomolog.addGapInSource(homologString.indexOf("MA")+2);
		gappedHomolog.addGapInSource(homologString.indexOf("MA")+2);
		gappedHomolog.addGapInSource(homologString.indexOf("MA")+2);
		gappedHomolog.addGapInSource(homologString.length()+1);

		
		System.out.println(gappedQuery.seqString() + " (" + queryString.length() + ")");
		System.out.println(gappedHomolog.seqString() + " (" + homologString.length() + ")");
		
		Gap gap = new Gap(gappedQuery, gappedHomolog);
		System.out.println(gappedQuery.length());
		gap.setStart(3);
		gap.setLength(3);
		System.out.println("PRE = " + gap.getPreOnAlignment());
		System.out.println("POST = " + gap.getPostOnAlignment());
	}
}
