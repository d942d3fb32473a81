/*
 * Checks how TMHMMReader turns a one-line TMHMM summary into a mark string with one character per
 * residue of len: t inside each helix of Topology, a space elsewhere.
 */
package ca.ualberta.proteus.program.tmhmm;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class TMHMMReaderSegmentsTest {

	@Test
	public void segmentsAreMarkedAtTheirOneBasedPositionsUpToTheLastResidue() throws Exception {
		String line = "Q\tlen=12\tExpAA=7.00\tFirst60=7.00\tPredHel=2\tTopology=i2-4o9-12i";
		String tm = new TMHMMReader().parseTMHMMOutput(new StringReader(line)).seqString();
		// i2-4o9-12i marks residues 2 to 4 and 9 to 12, which are indexes 1 to 3 and 8 to 11; the
		// last one is residue 12 of 12.
		assertEquals(" ttt    tttt", tm);
	}

	@Test
	public void noHelixLeavesEveryPositionUnmarked() throws Exception {
		String line = "Q\tlen=5\tExpAA=0.00\tFirst60=0.00\tPredHel=0\tTopology=o";
		assertEquals("     ", new TMHMMReader().parseTMHMMOutput(new StringReader(line)).seqString());
	}
}
