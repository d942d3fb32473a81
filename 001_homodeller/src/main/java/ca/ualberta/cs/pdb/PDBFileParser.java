package ca.ualberta.cs.pdb;

/**
 * Reads PDB files into BioJava structures: the header's technique, every chain with its hetero
 * groups, and all models.
 */
public class PDBFileParser extends org.biojava.bio.structure.io.PDBFileParser {
}
