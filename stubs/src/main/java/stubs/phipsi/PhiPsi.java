/*
 * Stand-in for the outside phipsi program, which can't be had. It computes the backbone and
 * side-chain angles of a PDB file from its coordinates and prints them in the two layouts that
 * ca.ualberta.cs.pepmake.ResData reads.
 */
package stubs.phipsi;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * phipsi [--all_chains] [--db] file.pdb
 * <p>
 * Without --db, one line per residue: {@code id RES phi psi omega chi1 atoms}, where omega is
 * the peptide bond that follows the residue. An angle that is not defined (at a chain end, or
 * chi1 of ALA and GLY) is printed as 180.0.
 * <p>
 * With --db, a residue record per residue: {@code RES chi1 N-CA-C atoms}, then one line per atom,
 * the 4-character PDB name in columns 2-5 and x y z from column 6. The record holds the residue's
 * own atoms (but its amide H) and the next residue's N, CA and H, in the frame of the residue
 * templates: CA at the origin, C on +X, the next N in the XY plane at Y &lt; 0, and the residue's
 * own N turned with its side chain about CA-C to the XY plane at Y &gt; 0 (psi 180).
 * <p>
 * Only the first chain is read, all of them with --all_chains.
 */
public class PhiPsi {

	private static final String[] CHI_ATOMS = { "CG", "OG", "SG", "CG1", "OG1" };
	private static final double UNDEFINED = 180.0;

	public static void main(String[] args) throws IOException, StructureException {
		boolean allChains = false;
		boolean db = false;
		String file = null;
		for (String a : args) {
			if (a.equals("--all_chains")) {
				allChains = true;
			} else if (a.equals("--db")) {
				db = true;
			} else {
				file = a;
			}
		}
		if (file == null) {
			System.err.println("Usage: phipsi [--all_chains] [--db] file.pdb");
			System.exit(1);
		}
		Structure s;
		FileInputStream in = new FileInputStream(file);
		try {
			s = new PDBFileParser().parsePDBFile(in);
		} finally {
			in.close();
		}
		StringBuilder out = new StringBuilder();
		for (int c = 0; c < s.size() && (c == 0 || allChains); c++) {
			List<Group> res = aminoAcids(s.getChain(c));
			for (int i = 0; i < res.size(); i++) {
				Group prev = i > 0 ? res.get(i - 1) : null;
				Group next = i + 1 < res.size() ? res.get(i + 1) : null;
				if (db) {
					record(res.get(i), next, out);
				} else {
					angles(res.get(i), prev, next, out);
				}
			}
		}
		System.out.print(out);
	}

	private static List<Group> aminoAcids(Chain chain) {
		List<Group> list = new ArrayList<Group>();
		for (Group g : chain.getGroups()) {
			if (g instanceof AminoAcid && g.hasAtom("N") && g.hasAtom("CA") && g.hasAtom("C")) {
				list.add(g);
			}
		}
		return list;
	}

	private static void angles(Group g, Group prev, Group next, StringBuilder out) throws StructureException {
		double phi = prev == null ? UNDEFINED
				: Calc.torsionAngle(prev.getAtom("C"), g.getAtom("N"), g.getAtom("CA"), g.getAtom("C"));
		double psi = next == null ? UNDEFINED
				: Calc.torsionAngle(g.getAtom("N"), g.getAtom("CA"), g.getAtom("C"), next.getAtom("N"));
		double omega = next == null ? UNDEFINED
				: Calc.torsionAngle(g.getAtom("CA"), g.getAtom("C"), next.getAtom("N"), next.getAtom("CA"));
		out.append(String.format(Locale.US, "%s %s %.2f %.2f %.2f %.2f %d\n", number(g), g.getPDBName(),
				phi, psi, omega, chi1(g), g.size()));
	}

	private static double chi1(Group g) throws StructureException {
		if (g.hasAtom("CB")) {
			for (String name : CHI_ATOMS) {
				if (g.hasAtom(name)) {
					return Calc.torsionAngle(g.getAtom("N"), g.getAtom("CA"), g.getAtom("CB"), g.getAtom(name));
				}
			}
		}
		return UNDEFINED;
	}

