/*
 * Runs the structure-database tools and the secondary-structure evaluation through their main
 * methods, against the databases in the working directory. stdout captures what a main prints by
 * swapping System.out, and Main lets a lambda that throws be passed to it. prediction builds
 * stored predictions with flat scores for the evaluation test.
 */
package ca.ualberta.proteus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.db.XMLPredictionDB;
import ca.ualberta.proteus.util.eval.EVAEval;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The structure-database tools and the evaluation, run from their mains in the Proteus directory.
 */
public class ToolsIT {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	interface Main {
		void run() throws Exception;
	}

	/**
	 * Output goes to a buffer through an autoflushing stream, and System.out is restored in
	 * finally even when main throws.
	 */
	static String stdout(Main main) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			main.run();
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void seqSeeStatisticsAndStructureExport() throws Exception {
		// each in a run of its own: the statistics leave the database's cursor at its end
		SeqSeeDB.main(new String[] { "-makeStructureDB" });
		// The export is written to structures.db in the working directory.
		String exported = new String(Files.readAllBytes(new File("structures.db").toPath()));
		assertTrue(exported, exported.contains(">9TPLA\nchhhhhhhhhhhhhcccccchhhhhhhhhhhhhhhhhhc\n"));
		// Splitting on > gives one more piece than there are records, so this asserts six records.
		assertEquals(6, exported.split(">").length - 1);
		String stats = stdout(() -> SeqSeeDB.main(new String[] { "-num" }));
		assertTrue(stats, stats.contains("Size = 6"));
		// Helix near 0.6, coil near 0.2 and strand near 0.1; (?s) lets .* span line breaks.
		assertTrue(stats, stats.matches("(?s).*Helix = 0\\.6\\d*\\s+Coil = 0\\.2\\d*\\s+Strand = 0\\.1\\d*.*"));
	}

	@Test
	public void structureDbSizeOfPlainAndGzippedFilesAndExport() throws Exception {
		// assertEquals compares the whole output, so the size line is printed with nothing after
		// it.
		assertEquals("DB has 3 sequences", stdout(() -> StructureDB.main(new String[] { "-size", "data/seqsee_pdbtm.db" })));
		File gz = tmp.newFile("tm.db.gz");
		// A gzipped copy of the same file, which StructureDB also reads as three sequences.
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			Files.copy(new File("data/seqsee_pdbtm.db").toPath(), out);
		}
		assertEquals(3, new StructureDB(gz.getPath(), StructureDB.MODE.READ).size());
		assertTrue(!new StructureDB("data/seqsee_pdbtm.db", StructureDB.MODE.READ).getAllSequences().contains(null));
		StructureDB.main(new String[] { "data/seqsee_pdbtm.db" });
		// Given a file argument, main writes FASTA to tmPDB: three records, the first of them
		// 9OMPA.
		String fasta = new String(Files.readAllBytes(new File("tmPDB").toPath()));
		assertTrue(fasta, fasta.startsWith(">9OMPA\nSSTNDASVQA"));
		assertEquals(3, fasta.split(">").length - 1);
	}

	/**
	 * Every residue gets the same scores, 0.3, 0.4 and 0.3, so only the structure string affects
	 * the evaluation.
	 */
	static ScoreAnnotatedSequence prediction(Sequence query, String structure) throws Exception {
		PredictionScore[] scores = new PredictionScore[query.length()];
		for (int i = 0; i < scores.length; i++)
			scores[i] = new PredictionScore(0.3, 0.4, 0.3);
		return new ScoreAnnotatedSequence(query.seqString(), structure, query.getName(), scores);
	}

	@Test
	public void evaluationScoresTheStoredPredictions() throws Exception {
		Sequence first = ProteinTools.createProteinSequence("WKDMWNDPWK", "EVALA");
		Sequence second = ProteinTools.createProteinSequence("YTWNCYTDGR", "EVALB");
		File known = tmp.newFile("known.db");
		// Known states for each sequence: five h or e, then five c.
		Files.write(known.toPath(), (">EVALA\nWKDMWNDPWK\nhhhhhccccc\n\n>EVALB\nYTWNCYTDGR\neeeeeccccc\n").getBytes());
		XMLPredictionDB stored = XMLPredictionDB.getInstance();
		stored.add(first, "PSIPRED", prediction(first, "hhhhhhcccc"));
		stored.add(second, "PSIPRED", prediction(second, "eeeecccccc"));
		stored.add(first, "JNET", prediction(first, "hhhhhccccc"));
		stored.add(second, "JNET", prediction(second, "cccccccccc"));
		String report = stdout(() -> EVAEval.main(new String[] { known.getPath() }));
		// PSIPRED is right on 9 of 10 residues for each sequence, giving 90. JNET is right on all
		// 10 for EVALA and on 5 for EVALB, giving 75.
		assertTrue(report, report.contains("PSIPRED:\tQ3: 90\t"));
		assertTrue(report, report.contains("JNET:\tQ3: 75\t"));
		// -s 1 -e 1 runs only EVALB, where JNET's all-coil guess is right on 5 of 10, giving 50.
		String ranged = stdout(() -> EVAEval.main(new String[] { known.getPath(), "-s", "1", "-e", "1" }));
		assertTrue(ranged, ranged.contains("Running on 1 sequences") && ranged.contains("JNET:\tQ3: 50\t"));
	}
}
