/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.List;
import java.util.Map;

import org.biojava.bio.structure.io.PDBParseException;

/**
 * A residue or hetero group: its atoms, its residue number ("PDB code") and 3-letter name.
 */
public interface Group {

	/**
	 * @throws StructureException when the group has no atom of that name
	 */
	Atom getAtom(String name) throws StructureException;

	Atom getAtom(int position) throws StructureException;

	/** The live list of atoms. */
	List<Atom> getAtoms();

	boolean hasAtom(String name);

	/** Number of atoms. */
	int size();

	/** Adds the atom itself, not a copy. */
	void addAtom(Atom atom);

	/** The residue number with its insertion code, such as "12" or "12A". */
	String getPDBCode();

	void setPDBCode(String code);

	/** The 3-letter residue name. */
	String getPDBName();

	void setPDBName(String name) throws PDBParseException;

	/** Null for an absent key. */
	Object getProperty(String key);

	void setProperty(String key, Object value);

	Map<String, Object> getProperties();

	void setProperties(Map<String, Object> properties);

	/** "amino", "hetatm" or "nucleotide". */
	String getType();

	/** A copy with copied atoms. */
	Object clone();
}
