/*
 * Checks AlnFileReader on a ClustalW alignment and on a FASTA file. Labels must keep file order,
 * each row must become a gapped sequence, an unknown label must throw NoSuchElementException, and
 * a file whose first line lacks the CLUSTAL header must be refused with ClustalWException.
 */
package ca.ualberta.cs.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.GappedSequence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlnFileReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void labelsMapToGappedSequences() throws Exception {
		Alignment aln = new AlnFileReader().parseAlignment(new File(getClass().getResource("/query_1iqva.aln").toURI()));
		assertEquals(Arrays.asList("QUERY", "1IQVA"), aln.getLabels());
		GappedSequence template = (GappedSequence) aln.symbolListForLabel("1IQVA");
		assertEquals(60, template.length());
		assertEquals("IKVMGRWSTEDVEVKDPSLKPYINLEPR", template.getSourceSymbolList().seqString());
		// The 60 columns hold the 28 template residues and 32 gap columns, and firstNonGap places
		// the first template residue at column 20.
		assertEquals(20, template.firstNonGap());
		try {
			aln.symbolListForLabel("2ABC");
			fail();
		} catch (NoSuchElementException e) {
			// expected: no such label
		}
	}

	@Test(expected = ClustalWException.class)
	public void otherFilesAreRefused() throws Exception {
		File f = tmp.newFile();
		// The first line starts with '>' rather than CLUSTAL, so parseAlignment refuses the file
		// before it reads any row.
		java.nio.file.Files.write(f.toPath(), ">QUERY\nMKEV\n".getBytes());
		new AlnFileReader().parseAlignment(f);
	}
}
