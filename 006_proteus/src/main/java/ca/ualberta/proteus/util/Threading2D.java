package ca.ualberta.proteus.util;

import ca.ualberta.cs.pdb.PDBFileLoader;
import ca.ualberta.cs.pdb.PDBFileParser;
import ca.ualberta.cs.unsorted.ChainTools;
import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;

/**
 * The structure of a homolog over the part of it that a query is threaded on: its PDB entry from
 * pdb_dir of config/homodeller.xml, its first chain cut to the residues given.
 */
public class Threading2D {
	private Structure result;

	/**
	 * @param pdbId PDB code and chain, as the structure databases name their entries (9TPLA)
	 * @param from first residue, from 1
	 * @param to last residue; the chain's end when it is shorter
	 * @throws FileNotFoundException when the entry cannot be had
	 */
	public Structure getResult(String pdbId, int from, int to) throws FileNotFoundException {
		File pdbDir = new File(Config.getConfig("HOMODELLER", "config/homodeller.xml").getStringValue("pdb_dir"));
		try {
			InputStream in = PDBFileLoader.getPDBFile(pdbId, new File[] { pdbDir });
			try {
				Chain chain = new PDBFileParser().parsePDBFile(in).getChain(0);
				int start = Math.max(0, from - 1);
				int end = Math.min(chain.getLength(), to);
				Structure threaded = new StructureImpl();
				threaded.setPDBCode(pdbId);
				threaded.addChain(ChainTools.subchain(chain, start, end));
				result = threaded;
				return result;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new FileNotFoundException("No structure for " + pdbId + ": " + e.getMessage());
		}
	}

	/** The structure threaded last. */
	public Structure getResult() throws FileNotFoundException {
		if (result == null)
			throw new FileNotFoundException("No structure threaded yet");
		return result;
	}
}
