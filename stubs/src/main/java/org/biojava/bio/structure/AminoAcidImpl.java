/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * An amino-acid residue.
 */
public class AminoAcidImpl extends HetatomImpl implements AminoAcid {

	private Character aminoType;

	public AminoAcidImpl() {
	}

	public Character getAminoType() {
		return aminoType;
	}

	public void setAminoType(Character type) {
		aminoType = type;
	}

	public String getType() {
		return "amino";
	}

	public String toString() {
		return super.toString() + " type: " + aminoType;
	}
}
