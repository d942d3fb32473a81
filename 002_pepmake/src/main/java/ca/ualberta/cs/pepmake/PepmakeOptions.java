/*
 * Declares the command line of the pepmake wrapper with JSAP and adds cross-option checks that
 * single parameter definitions cannot express. The static block builds the parameter array once.
 * Both parse overloads run the library parse and then postProcess, which records problems as
 * exceptions on the result, so success() turns false instead of anything being thrown.
 * PepmakeRunner reads these IDs back, together with their flags, to rebuild the child's command
 * line.
 */
package ca.ualberta.cs.pepmake;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.stringparsers.FileStringParser;

import java.util.ArrayList;
import java.util.List;

public class PepmakeOptions extends SimpleJSAP
{
    /**
     * Parameter IDs, used as keys into JSAPResult and getByID; they are not the flags typed on the
     * command line, even where they look like file names.
     */
    public static final String PRINT_HN = "PRINT_HN";
    public static final String FIX_BB = "FIX_BB";
    public static final String CCD = "CCD";
    public static final String CLOSE_GAP_BY_INDEX = "res_index";
    public static final String CLOSE_GAP_BY_ID = "res_id";
    public static final String GAP_THRESHOLD = "gap_threshold";
    public static final String H_BONDS_LIST_FILE = "hbonds_list_file";

    public static final String DIHEDRAL_ANGLES_FILE = "dihedral.angles.txt";
    public static final String RESIDUE_COORDINATES_FILE = "residue_coords_file";
    public static final String PDB_FILE = "pdbfile.pdb";
    public static final String OUTPUT_FILE = "output.pdb";

    /**
     * Built once in the static block, in the order the parameters are added to the list.
     */
    private static final Parameter[] parameters;

    static
    {
        List<Parameter> list = new ArrayList<Parameter>();
        // A short flag of '\0' means none, so this switch is given only as --printHN.
        list.add( new Switch( PRINT_HN, '\0', "printHN", "prints HN atoms in the output PDB file" ) );
        list.add( new Switch( FIX_BB, '\0', "fixbb", "Uses single fixed template for all backbone atoms" ) );
        // The CCD switch has only a short flag, -t, which is the form PepmakeRunner passes on.
        list.add( new Switch( CCD, 't', JSAP.NO_LONGFLAG, "Fix problematic torsion angles (phi, psi, omega) using Cyclic Coordinate Descent algorithm." ) );
        StringBuilder help = new StringBuilder();
        help.append( " -g [res_index_N] res_index_C\n" );
        help.append( "Attempt to close a gap in the structure. e.g.\n" );
        help.append( "\n" );
        help.append( "      -----------------------------N--------    C--------------------\n" );
        help.append( "                                   |            |                    \n" );
        help.append( "                                N-anchor     C-anchor                \n" );
        help.append( "\n" );
        help.append( "res_index_C must be the index of the C-anchor, i.e. the residue just " );
        help.append( "after the gap. res_index_N is the index of the N-anchor, which should be " );
        help.append( "several residues to the left; if omitted, the program will try a few " );
        help.append( "different N-anchor values. The \"index\" number is counted from the first " );
        help.append( "residue in the peptide, which is 0. The N-anchor and C-anchor residues will " );
        help.append( "stay in fixed positions, and the residues in between will be adjusted -- " );
        help.append( "except that slight distortion of backbone geometry may occur at the " );
        help.append( "C-anchor, especially if the gap threshold is set high with the -gt option. " );
        help.append( "The gap closure algorithm uses the Cyclic Coordinate Descent algorithm. " );
        help.append( "If gap closure fails, \"Gap closure failed\" will be printed to standard " );
        help.append( "output. " );
        // The option has no default and is not required. With setList, the -g values are collected
        // into an int array, which postProcess limits to one or two entries.
        FlaggedOption option = new FlaggedOption( CLOSE_GAP_BY_INDEX, JSAP.INTEGER_PARSER, JSAP.NO_DEFAULT, false, 'g', JSAP.NO_LONGFLAG, help.toString() );
        option.setList( true );
        list.add( option );
        help = new StringBuilder();
        help.append( "   Attempt to close a gap in the structure, using residue IDs to indicate residues." );
        // Same list behaviour as -g, but reachable only through the long flag --gid.
        option = new FlaggedOption( CLOSE_GAP_BY_ID, JSAP.INTEGER_PARSER, JSAP.NO_DEFAULT, false, '\0', "gid", help.toString() );
        option.setList( true );
        list.add( option );
        help = new StringBuilder();
        help.append( "Allow the sum of squared distances threshold for gap closure to be relaxed " );
        help.append( "up to gap_threshold. gap_threshold must be greater than the default strict " );
        help.append( "threshold." );
        // Parsed as a double and handed on to the child unchanged.
        list.add( new FlaggedOption( GAP_THRESHOLD, JSAP.DOUBLE_PARSER, JSAP.NO_DEFAULT, false, '\0', "gt", help.toString() ) );
        help = new StringBuilder();
        help.append( "Try to form or optimize the backbone hydrogen bonds listed in the given " );
        help.append( "file using Cyclic Coordinate Descent algorithm.\n" );
        help.append( "Format: The first number in each line is the ID number of the acceptor " );
        help.append( "residue, and the second number is the ID number of the donor residue. " );
        help.append( "Anything after a # is ignored. e.g.\n" );
        help.append( "\t7 24 # Residue 7 is the aceptor, residue 24 is the donor.\n" );
        help.append( "\tLEU 9 ARG 34 # Letters ignored, but added for convenience." );
        // Parsed into a File, which PepmakeRunner later passes on as an absolute path.
        list.add( new FlaggedOption( H_BONDS_LIST_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, false, 'h', JSAP.NO_LONGFLAG, help.toString() ) );
        list.add( new FlaggedOption( DIHEDRAL_ANGLES_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, false, 'a', JSAP.NO_LONGFLAG ) );
        list.add( new FlaggedOption( RESIDUE_COORDINATES_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, false, 'r', JSAP.NO_LONGFLAG ) );
        list.add( new FlaggedOption( PDB_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, false, '\0', "pdb" ) );
        // The only required option, so JSAP reports a missing -o as a parse error.
        list.add( new FlaggedOption( OUTPUT_FILE, FileStringParser.getParser(), JSAP.NO_DEFAULT, true, 'o', JSAP.NO_LONGFLAG ) );
        parameters = new Parameter[list.size()];
        list.toArray( parameters );
    }

