/*
 * Manual end-to-end check that loads the PDB entry "1C0VA" from the configured pdb_dir and prints
 * GAFolder's minimized structure. It needs a real GAFolder install and PDB directory. It asserts
 * nothing: a run passes unless an exception is thrown, for example when a null result is printed.
 */
package ca.ualberta.proteus.program.minimization.test;

import ca.ualberta.proteus.biojava.PDBFileParser;
import ca.ualberta.proteus.program.minimization.GAFolderRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.cs.pdb.PDBFileLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Structure;

public class TestGARunner extends TestCase {
	public void testGARunner() throws IOException {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String pathname = config.getStringValue("pdb_dir");
		InputStream stream = PDBFileLoader.getPDBFile("1C0VA", new File[] { new File(pathname) });
		PDBFileParser parser = new PDBFileParser();
		Structure structure = parser.parsePDBFile(stream);
		GAFolderRunner runner = new GAFolderRunner(structure);
		Structure minimized = runner.runGAFolder();
		System.out.println(minimized.toPDB());
	}

}
