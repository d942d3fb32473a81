/*
 * Drives the Proteus command line and two of its parts on real and scripted inputs. A class-level
 * setup builds the databases, formats the protein database for BLAST and writes one two-query
 * FASTA file that every method test reads. method then runs Proteus with one -m value and checks
 * each query's prediction line and which verbose sections appear. The consensus test hands
 * ConsensusPredictor prepared predictions. The PSIPRED test points the three PSIPRED commands in
 * the shared Config at shell scripts, so PsipredRunner parses a fixed .ss2 file, and it puts the
 * commands back afterwards.
 */
package ca.ualberta.proteus.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.program.proteus.PsipredRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.program.transsec.ConsensusPredictor;
import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.db.CreateDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Proteus -m psipred|jnet|fast|all -v on a file of two queries, run in the Proteus directory; the
 * consensus of two disagreeing predictions; PsipredRunner's reading of psipass2's file.
 */
public class SecondaryStructureIT {

	/**
	 * 39 residues long, so any prediction line for it must be 39 letters.
	 */
	static final String HAIRPIN = "SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK";
	/**
	 * 40 residues long; the section checks in method are made on this query.
	 */
	static final String OTHER = "MSNDKPTLEEALRRAQELAEKGNPDGAKVYTIEVRTDGSN";
	/**
	 * Labels that follow >NAME directly in verbose section headers; method requires exactly the
	 * ones a test passes and no others.
	 */
	static final String[] SECTIONS = { "(PSIPRED)", "(JNET)", "(Internal)", "(Jury of Experts)" };

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File queries;

	@BeforeClass
	public static void databases() throws Exception {
		CreateDatabase.main(new String[0]);
		// what Setup does with the protein database it is given
		String nr = new File("data/nr.faa").getAbsolutePath();
		Config.getConfig().setStringValue("blast.dbname", nr);
		// formatdb with -p T (protein) and -o T (index the sequence ids) writes its index files
		// beside nr.faa; a nonzero exit status fails the class before any test runs.
		assertEquals(0, new ProcessBuilder("formatdb", "-p", "T", "-o", "T", "-i", nr).inheritIO().start().waitFor());
		// Both queries are in one file, so each Proteus run predicts two sequences and the report
		// must show a line for each.
		queries = tmp.newFile("two.fasta");
		Files.write(queries.toPath(), (">HAIRPIN\n" + HAIRPIN + "\n>OTHER\n" + OTHER + "\n").getBytes());
	}

	/** Runs Proteus with the method and checks the report and which -v sections it has. */
	static void method(String method, String... sections) throws Exception {
		// A fresh temporary file for each call keeps the reports of different methods apart.
		File out = tmp.newFile();
		Proteus.main(new String[] { "-m", method, "-v", queries.getPath(), "-o", out.getPath() });
		String report = new String(Files.readAllBytes(out.toPath()));
		for (String query : new String[] { HAIRPIN, OTHER }) {
			// The prediction is the line right after the query's residues; the query goes into the
			// pattern unquoted, which works because it holds only letters.
			Matcher m = Pattern.compile(query + "\n([A-Z]+)\n").matcher(report);
			assertTrue(report, m.find());
			// The line must cover every residue (39 or 40 letters) and use only C, H, E and B.
			assertEquals(query.length(), m.group(1).length());
			assertTrue(m.group(1), m.group(1).matches("[CHEB]+"));
		}
		for (String section : SECTIONS) {
			// A section counts as found when its header, the OTHER residues and one line of
			// letters appear; find() must return false for every unlisted section.
			boolean wanted = java.util.Arrays.asList(sections).contains(section);
			Matcher m = Pattern.compile(Pattern.quote(">OTHER" + section) + "\n" + OTHER + "\n([A-Z]+)\n").matcher(report);
			assertEquals(method + " " + section + "\n" + report, wanted, m.find());
			// Listed sections may use only C, H and E, and exactly 40 of them for OTHER.
			if (wanted)
				assertTrue(m.group(1), m.group(1).matches("[CHE]{" + OTHER.length() + "}"));
		}
	}

	@Test
	public void psipred() throws Exception {
		method("psipred", "(PSIPRED)");
	}

	@Test
	public void jnet() throws Exception {
		method("jnet", "(JNET)");
	}

	@Test
	public void fast() throws Exception {
		// fast is expected to give the PSIPRED, JNET and jury sections, but no (Internal) section.
		method("fast", "(PSIPRED)", "(JNET)", "(Jury of Experts)");
	}

	@Test
	public void all() throws Exception {
		method("all", SECTIONS);
	}

