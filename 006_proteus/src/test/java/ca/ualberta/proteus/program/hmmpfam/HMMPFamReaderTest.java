/*
 * Checks that HMMPFamReader.parseSignalOutput reads an hmmpfam report for a query and returns the
 * residue where the signal peptide ends, or null when the report has no hits.
 */
package ca.ualberta.proteus.program.hmmpfam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStreamReader;
import java.io.StringReader;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.junit.Test;

public class HMMPFamReaderTest {

	static Sequence query() throws Exception {
		return ProteinTools.createProteinSequence("MKKLLVILAVFLLALLSSGSAAKPNSDGAEMKRARRLKKKLKQLQQNNT", "SPH");
	}

	@Test
	public void signalPeptideEndsAtTheFirstDomainsLastResidue() throws Exception {
		// The report comes from the hmm2pfam_euk.txt resource on the test classpath.
		Integer end = new HMMPFamReader().parseSignalOutput(query(),
				new InputStreamReader(getClass().getResourceAsStream("/hmm2pfam_euk.txt")));
		assertEquals(Integer.valueOf(22), end);
	}

	@Test
	public void noHitGivesNull() throws Exception {
		// A report whose domain table holds only the no-hits line.
		String report = "Query sequence: SPH\n\nParsed for domains:\n"
				+ "Model    Domain  seq-f seq-t    hmm-f hmm-t      score  E-value\n"
				+ "-------- ------- ----- -----    ----- -----      -----  -------\n"
				+ "\t[no hits above thresholds]\n\nAlignments of top-scoring domains:\n//\n";
		assertNull(new HMMPFamReader().parseSignalOutput(query(), new StringReader(report)));
	}
}
