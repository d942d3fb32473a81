/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * An amino-acid residue, with its 1-letter type.
 */
public interface AminoAcid extends Group {

	Character getAminoType();

	void setAminoType(Character type);
}
