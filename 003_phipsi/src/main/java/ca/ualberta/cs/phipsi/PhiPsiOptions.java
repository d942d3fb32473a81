/*
 * Declares the command-line grammar for a phipsi run. A static block builds two switches and two
 * file options once, and every PhiPsiOptions instance hands that same array to the JSAP parser.
 */
package ca.ualberta.cs.phipsi;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.stringparsers.FileStringParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Argument options for running PhiPsi via the command line.
 */

public class PhiPsiOptions extends SimpleJSAP
{

    public static final String ALL_CHAINS = "all_chains";
    public static final String DB = "db";
    public static final String PDB_FILE = "file.pdb";
    public static final String OUTPUT_FILE = "output.rescoords";

    private static final Parameter[] parameters;
    static {
        List<Parameter> list = new ArrayList<Parameter>();
        // Neither switch has a short flag, and each long flag equals its ID, so the runner can
        // forward them to the external program as --all_chains and --db.
        list.add(new Switch(ALL_CHAINS, '\0', ALL_CHAINS, "Process all chains in the pdb file"));
        list.add(new Switch(DB, '\0', DB, "Print out residue template for the database"));
        // -i is required, so parsing fails without it; -o is optional, and neither option has a
        // long form.
        list.add(new FlaggedOption(PDB_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, true,
            'i', JSAP.NO_LONGFLAG));
        list.add(new FlaggedOption(OUTPUT_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, false,
            'o', JSAP.NO_LONGFLAG));

        // SimpleJSAP takes an array, so the list is copied into one of exactly its size.
        parameters = new Parameter[list.size()];
        list.toArray(parameters);
    }

    public PhiPsiOptions() throws JSAPException
    {
        super("PhiPsi", "**** PhiPsi ****", parameters);
    }
}
