/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.Iterator;

/**
 * The atoms of one group.
 */
public class AtomIterator implements Iterator<Atom> {

	private final Iterator<Atom> atoms;

	public AtomIterator(Group group) {
		atoms = group.getAtoms().iterator();
	}

	public boolean hasNext() {
		return atoms.hasNext();
	}

	public Atom next() {
		return atoms.next();
	}
}
