/*
 * An amino-acid group that also stores a residue type string, which toString labels as secondary
 * structure.
 */
package ca.ualberta.cs.homodeller;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.io.PDBParseException;

public class LoopResidueGroup extends AminoAcidImpl  {

	protected String residueType;

	public String getResidueType() {
		return residueType;
	}

	public void setResidueType(String residueType) {
		this.residueType = residueType;
	}
	
	public String toString(){
		return super.toString()+"sec str: " + residueType;
	}

	
	/** {@inheritDoc}
	 */
	
	public Object clone() {
		// The copy is built field by field, with each atom cloned and added, so later atom edits
		// on the copy go through its own atom objects.
		LoopResidueGroup clone = new LoopResidueGroup();
		clone.setPDBFlag(has3D());
		clone.setPDBCode(getPDBCode());
		clone.setResidueType(getResidueType());
		try {
			clone.setPDBName(getPDBName());
		} catch (PDBParseException e) {
			e.printStackTrace();
		}
		clone.setAminoType(getAminoType());
		for (int i=0;i<getAtoms().size();i++) {
			Atom a = (Atom) getAtoms().get(i);			
			Atom b = (Atom) a.clone();
			clone.addAtom(b);
		}
		return clone;
	}
	
	
}