	/** The residue number without its insertion code. */
	private static String number(Group g) {
		return g.getPDBCode().replaceAll("[^0-9-]", "");
	}

	private static void record(Group g, Group next, StringBuilder out) throws StructureException {
		Atom ca = g.getAtom("CA");
		// The atoms that turn with the residue's own N, and those that stay with C.
		List<Atom> nSide = new ArrayList<Atom>();
		List<Atom> cSide = new ArrayList<Atom>();
		List<Atom> all = new ArrayList<Atom>();
		for (Atom a : g.getAtoms()) {
			if (a.getName().equals("H")) {
				continue; // the amide H belongs to the previous residue's record
			}
			boolean cAtom = a.getName().equals("C") || a.getName().equals("O") || a.getName().equals("OXT");
			(cAtom ? cSide : nSide).add(a);
			all.add(a);
		}
		if (next != null) {
			for (String name : new String[] { "N", "CA", "H" }) {
				if (next.hasAtom(name)) {
					cSide.add(next.getAtom(name));
					all.add(next.getAtom(name));
				}
			}
		}
		Atom x = Calc.unitVector(Calc.substract(g.getAtom("C"), ca));
		// Y points away from the next N; at the chain's end away from OXT, or else towards the
		// own N.
		Atom y = next != null ? perpendicular(Calc.substract(ca, next.getAtom("N")), x)
				: g.hasAtom("OXT") ? perpendicular(Calc.substract(ca, g.getAtom("OXT")), x)
				: perpendicular(Calc.substract(g.getAtom("N"), ca), x);
		Atom z = Calc.vectorProduct(x, y);
		// The turn about X that brings the own N to +Y.
		Atom n = frame(Calc.substract(g.getAtom("N"), ca), x, y, z);
		double turn = Math.atan2(n.getZ(), n.getY());

		// At the chain's end the next N and CA take the places an ideal peptide bond gives them.
		String ends = next != null ? "" : String.format(Locale.US, " %-4s%.4f %.4f %.4f\n %-4s%.4f %.4f %.4f\n",
				" N", 2.0669, -1.2059, 0.0, " CA", 3.5188, -1.4359, 0.0);
		out.append(String.format(Locale.US, "%s %.2f %.2f %d\n", g.getPDBName(), chi1(g),
				Calc.angle(Calc.substract(g.getAtom("N"), ca), Calc.substract(g.getAtom("C"), ca)),
				all.size() + (next != null ? 0 : 2)));
		for (Atom a : all) {
			Atom p = frame(Calc.substract(a, ca), x, y, z);
			if (nSide.contains(a)) {
				double py = p.getY(), pz = p.getZ();
				p.setY(Math.cos(turn) * py + Math.sin(turn) * pz);
				p.setZ(-Math.sin(turn) * py + Math.cos(turn) * pz);
			}
			String name = a.getFullName() == null ? String.format(" %-3s", a.getName()) : a.getFullName();
			out.append(String.format(Locale.US, " %-4.4s%.4f %.4f %.4f\n", name, p.getX(), p.getY(), p.getZ()));
		}
		out.append(ends);
	}

	/** The unit vector of v's part at right angles to the unit vector x. */
	private static Atom perpendicular(Atom v, Atom x) {
		double d = Calc.skalarProduct(v, x);
		Atom p = new AtomImpl();
		p.setX(v.getX() - d * x.getX());
		p.setY(v.getY() - d * x.getY());
		p.setZ(v.getZ() - d * x.getZ());
		return Calc.unitVector(p);
	}

	private static Atom frame(Atom v, Atom x, Atom y, Atom z) {
		Atom p = new AtomImpl();
		p.setX(Calc.skalarProduct(v, x));
		p.setY(Calc.skalarProduct(v, y));
		p.setZ(Calc.skalarProduct(v, z));
		return p;
	}
}