    public PepmakeOptions() throws JSAPException
    {
        super( "Pepmake", "**** PepMake 2.0, based on BTI PepMake ****", parameters );
    }

    /**
     * Both parse overloads go through postProcess, so the cross-option rules apply whichever form
     * the caller uses.
     */
    @Override
    public JSAPResult parse( String arg )
    {
        JSAPResult result = super.parse( arg );
        result = postProcess(result);
        return result;
    }

    @Override
    public JSAPResult parse( String[] args )
    {
        JSAPResult result = super.parse( args );
        result = postProcess(result);
        return result;
    }

    /**
     * Adds errors to the result instead of throwing, so every problem found is reported together,
     * and returns the same result object.
     */
    private JSAPResult postProcess( JSAPResult result )
    {
        // check if at least one input file is present
        if ( ! result.contains( PDB_FILE ) && ! result.contains( DIHEDRAL_ANGLES_FILE ) )
        {
            result.addException( PDB_FILE, new JSAPException( "At least one input file must be given, either a dihedral angles file or a PDB file, or both. Alternatively, an angles file can be given along with a residue coordinates file. A residues coordinates file should have the same format as the file produced by phipsi when using phipsi's --db option." ) );
        }
        // Cannot have both PDB and residue coordinates files
        else if( result.contains( PDB_FILE ) && result.contains( RESIDUE_COORDINATES_FILE ) )
        {
            result.addException( PDB_FILE, new JSAPException( "PDB file cannot be given along with residue coordinates file." ) );
        }
        // We need the dihedral angles file if we have residue coordinates file.
        else if( result.contains(RESIDUE_COORDINATES_FILE) && ! result.contains( DIHEDRAL_ANGLES_FILE ) )
        {
            result.addException( DIHEDRAL_ANGLES_FILE, new JSAPException( "Angles file must be given if residue coordinates file if given." ) );
        }

        // check if the gap closure anchors are good
        if ( result.contains( CLOSE_GAP_BY_INDEX ) )
        {
            // check that we either have CLOSE_GAP_BY_INDEX or CLOSE_GAP_BY_ID, not both
            if ( result.contains( CLOSE_GAP_BY_ID ) )
            {
                String string = "You cannot use " + getByID( CLOSE_GAP_BY_ID ).getSyntax() + " when you use " + getByID( CLOSE_GAP_BY_INDEX ).getSyntax();
                result.addException( CLOSE_GAP_BY_INDEX, new JSAPException( string ) );
            }
            // With two values, values[0] is the N-anchor and values[1] the C-anchor, as in the
            // help text's -g [res_index_N] res_index_C.
            int[] values = result.getIntArray( CLOSE_GAP_BY_INDEX );
            if ( values.length > 2 )
            {
                String string = "You can have at most 2 arguments for " + getByID( CLOSE_GAP_BY_INDEX ).getSyntax();
                result.addException( CLOSE_GAP_BY_INDEX, new JSAPException( string ) );
            }
            else if ( values.length == 2 && ! ( values[0] + 1 < values[1] ) )
            {
                result.addException( CLOSE_GAP_BY_INDEX, new JSAPException( "Gap closure: Given C-anchor must be closer to the C-terminal end than the N-anchor, and there must be at least 1 residue between the two anchors." ) );
            }
        }

        // check if the gap closure anchors are good
        if ( result.contains( CLOSE_GAP_BY_ID ) )
        {
            // check that we either have CLOSE_GAP_BY_INDEX or CLOSE_GAP_BY_ID, not both
            if ( result.contains( CLOSE_GAP_BY_INDEX ) )
            {
                String string = "You cannot use " + getByID( CLOSE_GAP_BY_INDEX ).getSyntax() + " when you use " + getByID( CLOSE_GAP_BY_ID ).getSyntax();
                result.addException( CLOSE_GAP_BY_ID, new JSAPException( string ) );
            }
            int[] values = result.getIntArray( CLOSE_GAP_BY_ID );
            if ( values.length > 2 )
            {
                String string = "You can have at most 2 arguments for " + getByID( CLOSE_GAP_BY_ID ).getSyntax();
                result.addException( CLOSE_GAP_BY_ID, new JSAPException( string ) );
            }
            else if ( values.length == 2 && ! ( values[0] < values[1] ) )
            {
                result.addException( CLOSE_GAP_BY_ID, new JSAPException( "Gap closure: Given C-anchor must be closer to the C-terminal end than the N-anchor, and there must be at least 1 residue between the two anchors." ) );
            }
        }
        return result;
    }
}