	@Test
	public void consensusFollowsTheSurerMethods() throws Exception {
		Sequence q = ProteinTools.createProteinSequence("AAAA", "Q");
		// Every residue scores 0.8 in the helix-labelled prediction and 0.7 in the strand-labelled
		// one, so the helix prediction is the surer of the two.
		PredictionScore[] helix = new PredictionScore[4], strand = new PredictionScore[4];
		for (int i = 0; i < 4; i++) {
			helix[i] = new PredictionScore(0.1, 0.8, 0.1);
			strand[i] = new PredictionScore(0.1, 0.2, 0.7);
		}
		ScoreAnnotatedSequence psipredSays = new ScoreAnnotatedSequence("AAAA", "HHHH", "Q", helix);
		ScoreAnnotatedSequence jnetSays = new ScoreAnnotatedSequence("AAAA", "EEEE", "Q", strand);
		// The third slot is null, so only two predictions vote; the surer helix wins, and the
		// consensus comes back in lower case.
		ScoreAnnotatedSequence consensus = new ConsensusPredictor().predict(q,
				new ScoreAnnotatedSequence[] { psipredSays, jnetSays, null });
		assertEquals("hhhh", consensus.getStructureAnnotation().seqString());
		// Adding a third strand prediction at full score turns the result to strand: two
		// predictions now back E against one backing H.
		ScoreAnnotatedSequence agreed = new ConsensusPredictor().predict(q,
				new ScoreAnnotatedSequence[] { psipredSays, jnetSays, strandOf(4) });
		assertEquals("eeee", agreed.getStructureAnnotation().seqString());
	}

	/**
	 * Builds an all-strand prediction scoring 1.0 in its third component; its residues and labels
	 * are fixed at four, matching the query.
	 */
	private static ScoreAnnotatedSequence strandOf(int n) throws Exception {
		PredictionScore[] s = new PredictionScore[n];
		for (int i = 0; i < n; i++)
			s[i] = new PredictionScore(0.0, 0.0, 1.0);
		return new ScoreAnnotatedSequence("AAAA", "EEEE", "Q", s);
	}

	@Test
	public void psipredColumnsAreCoilHelixStrand() throws Exception {
		Config config = Config.getConfig();
		// The three commands PsipredRunner starts; they are saved first so the finally block can
		// restore them on the shared Config.
		String[] keys = { "makemat.command", "psipred.command", "psipass.command" };
		String[] saved = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			saved[i] = config.getStringValue(keys[i]);
		File ss2 = tmp.newFile("fixed.ss2");
		// Two residues in .ss2 layout: number, residue, state, then three scores.
		Files.write(ss2.toPath(), "# PSIPRED VFORMAT\n\n   1 M C   0.700  0.200  0.100\n   2 K H   0.100  0.600  0.300\n".getBytes());
		// The psipass command becomes a script that copies the fixed file to its fifth argument;
		// the assertions below pass only if the runner reads that path.
		File copy = script("psipass2", "cp " + ss2 + " \"$5\"");
		try {
			// makemat and psipred become scripts that exit 0, so those steps succeed without
			// producing anything.
			config.setStringValue("makemat.command", script("makemat", "exit 0").getPath());
			config.setStringValue("psipred.command", script("psipred", "exit 0").getPath());
			config.setStringValue("psipass.command", copy.getPath());
			File profile = tmp.newFile("q.pssm");
			File fasta = tmp.newFile("q.fa");
			PsipredRunner runner = new PsipredRunner();
			runner.querySequence = ProteinTools.createProteinSequence("MK", "Q");
			runner.setParams(profile.getPath(), profile.getPath(), fasta.getPath());
			runner.run();
			ScoreAnnotatedSequence p = runner.getPrediction();
			// State C is read as c and H as h, so the annotation is lower case.
			assertEquals("ch", p.getStructureAnnotation().seqString());
			// getScore is one-based. Residue 1's coil is the first score column, 0.700, and
			// residue 2's helix and strand are 0.600 and 0.300, so the columns read coil, helix,
			// strand.
			assertEquals(0.7, p.getScore(1).getCoil(), 1e-9);
			assertEquals(0.6, p.getScore(2).getHelix(), 1e-9);
			assertEquals(0.3, p.getScore(2).getStrand(), 1e-9);
		} finally {
			for (int i = 0; i < keys.length; i++)
				config.setStringValue(keys[i], saved[i]);
			// Removes any q.pssm and q.fa from the working directory.
			new File("q.pssm").delete();
			new File("q.fa").delete();
		}
	}

	/**
	 * Writes a /bin/sh script into the temporary folder; setExecutable is needed, or starting it
	 * as a command fails.
	 */
	private static File script(String name, String body) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		f.setExecutable(true);
		return f;
	}
}
