/*
 * Gets a secondary-structure sequence for a protein structure by calling an external program. The
 * structure is written as PDB text into the pdb_dir named in the HOMODELLER config, the configured
 * run_vadar command runs on that file, and the first entry of the resulting ".main" file is read
 * through StructureDB. Failures are printed, and null is returned.
 */
package ca.ualberta.proteus.program;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.StreamHandler;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Structure;

public class VadarRunner {
    public static Sequence getSecondaryStructure(Structure pdb) {
        Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");

        String pathname = config.getStringValue("pdb_dir");
        String vadar = config.getStringValue("run_vadar");
        String name = pdb.getName();

        String s = pdb.toPDB();

        // The file is named after the structure, so a later structure with the same name
        // overwrites it.
        File f = new File(pathname, name);
        try {
            PrintWriter out = new PrintWriter(f);

            out.print(s);

            out.close();

            // The same path is passed as input and output; the result is read from that path plus
            // ".main". Example: pdb_dir "/d" and name "1abc" are read back from "/d/1abc.main".
            String cmd = String.format("%s -f %s -o %s", vadar, f, f);

            Process xalignProc = Runtime.getRuntime().exec(cmd);

            StreamHandler errorReader = new StreamHandler(
                    xalignProc.getErrorStream(), "ERROR");
            StreamHandler outputReader = new StreamHandler(
                    xalignProc.getInputStream(), "OUTPUT");

            errorReader.start();
            outputReader.start();

            // Both process streams are drained on their own threads so the child does not stall on
            // full pipes; a nonzero exit is only reported, and reading still goes ahead.
            int exitVal = xalignProc.waitFor();
            if (exitVal != 0) {
                System.out.println("XAlign ExitValue: " + exitVal);
                System.out.println("XAlign failed");
                System.out.println("Cmd: " + cmd);
                System.out.println(errorReader.getInputString());
                System.out.println(outputReader.getInputString());
            }

            StructureDB db = new StructureDB(f + ".main", StructureDB.MODE.READ);

            // An empty result file falls through to the null return.
            if (db.size() > 0) {

                return db.getSequence(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (BioException e) {
            e.printStackTrace();
        }

        return null;
    }
}
