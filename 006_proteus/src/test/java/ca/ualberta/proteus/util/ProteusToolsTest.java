/*
 * Checks ProteusTools.parseFasta both on a reader holding two FASTA records and on a file with no
 * header line.
 */
package ca.ualberta.proteus.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;

import org.biojava.bio.seq.Sequence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProteusToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fastaRecordsAreReadWithCleanedResidues() throws Exception {
		// The name is the header's first word and the rest is its description. Residues are
		// upper-cased and spaces, digits and * are dropped, so mkv lla* and 12 ACD join into
		// MKVLLAACD; the blank line between records is skipped.
		List<Sequence> sequences = ProteusTools.parseFasta(new StringReader(
				">sp|P1|FIRST a first protein\nmkv lla*\n 12 ACD\n\n>SECOND\nVTAEIRLY\n"));
		assertEquals(2, sequences.size());
		assertEquals("sp|P1|FIRST", sequences.get(0).getName());
		assertEquals("a first protein", sequences.get(0).getAnnotation().getProperty("description"));
		assertEquals("MKVLLAACD", sequences.get(0).seqString());
		assertEquals("SECOND", sequences.get(1).getName());
		assertEquals("VTAEIRLY", sequences.get(1).seqString());
	}

	@Test
	public void plainSequenceFileIsOneSequence() throws Exception {
		File f = tmp.newFile();
		// With no header line the whole file is one sequence named SEQ, with its lines joined.
		Files.write(f.toPath(), "VTAEIRLYITEG\nEVEDYRVFLERLEQSGLE\n".getBytes());
		List<Sequence> sequences = ProteusTools.parseFasta(f);
		assertEquals(1, sequences.size());
		assertEquals("SEQ", sequences.get(0).getName());
		assertEquals("VTAEIRLYITEGEVEDYRVFLERLEQSGLE", sequences.get(0).seqString());
	}

}
