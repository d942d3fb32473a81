/*
 * Runs the phipsi program through PhiPsiRunner on twochains.pdb and returns the output file as
 * lines. run puts the given flags before -i and -o and requires success. A plain run gives one
 * seven-field line per residue of chain A, and --all_chains adds chain B's three residues. --db
 * writes residue records, a header line with an atom count followed by that many atom lines, in a
 * frame set by each residue. A missing -i is refused by the constructor.
 */
package ca.ualberta.cs.phipsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the phipsi program named in external_programs.properties through PhiPsiRunner on
 * twochains.pdb: chain A residues 1-4 (an alpha-helical start, phi -57 and psi -47 at residue 2),
 * chain B residues 5-7.
 */
public class PhiPsiRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private List<String> run(String... flags) throws Exception {
		File out = tmp.newFile();
		String pdb = new File(getClass().getResource("/twochains.pdb").toURI()).getPath();
		String[] args = new String[flags.length + 4];
		System.arraycopy(flags, 0, args, 0, flags.length);
		System.arraycopy(new String[] { "-i", pdb, "-o", out.getPath() }, 0, args, flags.length, 4);
		PhiPsiRunner runner = new PhiPsiRunner(args);
		runner.run();
		assertTrue(runner.success());
		return Files.readAllLines(out.toPath());
	}

	@Test
	public void anglesOfTheFirstChainAreWritten() throws Exception {
		List<String> lines = run();
		assertEquals(4, lines.size());
		String[] ala = lines.get(1).split(" ");
		assertEquals(7, ala.length);
		assertEquals("2", ala[0]);
		assertEquals("ALA", ala[1]);
		assertEquals(-57.0, Double.parseDouble(ala[2]), 0.5);
		assertEquals(-47.0, Double.parseDouble(ala[3]), 0.5);
		// The omega of a trans peptide lies near +180 or -180, so its absolute value is compared.
		assertEquals(180.0, Math.abs(Double.parseDouble(ala[4])), 0.5);
		assertEquals(7, run("--all_chains").size());
	}

	@Test
	public void residueRecordsAreInTheTemplateFrame() throws Exception {
		List<String> lines = run("--db");
		String[] header = lines.get(0).split(" ");
		assertEquals("MET", header[0]);
		// The header's fourth field is the atom count, so the next record begins at line atoms +
		// 1.
		assertEquals(4, header.length);
		int atoms = Integer.parseInt(header[3]);
		// the record after MET's atoms is ALA's
		assertTrue(lines.get(atoms + 1).startsWith("ALA "));
		int nSeen = 0;
		for (String l : lines.subList(1, atoms + 1)) {
			String name = l.substring(1, 5);
			String[] xyz = l.substring(5).split(" ");
			double y = Double.parseDouble(xyz[1]), z = Double.parseDouble(xyz[2]);
			// Only the first CA is checked, and it must lie at the origin.
			if (name.equals(" CA ") && nSeen == 0) {
				assertEquals(0.0, Math.abs(Double.parseDouble(xyz[0])) + Math.abs(y) + Math.abs(z), 1e-3);
			}
			if (name.equals(" N  ")) {
				// own N above the X axis, the next residue's N below it, both in the XY plane
				assertEquals(0.0, z, 1e-3);
				// The first N seen is the residue's own and must lie above the X axis; the second
				// is the next residue's N, also in the record, and must lie below it. Exactly two
				// N atoms are expected.
				assertTrue(nSeen++ == 0 ? y > 0 : y < 0);
			}
		}
		assertEquals(2, nSeen);
	}

	@Test
	public void runWithoutOutputFileSucceeds() throws Exception {
		String pdb = new File(getClass().getResource("/twochains.pdb").toURI()).getPath();
		// No -o is given, and the run must still succeed.
		PhiPsiRunner runner = new PhiPsiRunner(new String[] { "-i", pdb });
		runner.run();
		assertTrue(runner.success());
	}

	@Test
	public void missingInputOptionIsRefused() throws Exception {
		try {
			// The arguments are checked in the constructor, which throws PhiPsiException before
			// run is ever called.
			new PhiPsiRunner(new String[] { "--db" });
			fail();
		} catch (PhiPsiException e) {
			assertTrue(e.getMessage().length() > 0);
		}
	}
}
