/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * A nucleotide residue.
 */
public class NucleotideImpl extends HetatomImpl {

	public NucleotideImpl() {
	}

	public String getType() {
		return "nucleotide";
	}
}
