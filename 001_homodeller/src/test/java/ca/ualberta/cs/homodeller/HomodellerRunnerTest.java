/*
 * Runs HomodellerRunner.main end to end on the shipped data, capturing what it prints, once for
 * each way of choosing a template: the best template found by search, a named template aligned by
 * ClustalW, a given alignment, and a known query structure compared with its model. Each model
 * written with -o is read back and must be one chain with the expected sequence and sound backbone
 * bond lengths. A FASTA file with an illegal residue must throw before any model file exists.
 */
package ca.ualberta.cs.homodeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HomodellerRunner's command line on the shipped data (001_homodeller/data): query.fasta is
 * 9TPL's sequence with a loop two residues shorter and four substitutions; 9QRY is a structure of
 * a query with a loop three residues longer; 9NMR is a two-model NMR template.
 */
public class HomodellerRunnerTest {

	private static final String QUERY = "SPEELIKKAVELAKKGDSAEKVLELLREALRLAQEGK";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the command line and gives what it printed. */
	private static String run(String... args) {
		// The real stream is kept so that the finally block can restore it even when main throws;
		// otherwise later tests would print into this buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			HomodellerRunner.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	/**
	 * Checks that the model is one unbroken chain with the given sequence and sound backbone
	 * bonds.
	 */
	private static void assertModel(File pdb, String sequence) throws Exception {
		Structure model = new PDBFileReader().getStructure(pdb.getPath());
		assertEquals(1, model.size());
		Chain chain = model.getChain(0);
		assertEquals(sequence, chain.getSequence());
		List<Group> groups = chain.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			Group g = groups.get(i);
			// N-CA must be near 1.46 A and CA-C near 1.53 A, within 0.1 A; the C-N peptide bond to
			// the next residue gets 0.15 A, and the last residue is skipped because it has no
			// successor.
			assertEquals(1.46, Calc.getDistance(g.getAtom("N"), g.getAtom("CA")), 0.1);
			assertEquals(1.53, Calc.getDistance(g.getAtom("CA"), g.getAtom("C")), 0.1);
			if (i + 1 < groups.size()) {
				assertEquals("peptide bond after residue " + (i + 1), 1.33,
						Calc.getDistance(g.getAtom("C"), groups.get(i + 1).getAtom("N")), 0.15);
			}
		}
	}

	@Test
	public void sequenceIsModelledOnTheBestTemplate() throws Exception {
		File model = new File(tmp.getRoot(), "model.pdb");
		String out = run("data/query.fasta", "-o", model.getPath());
		// The similarity is matched as printed text, so its one-decimal format is part of what
		// this test checks.
		assertTrue(out, out.contains("Similarity %: 89.1"));
		assertModel(model, QUERY);
	}

	@Test
	public void givenTemplateIsAlignedWithClustalW() throws Exception {
		File model = new File(tmp.getRoot(), "model.pdb");
		// With -t the template is named rather than searched for, and it is aligned with ClustalW;
		// 9NMR has two models.
		String out = run("data/query.fasta", "-t", "9NMR", "-o", model.getPath());
		assertTrue(out, out.contains("Similarity %: 70.2"));
		assertModel(model, QUERY);
	}

	@Test
	public void givenAlignmentIsModelled() throws Exception {
		File model = new File(tmp.getRoot(), "model.pdb");
		// With -a the query row is taken from the alignment by --id, so no search or ClustalW run
		// is needed, and nothing printed is checked.
		run("-a", "data/query_9tpl.aln", "--id", "QUERY", "-o", model.getPath());
		assertModel(model, QUERY);
	}

	@Test
	public void queryStructureIsComparedWithItsModel() throws Exception {
		File model = new File(tmp.getRoot(), "model.pdb");
		String out = run("-q", "9qry", "-o", model.getPath());
		assertTrue(out, out.contains("Comparing to 9QRY"));
		// The offset 13 is the length of "rmsd (all) = ", so the number is read from there to the
		// end of its line.
		String all = out.substring(out.indexOf("rmsd (all) = ") + 13).split("\n")[0];
		assertTrue(out, Double.parseDouble(all) < 0.5);
		// The model carries 9QRY's own 42-residue sequence rather than QUERY's 37.
		assertModel(model, "SPEDLLRKAIELAKKGNGTSGDSAEKILELLKEALKLAEEGK");
	}

	@Test
	public void illegalResidueEndsTheRunWithoutModel() throws Exception {
		File fasta = tmp.newFile("bad.fasta");
		// '#' is not a residue letter; main must throw IllegalArgumentException, and the model
		// file must not exist afterwards.
		Files.write(fasta.toPath(), ">BAD\nSPEELIKKAVELAKKGD#AEKVLELLREALRLAQEGK\n".getBytes());
		File model = new File(tmp.getRoot(), "model.pdb");
		try {
			run(fasta.getPath(), "-o", model.getPath());
			fail();
		} catch (IllegalArgumentException e) {
			assertFalse(model.exists());
		}
	}
}
