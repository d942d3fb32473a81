/*
 * Runs Superpose.main on pairs of PDB files and reads the printed "rmsd (label) = value" lines
 * into a map. A structure against itself must give zero for all six labels. A copy that is turned
 * and moved, with one side-chain atom shifted beforehand, must give zero on the backbone and CA,
 * and all-atom and side-chain values that come from that one atom alone.
 */
package ca.ualberta.cs.homodeller;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Superpose's command line on a 16-residue peptide (165 atoms, 117 of them outside the N, CA, C
 * backbone).
 */
public class SuperposeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs Superpose.main and gives the printed "rmsd (...) = x" values by their label. */
	private static Map<String, Double> superpose(File a, File b) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			Superpose.main(new String[] { a.getPath(), b.getPath() });
		} finally {
			System.setOut(stdout);
		}
		Map<String, Double> rmsd = new HashMap<String, Double>();
		for (String line : out.toString().split("\n")) {
			if (line.startsWith("rmsd (")) {
				// The label is the text between "rmsd (" (six characters) and the first ')', and
				// the value follows " = "; for example "rmsd (CA) = 0.000" maps CA to 0.0.
				rmsd.put(line.substring(6, line.indexOf(')')), Double.parseDouble(line.split(" = ")[1]));
			}
		}
		return rmsd;
	}

	/** The peptide turned by 0.7 rad about Z and moved, with LYS 6 NZ shifted 3 A first. */
	private File moved() throws Exception {
		File peptide = new File(getClass().getResource("/peptide.pdb").toURI());
		File moved = tmp.newFile("moved.pdb");
		PrintWriter w = new PrintWriter(moved);
		double c = Math.cos(0.7), s = Math.sin(0.7);
		for (String l : Files.readAllLines(peptide.toPath())) {
			if (l.startsWith("ATOM")) {
				// PDB columns 31-38, 39-46 and 47-54 hold x, y and z; the rewrite uses the same
				// 8.3f widths, so every later column stays in place.
				double x = Double.parseDouble(l.substring(30, 38));
				double y = Double.parseDouble(l.substring(38, 46));
				double z = Double.parseDouble(l.substring(46, 54));
				// NZ is shifted before the rotation, so it is the only atom that moves relative to
				// the rest, and the rigid part of the change can be fitted away exactly.
				if (l.substring(12, 16).equals(" NZ ")) {
					x += 3.0;
				}
				l = l.substring(0, 30) + String.format("%8.3f%8.3f%8.3f", c * x - s * y + 5, s * x + c * y - 2, z + 1)
						+ l.substring(54);
			}
			w.println(l);
		}
		w.close();
		return moved;
	}

	@Test
	public void structureAgainstItselfHasNoDeviation() throws Exception {
		File peptide = new File(getClass().getResource("/peptide.pdb").toURI());
		Map<String, Double> rmsd = superpose(peptide, peptide);
		assertEquals(6, rmsd.size());
		for (double r : rmsd.values()) {
			assertEquals(0.0, r, 1e-6);
		}
	}

	@Test
	public void movedCopyIsSuperposedOnTheBackbone() throws Exception {
		File peptide = new File(getClass().getResource("/peptide.pdb").toURI());
		Map<String, Double> rmsd = superpose(moved(), peptide);
		assertEquals(0.0, rmsd.get("backbone"), 0.002);
		assertEquals(0.0, rmsd.get("CA"), 0.002);
		// One atom off by 3 A among N atoms gives sqrt(9 / N) = 3 / sqrt(N): 3 / sqrt(165) is
		// about 0.234 over all atoms, and 3 / sqrt(117) is about 0.277 over side-chain atoms.
		assertEquals(3.0 / Math.sqrt(165), rmsd.get("all"), 0.002);
		assertEquals(3.0 / Math.sqrt(117), rmsd.get("sidechain"), 0.002);
	}
}
