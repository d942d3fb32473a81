package ca.ualberta.cs.homodeller;

import java.util.List;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.io.PDBParseException;

public class SideChain extends AminoAcidImpl {

	/**
	 * Set by SideDBReader from the number that follows the residue name in each database record.
	 */
	private double angle;

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}
	
	public String toString() {
		String super_str = super.toString();
		
		return super_str + ", angle: " + this.getAngle();
	}
	
	/**
	 * Extracts the 3D coordinates of the 3 reference atoms N, CA, C from a group
	 * 
	 * @param group
	 * @return the coordinates of N, CA and C, one row per atom
	 * @throws StructureException 
	 */
	public static double[][] getReferenceCoordinates(Group group) throws StructureException {
		Atom nAtom = group.getAtom("N");
		Atom CaAtom = group.getAtom("CA");
		Atom cAtom = group.getAtom("C");
		
		// The rows are always in the order N, CA, C. Superpose pairs them row by row with another
		// group's rows.
		double[][] refCoords = {{nAtom.getX(),nAtom.getY(), nAtom.getZ()},
								{CaAtom.getX(), CaAtom.getY(), CaAtom.getZ()},
								{cAtom.getX(), cAtom.getY(), cAtom.getZ()}};
		return refCoords;
	}
	
	/**
	 * This method makes a deep copy of this instance
	 */
	@Override
	public Object clone() {
		SideChain newSC = new SideChain();
		newSC.setPDBFlag(this.has3D());
		newSC.setPDBCode(this.getPDBCode());
		try {
			newSC.setPDBName(this.getPDBName());
		} catch (PDBParseException e) {
			// A name that fails to parse is printed, and the clone continues without it.
			e.printStackTrace();
		}
		newSC.setAminoType(this.getAminoType());
		newSC.setAngle(this.getAngle());
		for (Atom a : (List<Atom>) (List) this.getAtoms()) {
			Atom newA = (Atom)a.clone();
			double[] newCoords = new double[3];
			double[] oldCoords = a.getCoords();
			// Coordinates go into a fresh array, so moving the clone's atoms leaves this side
			// chain's atoms in place.
			System.arraycopy(oldCoords, 0, newCoords, 0, oldCoords.length);
			newA.setCoords(newCoords);
			newSC.addAtom(newA);
		}
		return newSC;
	}
	
}
