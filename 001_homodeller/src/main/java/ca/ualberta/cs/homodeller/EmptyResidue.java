/*
 * Amino acid group whose amino type is set to '-' on construction.
 */
package ca.ualberta.cs.homodeller;

import org.biojava.bio.structure.AminoAcidImpl;

public class EmptyResidue extends AminoAcidImpl {
	public EmptyResidue() {
		super();
		setAminoType('-');
	}
}
