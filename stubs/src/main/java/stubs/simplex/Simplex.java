/*
 * Stand-in for the outside simplex loop-fitting program, which can't be had. It fits a loop
 * between two anchor residues from their coordinates and writes simplex_output, which
 * ca.ualberta.cs.simplex.SimplexRunner.getLoop() reads.
 */
package stubs.simplex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * simplex boundary.pdb loop.pdb
 * <p>
 * boundary.pdb holds the residues before and after the loop; the loop's first and last residues
 * stand for them. The loop is laid with its first residue on the residue before; then its phi
 * and psi bonds are turned, one at a time and round after round (cyclic coordinate descent),
 * each by the angle that brings the N, CA and C of its last residue closest to those of the
 * residue after. The result goes to simplex_output in the working directory.
 */
public class Simplex {

	private static final int ROUNDS = 500;
	private static final double DONE = 0.01; // sum of squared distances, A^2

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: simplex boundary.pdb loop.pdb");
			System.exit(2);
		}
		Chain anchors = read(args[0]).getChain(0);
		Chain loop = read(args[1]).getChain(0);
		List<Group> groups = loop.getGroups();
		Group pre = anchors.getGroup(0);
		Group post = anchors.getGroup(anchors.getLength() - 1);
		Group last = groups.get(groups.size() - 1);

		layOn(groups, groups.get(0), pre);
		Atom[] moving = { last.getAtom("N"), last.getAtom("CA"), last.getAtom("C") };
		Atom[] target = { post.getAtom("N"), post.getAtom("CA"), post.getAtom("C") };
		for (int round = 0; round < ROUNDS && deviation(moving, target) > DONE; round++) {
			for (int i = 1; i < groups.size() - 1; i++) {
				Group g = groups.get(i);
				// phi turns everything after N-CA, psi everything after CA-C
				turn(g.getAtom("N"), g.getAtom("CA"), after(groups, i, true), moving, target);
				turn(g.getAtom("CA"), g.getAtom("C"), after(groups, i, false), moving, target);
			}
		}

		StructureImpl out = new StructureImpl();
		out.addChain(loop);
		PrintWriter w = new PrintWriter("simplex_output");
		w.print(out.toPDB());
		w.close();
	}

	private static Structure read(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return new PDBFileParser().parsePDBFile(in);
		} finally {
			in.close();
		}
	}

	/** The atoms a turn about residue i's phi (or psi) bond moves. */
	private static List<Atom> after(List<Group> groups, int i, boolean phi) {
		List<Atom> atoms = new ArrayList<Atom>();
		for (Atom a : groups.get(i).getAtoms()) {
			String n = a.getName();
			if (phi ? !(n.equals("N") || n.equals("CA") || n.equals("H")) : (n.equals("O") || n.equals("OXT"))) {
				atoms.add(a);
			}
		}
		for (int k = i + 1; k < groups.size(); k++) {
			atoms.addAll(groups.get(k).getAtoms());
		}
		return atoms;
	}

	private static double deviation(Atom[] moving, Atom[] target) throws StructureException {
		double d = 0;
		for (int k = 0; k < moving.length; k++) {
			d += Math.pow(Calc.getDistance(moving[k], target[k]), 2);
		}
		return d;
	}

	/**
	 * Turns the atoms about the bond a-b by the angle that best brings moving onto target.
	 */
	private static void turn(Atom a, Atom b, List<Atom> atoms, Atom[] moving, Atom[] target)
			throws StructureException {
		double[] o = b.getCoords().clone();
		double[] u = unit(minus(b.getCoords(), a.getCoords()));
		double num = 0, den = 0;
		for (int k = 0; k < moving.length; k++) {
			double[] r = minus(moving[k].getCoords(), o);
			double[] f = minus(target[k].getCoords(), o);
			double[] rPerp = minus(r, scale(u, dot(r, u)));
			double[] fPerp = minus(f, scale(u, dot(f, u)));
			den += dot(rPerp, fPerp);
			num += dot(cross(u, rPerp), fPerp);
		}
		double theta = Math.atan2(num, den);
		double c = Math.cos(theta), s = Math.sin(theta);
		for (Atom at : atoms) {
			double[] r = minus(at.getCoords(), o);
			double[] k = cross(u, r);
			double d = dot(u, r) * (1 - c);
			for (int j = 0; j < 3; j++) {
				at.getCoords()[j] = o[j] + r[j] * c + k[j] * s + u[j] * d;
			}
		}
	}

	/** Moves all groups rigidly so that from's N, CA and C lie on to's. */
	private static void layOn(List<Group> groups, Group from, Group to) throws StructureException {
		double[][] a = frame(from);
		double[][] b = frame(to);
		for (Group g : groups) {
			for (Atom at : g.getAtoms()) {
				double[] v = minus(at.getCoords(), a[3]);
				double[] p = b[3].clone();
				for (int k = 0; k < 3; k++) {
					double local = dot(v, a[k]);
					for (int j = 0; j < 3; j++) {
						p[j] += local * b[k][j];
					}
				}
				at.setCoords(p);
			}
		}
	}

	/** Rows 0-2: axes of a residue's frame (X to C, N in the XY plane); row 3: CA. */
	private static double[][] frame(Group g) throws StructureException {
		double[] ca = g.getAtom("CA").getCoords();
		double[] x = unit(minus(g.getAtom("C").getCoords(), ca));
		double[] n = minus(g.getAtom("N").getCoords(), ca);
		double[] y = unit(minus(n, scale(x, dot(n, x))));
		return new double[][] { x, y, cross(x, y), ca.clone() };
	}

	private static double[] minus(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double[] scale(double[] a, double s) {
		return new double[] { a[0] * s, a[1] * s, a[2] * s };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double[] unit(double[] a) {
		return scale(a, 1 / Math.sqrt(dot(a, a)));
	}
}
