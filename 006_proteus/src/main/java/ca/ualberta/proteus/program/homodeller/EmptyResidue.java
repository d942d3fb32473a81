/*
 * Amino acid residue whose amino type is set to '-' when it is built.
 */
package ca.ualberta.proteus.program.homodeller;

import org.biojava.bio.structure.AminoAcidImpl;

public class EmptyResidue extends AminoAcidImpl {
  public EmptyResidue() {
    this.setAminoType('-');
  }
}
