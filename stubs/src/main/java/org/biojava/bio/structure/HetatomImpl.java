/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.structure.io.PDBParseException;

/**
 * A group that is neither amino acid nor nucleotide (ligands, waters); the base of both.
 */
public class HetatomImpl implements Group, Cloneable {

	private ArrayList<Atom> atoms = new ArrayList<Atom>();
	private Map<String, Object> properties = new HashMap<String, Object>();
	private String pdbCode;
	private String pdbName;
	private boolean pdbFlag;

	public HetatomImpl() {
	}

	public Atom getAtom(String name) throws StructureException {
		for (Atom a : atoms) {
			if (a.getName() != null && a.getName().equals(name)) {
				return a;
			}
		}
		throw new StructureException("No atom " + name + " in " + pdbName + " " + pdbCode);
	}

	public Atom getAtom(int position) throws StructureException {
		if (position < 0 || position >= atoms.size()) {
			throw new StructureException("No atom at " + position + " in " + pdbName + " " + pdbCode);
		}
		return atoms.get(position);
	}

	public List<Atom> getAtoms() {
		return atoms;
	}

	public boolean hasAtom(String name) {
		for (Atom a : atoms) {
			if (a.getName() != null && a.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return atoms.size();
	}

	public void addAtom(Atom atom) {
		atoms.add(atom);
		pdbFlag = true;
	}

	public String getPDBCode() {
		return pdbCode;
	}

	public void setPDBCode(String code) {
		pdbCode = code;
	}

	public String getPDBName() {
		return pdbName;
	}

	public void setPDBName(String name) throws PDBParseException {
		pdbName = name;
	}

	/** True once the group holds atoms, or as set. */
	public boolean has3D() {
		return pdbFlag;
	}

	public void setPDBFlag(boolean flag) {
		pdbFlag = flag;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getType() {
		return "hetatm";
	}

	/**
	 * Same class and fields, with copied atoms and its own property map.
	 */
	public Object clone() {
		HetatomImpl g;
		try {
			g = (HetatomImpl) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		g.atoms = new ArrayList<Atom>();
		for (Atom a : atoms) {
			g.atoms.add((Atom) a.clone());
		}
		g.properties = new HashMap<String, Object>(properties);
		return g;
	}

	public String toString() {
		return getType() + " " + pdbName + " " + pdbCode + " atoms: " + atoms.size();
	}
}
