package ca.ualberta.proteus.biojava;

/**
 * Reads PDB files into BioJava structures.
 */
public class PDBFileParser extends org.biojava.bio.structure.io.PDBFileParser {
}
