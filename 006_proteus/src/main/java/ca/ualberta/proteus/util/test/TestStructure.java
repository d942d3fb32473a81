/*
 * Loads the PDB entry 1C0VA from the pdb_dir directory named in the homodeller config and parses
 * it with BioJava's PDBFileParser. It prints the parsed structure, then wraps it in a
 * ProteusStructureImpl and prints that copy for comparison.
 */
package ca.ualberta.proteus.util.test;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.cs.pdb.PDBFileLoader;
import ca.ualberta.cs.homodeller.ProteusStructureImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import junit.framework.TestCase;

import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;

public class TestStructure extends TestCase {
    
    public void test1() throws IOException {
        Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
        String pathname = config.getStringValue("pdb_dir");
        // The single directory from the config is the only place searched for the entry.
        InputStream stream = PDBFileLoader.getPDBFile("1C0VA",new File[] {new File(pathname)});
        PDBFileParser parser = new PDBFileParser();
        
        Structure structure1;
        try {
            structure1 = parser.parsePDBFile(stream);
        } finally {
            // The stream is closed even when parsing throws, and structure1 is used only after a
            // successful parse.
            stream.close();
        }
        System.out.println(structure1);
        
        System.out.println("*********   Copy: **********");
        
        ProteusStructureImpl structure = new ProteusStructureImpl(structure1);
        
        System.out.println(structure);
    }
    
}
