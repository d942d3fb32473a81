package ca.ualberta.cs.pepmake;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;

/**
 * These functions, mostly related to geometric rotations, are
 * generally useful, but nothing specific to pepmake
 */
public class PepmakeUtil {

	/**
	 * private to prevent instantiation and subclassing
	 */
	private PepmakeUtil() {}

	/**
	 * @return a new atom object create at specified position
	 */
	@SuppressWarnings("deprecation")
	public static Atom createAtom(double x, double y, double z) {
		// Only the coordinates are set; every other field keeps whatever default AtomImpl gives
		// it.
		Atom theAtom = new AtomImpl();
		theAtom.setX(x);
		theAtom.setY(y);
		theAtom.setZ(z);
		return theAtom;
	}

	
	/**
	 * @return a new atom object with the same location as the specified atom
	 */
	@SuppressWarnings("deprecation")
	public static Atom createAtom(Atom orig) {
		// Copies position only, so later moves of the copy leave orig untouched.
		Atom theAtom = new AtomImpl();
		theAtom.setX(orig.getX());
		theAtom.setY(orig.getY());
		theAtom.setZ(orig.getZ());
		return theAtom;
	}
	
	
	
	/**
	 * multiply the coordinates by arbitrary amount
	 * (mathematical transformation, non-geometric)
	 */
	@SuppressWarnings("deprecation")
	public static void scale(Atom p1, double fac) {
		p1.setX(p1.getX() * fac);
		p1.setY(p1.getY() * fac);
		p1.setZ(p1.getZ() * fac);
	}


	/**
	 * Rotate a point around an axis, specified by an atom and
	 * (implicitly) the origin
	 */
	@SuppressWarnings("deprecation")
	public static void rotateCC(Atom p1, Atom p2, double angleDegrees) {

		// The axis goes through the origin along p2, and the result is a true rotation only if p2
		// has unit length; nothing here normalises it.
		double ax = p2.getX();
		double ay = p2.getY();
		double az = p2.getZ();

		double x = p1.getX();
		double y = p1.getY();
		double z = p1.getZ();

		double cosTheta;
		double sinTheta;

		// An exact half turn is worked out without sin/cos, so no small sin(pi) residue is left in
		// the coordinates.
		if (angleDegrees == 180.0 || angleDegrees == -180.0) {
			// half turn: reflect the point through the axis
			double res = 2.0 * (ax * x + ay * y + az * z);
			p1.setX(-x + res * ax);
			p1.setY(-y + res * ay);
			p1.setZ(-z + res * az);
		} else {
			
			double theta = angleDegrees * (Math.PI / 180.0);
			
			cosTheta = Math.cos(theta);
			sinTheta = Math.sin(theta);

			double res = (ax * x + ay * y + az * z) * (1 - cosTheta);

			// Rodrigues' formula: the turn follows the right-hand rule about p2.
			p1.setX(cosTheta * x + res * ax + sinTheta * (ay * z - az * y));
			p1.setY(cosTheta * y + res * ay + sinTheta * (az * x - ax * z));
			p1.setZ(cosTheta * z + res * az + sinTheta * (ax * y - ay * x));
		}

	}
	
	/**
	 * Note: BioJava's rotation works on a Structure, so the atom is
	 * wrapped in a throwaway structure before rotating.  Callers
	 * must handle StructureException.
	 */
	
	@SuppressWarnings("deprecation")
	public static void rotateX(Atom point, double angleDegrees) throws StructureException {

		double[][] transform = {{1, 0, 0}, 
				 {0, Math.cos(Math.toRadians(angleDegrees)), -Math.sin(Math.toRadians(angleDegrees))}, 
				 {0, Math.sin(Math.toRadians(angleDegrees)), Math.cos(Math.toRadians(angleDegrees))}};

		// point is the atom placed in this structure, so Calc.rotate moves the caller's atom
		// itself.
		Structure s = new StructureImpl();
		Chain c = new ChainImpl();
		Group aa = new AminoAcidImpl();
		aa.addAtom(point);
		c.addGroup(aa);
		s.addChain(c);
		
		Calc.rotate(s, transform);
		}

	@SuppressWarnings("deprecation")
	public static void rotateY(Atom point, double angleDegrees) throws StructureException {

		double[][] transform = {{Math.cos(Math.toRadians(angleDegrees)), 0, Math.sin(Math.toRadians(angleDegrees))}, 
				 				{0, 1, 0}, 
				 				{-Math.sin(Math.toRadians(angleDegrees)), 0, Math.cos(Math.toRadians(angleDegrees))}};
		
		Structure s = new StructureImpl();
		Chain c = new ChainImpl();
		Group aa = new AminoAcidImpl();
		aa.addAtom(point);
		c.addGroup(aa);
		s.addChain(c);
		
		Calc.rotate(s, transform);
	}

	@SuppressWarnings("deprecation")
	public static void rotateZ(Atom point, double angleDegrees) throws StructureException {

		double[][] transform = {{Math.cos(Math.toRadians(angleDegrees)), -Math.sin(Math.toRadians(angleDegrees)), 0}, 
				 {Math.sin(Math.toRadians(angleDegrees)), Math.cos(Math.toRadians(angleDegrees)), 0}, 
				 {0, 0, 1}};
		
		Structure s = new StructureImpl();
		Chain c = new ChainImpl();
		Group aa = new AminoAcidImpl();
		aa.addAtom(point);
		c.addGroup(aa);
		s.addChain(c);

		Calc.rotate(s, transform);
	}
}
