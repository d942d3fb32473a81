/*
 * Drives Pepmake.main through run, which appends "-o" and a fresh temporary file, and reads the
 * written PDB back into a map of atoms keyed by residue number and atom name. The tests cover
 * copying a PDB unchanged (also with an insertion code), closing an opened peptide bond by gap
 * index and by ids, and building a chain from an angles file, with or without residue coordinates
 * written by PhiPsiRunner. They also cover repairing torsions outside the Ramachandran map,
 * forming a listed hydrogen bond, PepmakeRunner, and the exit codes of bin/pepmake.
 */
package ca.ualberta.cs.pepmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.ualberta.cs.phipsi.PhiPsiRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.io.PDBFileReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Pepmake's command line on a 16-residue peptide (peptide.pdb, built from
 * peptide_angles.txt) and checks the geometry of what it writes. The working directory is
 * 002_pepmake/data, where -a builds find N_CA_C_angle_lookup/.
 */
public class PepmakeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File resource(String name) throws Exception {
		return new File(PepmakeTest.class.getResource("/" + name).toURI());
	}

	/** Atoms by "residue number atom name", such as "10 CA". */
	private static Map<String, Atom> atoms(File pdb) throws IOException {
		// Only chain 0 is read; when two groups give the same key, the later atom replaces the
		// earlier one.
		Map<String, Atom> map = new HashMap<String, Atom>();
		Chain chain = new PDBFileReader().getStructure(pdb.getPath()).getChain(0);
		for (Group g : chain.getGroups()) {
			for (Atom a : g.getAtoms()) {
				map.put(g.getPDBCode() + " " + a.getName(), a);
			}
		}
		return map;
	}

	private static double distance(Atom a, Atom b) throws Exception {
		return Calc.getDistance(a, b);
	}

	/** phi, psi and omega of residue i (numbered from 1). */
	private static double[] angles(Map<String, Atom> m, int i) {
		// phi needs the previous residue's C, while psi and omega need the next residue's N and
		// CA, so i must have a neighbour on both sides for all three atoms to be found.
		return new double[] {
				Calc.torsionAngle(m.get((i - 1) + " C"), m.get(i + " N"), m.get(i + " CA"), m.get(i + " C")),
				Calc.torsionAngle(m.get(i + " N"), m.get(i + " CA"), m.get(i + " C"), m.get((i + 1) + " N")),
				Calc.torsionAngle(m.get(i + " CA"), m.get(i + " C"), m.get((i + 1) + " N"), m.get((i + 1) + " CA")) };
	}

	private static double angleDifference(double a, double b) {
		// Folds the difference into 0..180 so that angles on either side of ±180 compare as close:
		// for 179 and -179, d is 358 and min(358, 2) gives 2.
		double d = Math.abs(a - b) % 360;
		return Math.min(d, 360 - d);
	}

	/** Input lines of an angles file: id RES phi psi omega chi n. */
	private static List<String[]> anglesFile(File f) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		for (String l : Files.readAllLines(f.toPath())) {
			lines.add(l.trim().split("\\s+"));
		}
		return lines;
	}

	private static void assertAnglesAsGiven(File anglesFile, File pdb) throws Exception {
		List<String[]> given = anglesFile(anglesFile);
		Map<String, Atom> m = atoms(pdb);
		// Starts at residue 2 and stops before the last residue, because angles needs both
		// neighbours; line i - 1 describes residue i, and fields 2 to 4 hold phi, psi and omega,
		// which must match within 0.5 degrees.
		for (int i = 2; i < given.size(); i++) {
			double[] built = angles(m, i);
			for (int k = 0; k < 3; k++) {
				double want = Double.parseDouble(given.get(i - 1)[2 + k]);
				assertTrue("residue " + i + " angle " + k + ": " + built[k] + " instead of " + want,
						angleDifference(built[k], want) < 0.5);
			}
		}
	}

	private static void assertSameAtoms(Map<String, Atom> expected, Map<String, Atom> actual, int fromResidue)
			throws Exception {
		for (Map.Entry<String, Atom> e : expected.entrySet()) {
			// Only residues numbered fromResidue or higher are compared; atoms found only in
			// actual are ignored, and positions must agree within 0.05 A.
			if (Integer.parseInt(e.getKey().split(" ")[0]) >= fromResidue) {
				assertTrue("missing " + e.getKey(), actual.containsKey(e.getKey()));
				assertEquals(e.getKey(), 0.0, distance(e.getValue(), actual.get(e.getKey())), 0.05);
			}
		}
	}

	private File run(String... args) throws Exception {
		File out = tmp.newFile();
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-o";
		all[args.length + 1] = out.getPath();
		Pepmake.main(all);
		return out;
	}

	/** The peptide with residues from 10 on moved by about 1.8 A, which opens the bond 9-10. */
	private File gapped() throws Exception {
		File gap = tmp.newFile("gap.pdb");
		PrintWriter w = new PrintWriter(gap);
		for (String l : Files.readAllLines(resource("peptide.pdb").toPath())) {
			// Columns 23-26 hold the residue number; the shift (1.2, 1.0, 0.8) has length
			// sqrt(3.08), about 1.75 A.
			if (l.startsWith("ATOM") && Integer.parseInt(l.substring(22, 26).trim()) >= 10) {
				l = l.substring(0, 30) + String.format("%8.3f%8.3f%8.3f", Double.parseDouble(l.substring(30, 38)) + 1.2,
						Double.parseDouble(l.substring(38, 46)) + 1.0, Double.parseDouble(l.substring(46, 54)) + 0.8)
						+ l.substring(54);
			}
			w.println(l);
		}
		w.close();
		return gap;
	}

	@Test
	public void plainPdbRunGivesBackTheInput() throws Exception {
		Map<String, Atom> in = atoms(resource("peptide.pdb"));
		Map<String, Atom> out = atoms(run("-pdb", resource("peptide.pdb").getPath()));
		assertEquals(in.size(), out.size());
		assertSameAtoms(in, out, 1);
		// residue 6 numbered 5A, an insertion code after residue 5
		File coded = tmp.newFile("coded.pdb");
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(resource("peptide.pdb").toPath()))
			lines.add(l.startsWith("ATOM") && l.substring(22, 27).equals("    6") ? l.substring(0, 22) + "   5A" + l.substring(27) : l);
		Files.write(coded.toPath(), lines);
		String built = new String(Files.readAllBytes(run("-pdb", coded.getPath()).toPath()));
		// The written text is split on "\nATOM" instead of being parsed. When the file's first
		// line is an ATOM record this gives one piece per record, so the count checks that no atom
		// of the coded residue was dropped.
		assertEquals(in.size(), built.split("\nATOM").length);
	}

	@Test
	public void gapIsClosedByIndexAndById() throws Exception {
		File gap = gapped();
		Map<String, Atom> in = atoms(gap);
		// In the input the 9-10 bond is stretched beyond 2 A, far from the 1.33 A the closed gap
		// must have.
		assertTrue(distance(in.get("9 C"), in.get("10 N")) > 2.0);
		// The gap is chosen once by index with -g and once by ids with -gid; both outputs must
		// give the same closed bond.
		for (File out : new File[] { run("-pdb", gap.getPath(), "-g", "9"),
				run("-pdb", gap.getPath(), "-gid", "5", "10", "-gt", "0.01") }) {
			Map<String, Atom> m = atoms(out);
			assertEquals(1.33, distance(m.get("9 C"), m.get("10 N")), 0.05);
			// Checking starts at residue 11, so residues 9 and 10 may move while the gap is
			// closed.
			assertSameAtoms(in, m, 11);
		}
	}

	@Test
	public void gapIndexOutOfRangeIsReported() throws Exception {
		try {
			// 50 is beyond the peptide's 16 residues, and the PepmakeException message must say
			// "too large".
			run("-pdb", gapped().getPath(), "-g", "50");
			fail();
		} catch (PepmakeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("too large"));
		}
	}

	@Test
	public void chainIsBuiltFromAngles() throws Exception {
		File angles = resource("peptide_angles.txt");
		File out = run("-a", angles.getPath());
		assertAnglesAsGiven(angles, out);
		// the first residue is built from the ideal template
		assertEquals(140.0, Calc.torsionAngle(atoms(out).get("1 N"), atoms(out).get("1 CA"), atoms(out).get("1 C"),
				atoms(out).get("2 N")), 1.0);
	}

	@Test
	public void chainIsBuiltFromAnglesAndResidueCoordinates() throws Exception {
		File coords = tmp.newFile("peptide.rescoords");
		// --db makes PhiPsiRunner write residue records, a name line followed by atom lines with
		// coordinates, which Pepmake reads with -r.
		PhiPsiRunner phipsi = new PhiPsiRunner(new String[] { "--db", "-i", resource("peptide.pdb").getPath(), "-o",
				coords.getPath() });
		phipsi.run();
		assertTrue(phipsi.success());
		File angles = resource("peptide_angles.txt");
		assertAnglesAsGiven(angles, run("-a", angles.getPath(), "-r", coords.getPath()));
		// the same file with a space between each atom name and its coordinates
		File spaced = tmp.newFile("spaced.rescoords");
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(coords.toPath()))
			lines.add(l.startsWith(" ") ? l.substring(0, 5) + " " + l.substring(5) : l);
		Files.write(spaced.toPath(), lines);
		assertAnglesAsGiven(angles, run("-a", angles.getPath(), "-r", spaced.getPath()));
	}

	/** An angles file whose residue 6 has phi 60, psi 180, outside the general Ramachandran map. */
	private File badAngles(int residues) throws Exception {
		File f = tmp.newFile();
		PrintWriter w = new PrintWriter(f);
		List<String[]> lines = anglesFile(resource("peptide_angles.txt"));
		for (int i = 0; i < residues; i++) {
			String[] l = lines.get(i);
			// Index 5 is the sixth line, residue 6, and fields 2 and 3 are its phi and psi.
			if (i == 5) {
				l[2] = "60.0";
				l[3] = "180.0";
			}
			w.println(String.join(" ", l));
		}
		w.close();
		return f;
	}

	@Test
	public void torsionsOutsideTheMapAreRepaired() throws Exception {
		// 16 residues use the whole peptide; 8 truncate it, so residue 6 lies near the C-terminal
		// end.
		for (int residues : new int[] { 16, 8 }) {
			File bad = run("-a", badAngles(residues).getPath());
			// The chain is first built from the bad angles with -a, then rebuilt from that PDB
			// with -t; the assertion fails when residue 6's phi is not negative.
			Map<String, Atom> m = atoms(run("-pdb", bad.getPath(), "-t"));
			assertTrue("phi of residue 6 stays positive", angles(m, 6)[0] < 0);
			for (int i = 1; i < residues; i++) {
				// Every peptide bond, from 1-2 up to the last, must stay near 1.33 A after the
				// repair.
				assertEquals(1.33, distance(m.get(i + " C"), m.get((i + 1) + " N")), 0.05);
			}
		}
	}

	@Test
	public void listedHydrogenBondIsFormed() throws Exception {
		File hbonds = tmp.newFile();
		// After a comment line, the acceptor is listed before the donor, so THR 9's O must come
		// close to TRP 14's H.
		Files.write(hbonds.toPath(), "# acceptor donor\nTHR 9 TRP 14\n".getBytes());
		Map<String, Atom> before = atoms(resource("peptide.pdb"));
		assertTrue(distance(before.get("9 O"), before.get("14 H")) > 5);
		Map<String, Atom> after = atoms(run("-pdb", resource("peptide.pdb").getPath(), "-h", hbonds.getPath()));
		// Before the run the two atoms are more than 5 A apart; afterwards they must be within 2.6
		// A.
		assertTrue(distance(after.get("9 O"), after.get("14 H")) < 2.6);
	}

	@Test
	public void runnerStartsThePepmakeProgram() throws Exception {
		File out = tmp.newFile();
		PepmakeRunner runner = new PepmakeRunner(new String[] { "--pdb", resource("peptide.pdb").getPath(), "-o",
				out.getPath() });
		runner.run();
		assertTrue(runner.success());
		assertSameAtoms(atoms(resource("peptide.pdb")), atoms(out), 1);
	}

	/** Runs bin/pepmake as a user does and gives its exit code. */
	private static int launch(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The path is relative to the working directory 002_pepmake/data; all output is sent to
		// /dev/null, so only the exit code is seen.
		command.add(new File("../bin/pepmake").getPath());
		for (String a : args) {
			command.add(a);
		}
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start()
				.waitFor();
	}

	@Test
	public void commandLineErrorsEndTheProgram() throws Exception {
		String pdb = resource("peptide.pdb").getPath();
		// A missing input file must end with 255; -gt without -g or -gid, and -r without -a, must
		// each end with 1.
		assertEquals(255, launch("-pdb", "no-such-file.pdb", "-o", tmp.newFile().getPath()));
		assertEquals(1, launch("-pdb", pdb, "-gt", "0.01", "-o", tmp.newFile().getPath()));
		assertEquals(1, launch("-r", pdb, "-o", tmp.newFile().getPath()));
	}
}
