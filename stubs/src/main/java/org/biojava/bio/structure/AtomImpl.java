/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * Plain atom; a new one sits at the origin with no name.
 */
public class AtomImpl implements Atom {

	private String name;
	private String fullName;
	private int serial;
	private double occupancy;
	private double tempFactor;
	private double[] coords = new double[3];

	public AtomImpl() {
	}

	public double getX() { return coords[0]; }

	public double getY() { return coords[1]; }

	public double getZ() { return coords[2]; }

	public void setX(double x) { coords[0] = x; }

	public void setY(double y) { coords[1] = y; }

	public void setZ(double z) { coords[2] = z; }

	public double[] getCoords() {
		return coords;
	}

	public void setCoords(double[] c) {
		coords[0] = c[0];
		coords[1] = c[1];
		coords[2] = c[2];
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name as read from columns 13-16; for an atom named in code, its name padded the PDB way
	 * (a name shorter than four characters starts in the second column).
	 */
	public String getFullName() {
		if (fullName != null || name == null) {
			return fullName;
		}
		return name.length() >= 4 ? name : String.format(" %-3s", name);
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getPDBserial() {
		return serial;
	}

	public void setPDBserial(int serial) {
		this.serial = serial;
	}

	public double getOccupancy() {
		return occupancy;
	}

	public void setOccupancy(double occupancy) {
		this.occupancy = occupancy;
	}

	public double getTempFactor() {
		return tempFactor;
	}

	public void setTempFactor(double tempFactor) {
		this.tempFactor = tempFactor;
	}

	public Object clone() {
		AtomImpl a = new AtomImpl();
		a.name = name;
		a.fullName = fullName;
		a.serial = serial;
		a.occupancy = occupancy;
		a.tempFactor = tempFactor;
		a.coords = coords.clone();
		return a;
	}

	public String toString() {
		return name + " " + coords[0] + " " + coords[1] + " " + coords[2];
	}
}
