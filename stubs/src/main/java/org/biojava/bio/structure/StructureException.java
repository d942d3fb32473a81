/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

/**
 * Checked exception of the structure classes: an absent atom, a failed vector operation.
 */
public class StructureException extends Exception {

	private static final long serialVersionUID = 1L;

	public StructureException(String message) {
		super(message);
	}
}
