/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure.io), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure.io;

import org.biojava.bio.structure.StructureException;

/**
 * Checked exception for a PDB field that cannot be taken, such as a residue name.
 */
public class PDBParseException extends StructureException {

	private static final long serialVersionUID = 1L;

	public PDBParseException(String message) {
		super(message);
	}
}
