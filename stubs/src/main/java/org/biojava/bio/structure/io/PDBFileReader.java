/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure.io), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.biojava.bio.structure.Structure;

/**
 * Reads a PDB file by its path.
 */
public class PDBFileReader {

	public PDBFileReader() {
	}

	public Structure getStructure(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return new PDBFileParser().parsePDBFile(in);
		} finally {
			in.close();
		}
	}
}
