/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * An atom: a name, a serial number and coordinates held in one live array.
 */
public interface Atom {

	double getX();

	double getY();

	double getZ();

	void setX(double x);

	void setY(double y);

	void setZ(double z);

	/**
	 * The array that getX/getY/getZ read; writes into it move the atom.
	 */
	double[] getCoords();

	/**
	 * Copies the three values in.
	 */
	void setCoords(double[] coords);

	/** The trimmed atom name, such as "CA". */
	String getName();

	void setName(String name);

	/** The 4-character name of PDB columns 13-16, such as " CA ". */
	String getFullName();

	int getPDBserial();

	void setPDBserial(int serial);

	double getOccupancy();

	double getTempFactor();

	/** A copy with its own coordinate array. */
	Object clone();
}
