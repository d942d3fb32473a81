/*
 * Builds four 37-by-37 tables of N-CA-C angles in degrees from character grids in text files,
 * once, when the class is first loaded, and serves lookups from them.
 * read_N_CA_C1_angle_lookup_file parses a grid into characters and maps each one through
 * convert_char_to_N_CA_C1_angle_deviation to an offset from 110 degrees. Cells without their own
 * value are filled from the grid's margins. lookup_N_CA_C1_angle then turns a psi_bak and omega
 * pair into one table cell. The tables are public static arrays, shared by every caller.
 */
package ca.ualberta.cs.pepmake;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AngleLookup
{
    /**
     * Index 0 on either axis holds the margin values from the file, and indices 1 to 36 hold the
     * grid cells; the static block below fills each table.
     */
    public static double general_N_CA_C1_angle_lookup[][];
    public static double gly_N_CA_C1_angle_lookup[][];
    public static double pro_N_CA_C1_angle_lookup[][];
    public static double xpr_N_CA_C1_angle_lookup[][];

    /**
     * Runs on first use of the class. The paths are relative, so they resolve against the process
     * working directory, and an IOException becomes ExceptionInInitializerError, which leaves the
     * class unusable.
     */
    static
    {
        general_N_CA_C1_angle_lookup = new double[37][37];
        gly_N_CA_C1_angle_lookup = new double[37][37];
        pro_N_CA_C1_angle_lookup = new double[37][37];
        xpr_N_CA_C1_angle_lookup = new double[37][37];
        try
        {
            // Read general_N_CA_C_angle.txt to get N-CA-C angle lookup table
            read_N_CA_C1_angle_lookup_file( "N_CA_C_angle_lookup/general_N_CA_C_angle.txt", general_N_CA_C1_angle_lookup );

            // The glycine table is also filled from general_N_CA_C_angle.txt
            read_N_CA_C1_angle_lookup_file( "N_CA_C_angle_lookup/general_N_CA_C_angle.txt", gly_N_CA_C1_angle_lookup );

            // Read pro_N_CA_C_angle.txt to get N-CA-C angle lookup table
            read_N_CA_C1_angle_lookup_file( "N_CA_C_angle_lookup/pro_N_CA_C_angle.txt", pro_N_CA_C1_angle_lookup );

            // Read xpr_N_CA_C_angle.txt to get N-CA-C angle lookup table
            read_N_CA_C1_angle_lookup_file( "N_CA_C_angle_lookup/xpr_N_CA_C_angle.txt", xpr_N_CA_C1_angle_lookup );
        }
        catch ( IOException e )
        {
            throw new ExceptionInInitializerError( e.getMessage() );
        }
    }

    // Read a file and assign values to the lookup table
    private static void read_N_CA_C1_angle_lookup_file( String file_name, double[][] angle_lookup ) throws IOException
    {
        // Expects two skipped lines, then 37 lines, each at least 38 characters long: 36 grid
        // characters, one unread character at position 36, and a margin character at 37. A shorter
        // file or line makes readLine or charAt fail with a runtime exception.
        char[][] char_struct = new char[37][37];
        BufferedReader input = new BufferedReader( new FileReader( file_name ) );

        // Read the first 3 lines of the file
        input.readLine();
        input.readLine();
        String line_input = input.readLine();
        for ( int i = 0; i < 36; i++ )
        {
            char token = line_input.charAt( i );
            char_struct[i + 1][0] = token;
        }
        // The third line becomes index 0 of the second axis, and its character at 37 becomes the
        // corner value char_struct[0][0], the fallback when both margins are blank.
        char_struct[0][0] = line_input.charAt( 37 );

        // Read in rest of the file
        for ( int j = 36; j > 0; j-- )
        {
            line_input = input.readLine();
            for ( int i = 0; i < 36; i++ )
            {
                char token = line_input.charAt( i );
                char_struct[i + 1][j] = token;
            }
            char_struct[0][j] = line_input.charAt( 37 );
        }
        input.close();

        // compute angle deviation from numbers and letters
        for ( int j = 0; j < 37; j++ )
        {
            for ( int i = 0; i < 37; i++ )
            {
                double angle_deviation = 0.0;
                char ind_char = char_struct[i][j];
                // 'x' and '.' mark cells with no value of their own. Such a cell takes its
                // margin's value if only one margin has a value, the average of both if both do,
                // or the corner value if neither does; margins '3' and 'A' give (-2 + 5) / 2 + 110
                // = 111.5.
                if ( ind_char == 'x' || ind_char == '.' )
                {
                    char left = char_struct[i][0];
                    char bottom = char_struct[0][j];
                    if ( ( left == 'x' || left == '.' ) && ( bottom == 'x' || bottom == '.' ) )
                    {
                        ind_char = char_struct[0][0];
                        angle_deviation = convert_char_to_N_CA_C1_angle_deviation( ind_char ) + 110.0;
                    }
                    else if ( ( left == 'x' || left == '.' ) && ( bottom != 'x' && bottom != '.' ) )
                    {
                        ind_char = bottom;
                        angle_deviation = convert_char_to_N_CA_C1_angle_deviation( ind_char ) + 110.0;
                    }
                    else if ( ( left != 'x' && left != '.' ) && ( bottom == 'x' || bottom == '.' ) )
                    {
                        ind_char = left;
                        angle_deviation = convert_char_to_N_CA_C1_angle_deviation( ind_char ) + 110.0;
                    }
                    else if ( ( left != 'x' && left != '.' ) && ( bottom != 'x' && bottom != '.' ) )
                    {
                        double avg_angle_deviation = convert_char_to_N_CA_C1_angle_deviation( left );
                        avg_angle_deviation += convert_char_to_N_CA_C1_angle_deviation( bottom );
                        avg_angle_deviation /= 2.0;
                        angle_deviation = avg_angle_deviation + 110;
                    }
                }
                else
                {
                    angle_deviation = convert_char_to_N_CA_C1_angle_deviation( char_struct[i][j] ) + 110;
                }

                // Fill in full value into angle_lookup
                angle_lookup[i][j] = angle_deviation;
            }
        }
    }

    /**
     * Maps a grid character to an offset from 110 degrees: '-' is -6, '=' is -5, a digit d is d -
     * 5, and 'A' to 'E' are 5 to 9, so '7' stores 112.0. Any other character makes parseDouble
     * throw NumberFormatException.
     */
    private static double convert_char_to_N_CA_C1_angle_deviation( char inChar )
    {
        double out_value;
        switch ( inChar )
        {
            case '-':
                out_value = -6.0;
                break;
            case '=':
                out_value = -5.0;
                break;
            case 'A':
                out_value = 5.0;
                break;
            case 'B':
                out_value = 6.0;
                break;
            case 'C':
                out_value = 7.0;
                break;
            case 'D':
                out_value = 8.0;
                break;
            case 'E':
                out_value = 9.0;
                break;
            default:
                out_value = Double.parseDouble( inChar + "" ) - 5.0;
        }
        return out_value;
    }

    // Wrap both angles once into the table range and look up their 10-degree bins
    static double lookup_N_CA_C1_angle( double[][] angle_lookup, double psi_bak, double omega )
    {
        // Shifts the angle by 180 and wraps it once into [0, 360), so only a single 360 is ever
        // added or removed. For example, psi -65 becomes 115, and 180 becomes 0.
        psi_bak += 180.0;
        if ( psi_bak < 0.0 )
        {
            psi_bak += 360.0;
        }
        else if ( psi_bak >= 360.0 )
        {
            psi_bak -= 360.0;
        }

        omega += 180.0;
        if ( omega < 0.0 )
        {
            omega += 360.0;
        }
        else if ( omega >= 360.0 )
        {
            omega -= 360.0;
        }

        // Each angle falls into a 10-degree bin from 0 to 35, and the +1 skips the margin at index
        // 0. For example, psi 0 becomes 180, bin 18, cell 19, and omega 175 becomes 355, bin 35,
        // cell 36.
        int ibak = (int) ( psi_bak / 10.0 );
        int iomega = (int) ( omega / 10.0 );
        return angle_lookup[ibak + 1][iomega + 1];
    }
}
