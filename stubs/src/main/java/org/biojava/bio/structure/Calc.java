/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * Vector geometry on atoms taken as points or vectors. Results are new atoms; angles are in
 * degrees.
 */
public class Calc {

	private static Atom atom(double x, double y, double z) {
		Atom a = new AtomImpl();
		a.setX(x);
		a.setY(y);
		a.setZ(z);
		return a;
	}

	public static Atom add(Atom a, Atom b) {
		return atom(a.getX() + b.getX(), a.getY() + b.getY(), a.getZ() + b.getZ());
	}

	/** a - b */
	public static Atom substract(Atom a, Atom b) throws StructureException {
		return atom(a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ());
	}

	public static double skalarProduct(Atom a, Atom b) {
		return a.getX() * b.getX() + a.getY() * b.getY() + a.getZ() * b.getZ();
	}

	public static Atom vectorProduct(Atom a, Atom b) {
		return atom(a.getY() * b.getZ() - a.getZ() * b.getY(),
				a.getZ() * b.getX() - a.getX() * b.getZ(),
				a.getX() * b.getY() - a.getY() * b.getX());
	}

	private static double length(Atom a) {
		return Math.sqrt(skalarProduct(a, a));
	}

	/** a divided by its length. */
	public static Atom unitVector(Atom a) {
		double l = length(a);
		return atom(a.getX() / l, a.getY() / l, a.getZ() / l);
	}

	/** The unsigned angle between two vectors, 0 to 180. */
	public static double angle(Atom a, Atom b) {
		double cos = skalarProduct(a, b) / (length(a) * length(b));
		return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
	}

	public static double getDistance(Atom a, Atom b) throws StructureException {
		return length(substract(a, b));
	}

	/**
	 * The dihedral angle a-b-c-d, -180 to 180, positive when, looking from b to c, a turns
	 * clockwise onto d.
	 */
	public static double torsionAngle(Atom a, Atom b, Atom c, Atom d) {
		try {
			Atom b1 = substract(b, a);
			Atom b2 = substract(c, b);
			Atom b3 = substract(d, c);
			Atom n1 = vectorProduct(b1, b2);
			Atom n2 = vectorProduct(b2, b3);
			double y = length(b2) * skalarProduct(b1, n2);
			double x = skalarProduct(n1, n2);
			return Math.toDegrees(Math.atan2(y, x));
		} catch (StructureException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Moves every atom of the structure in place to m times its position.
	 */
	public static void rotate(Structure structure, double[][] m) {
		for (int i = 0; i < structure.nrModels(); i++) {
			for (Chain c : structure.getChains(i)) {
				for (Group g : c.getGroups()) {
					for (Atom a : g.getAtoms()) {
						double x = a.getX(), y = a.getY(), z = a.getZ();
						a.setX(m[0][0] * x + m[0][1] * y + m[0][2] * z);
						a.setY(m[1][0] * x + m[1][1] * y + m[1][2] * z);
						a.setZ(m[2][0] * x + m[2][1] * y + m[2][2] * z);
					}
				}
			}
		}
	}
}
