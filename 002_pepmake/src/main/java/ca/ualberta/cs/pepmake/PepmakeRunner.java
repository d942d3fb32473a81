/*
 * Wraps an external pepmake executable. The constructor parses and validates the arguments with
 * PepmakeOptions; run() then rebuilds a command line from them, starts the child process, collects
 * its output and records its exit code. getArguments maps each parsed option back to the child's
 * flag, looking up flag names in the shared static parser. run() relies on the arguments stored by
 * a successful construction, and failures of the wrapper itself are recorded as exit value 777.
 */
package ca.ualberta.cs.pepmake;

import static ca.ualberta.cs.pepmake.PepmakeOptions.CCD;
import static ca.ualberta.cs.pepmake.PepmakeOptions.CLOSE_GAP_BY_ID;
import static ca.ualberta.cs.pepmake.PepmakeOptions.CLOSE_GAP_BY_INDEX;
import static ca.ualberta.cs.pepmake.PepmakeOptions.DIHEDRAL_ANGLES_FILE;
import static ca.ualberta.cs.pepmake.PepmakeOptions.FIX_BB;
import static ca.ualberta.cs.pepmake.PepmakeOptions.GAP_THRESHOLD;
import static ca.ualberta.cs.pepmake.PepmakeOptions.H_BONDS_LIST_FILE;
import static ca.ualberta.cs.pepmake.PepmakeOptions.OUTPUT_FILE;
import static ca.ualberta.cs.pepmake.PepmakeOptions.PDB_FILE;
import static ca.ualberta.cs.pepmake.PepmakeOptions.PRINT_HN;
import static ca.ualberta.cs.pepmake.PepmakeOptions.RESIDUE_COORDINATES_FILE;

import ca.ualberta.cs.util.GenericProgramRunner;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PepmakeRunner extends GenericProgramRunner
{
    private static final Logger logger = Logger.getLogger( PepmakeRunner.class );
    /**
     * One parser shared by all instances and built when the class loads; a JSAPException there is
     * logged and turned into ExceptionInInitializerError.
     */
    private static final JSAP options;
    static
    {
        try
        {
            options = new PepmakeOptions();
        }
        catch ( JSAPException e )
        {
            String message = "Error with argument parser.";
            logger.error( message, e );
            throw new ExceptionInInitializerError( message );
        }
    }

    private JSAPResult arguments;

    /**
     * Rejects bad input at construction: all parser and postProcess errors are joined with
     * newlines and thrown as one PepmakeException.
     */
    public PepmakeRunner( final String[] args ) throws PepmakeException
    {
        arguments = options.parse( args );

        if ( ! arguments.success() )
        {
            String message = "";
            Iterator errorMessageIterator = arguments.getErrorMessageIterator();
            while ( errorMessageIterator.hasNext() )
            {
                // Adds a separator only before the second and later messages, so the text neither
                // starts nor ends with a newline.
                if ( ! "".equals( message ) )
                {
                    message += "\n";
                }
                message += errorMessageIterator.next();
            }
            throw new PepmakeException( message );
        }
    }

    @Override
    public void run()
    {
        Process process = null;
        try
        {
            // The child runs in the directory that holds the command. If the command path has no
            // parent, that directory is null and the child inherits this process's working
            // directory. A null environment gives the child this process's environment.
            process = Runtime.getRuntime().exec( getArguments(), null, new File( getCommand() ).getParentFile() );

            // Both pipes are read while the child runs, so a chatty child cannot block on a full
            // pipe: stderr in a second thread, stdout here.
            final List<String> errLines = new ArrayList<String>();
            final BufferedReader err = new BufferedReader( new InputStreamReader( process.getErrorStream() ) );
            Thread errReader = new Thread()
            {
                public void run()
                {
                    try
                    {
                        String errLine = null;
                        while ( ( errLine = err.readLine() ) != null )
                        {
                            errLines.add( errLine );
                        }
                    }
                    catch ( IOException e )
                    {
                        logger.warn( "Could not read pepmake's stderr", e );
                    }
                }
            };
            errReader.start();
            List<String> outLines = new ArrayList<String>();
            BufferedReader out = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
            String line = null;
            while ( ( line = out.readLine() ) != null )
            {
                outLines.add( line );
            }
            // Joining the reader thread before errLines is used waits for stderr to end and makes
            // the list's contents visible to this thread.
            errReader.join();
            // waitFor returns the child's exit code, which becomes the runner's exit value; 0 is
            // treated as success.
            setExitValue( process.waitFor() );
            if ( getExitValue() != 0 )
            {
                logger.error( "Error: The external pepmake process did not complete successfully" );

                // On failure the child's stderr and then stdout are logged, at debug level only.
                logger.debug( "" );
                logger.debug( "STDERR" );
                for ( String errLine : errLines )
                {
                    logger.debug( errLine );
                }

                logger.debug( "" );
                logger.debug( "STDOUT" );
                for ( String outLine : outLines )
                {
                    logger.debug( outLine );
                }
            }
        }
        catch ( IOException e )
        {
            logger.error( "Wrapper failed for pepmake", e );
            // 777 marks a failure of the wrapper itself, such as a command that cannot be started,
            // as distinct from a non-zero code returned by the child.
            setExitValue( 777 );
        }
        catch ( InterruptedException e )
        {
            logger.error( "Wrapper failed for pepmake", e );
            setExitValue( 777 );
        }
        finally
        {
            // Runs on every path, success included: all three pipes are closed and the process is
            // destroyed, which also ends a child still running after an interruption.
            if ( process != null )
            {
                close( process.getOutputStream() );
                close( process.getInputStream() );
                close( process.getErrorStream() );
                process.destroy();
            }
        }
    }

    /**
     * Logs and swallows IOException so that one failing close does not stop the later ones in the
     * finally block.
     */
    private static void close( final Closeable stream )
    {
        try
        {
            stream.close();
        }
        catch ( IOException e )
        {
            logger.warn( "Could not close a pepmake stream", e );
        }
    }

    /**
     * Rebuilds the child's argv from the parsed options, starting with the command path, and logs
     * each element at debug level. Flags come from the parser definitions, so the switches give
     * --printHN, --fixbb and -t. Long-flag options are written with a single dash: -gid, -gt and
     * -pdb.
     */
    private String[] getArguments()
    {
        List<String> result = new ArrayList<String>();
        result.add( getCommand() );
        if ( arguments.getBoolean( PRINT_HN ) )
        {
            Switch argument = (Switch)options.getByID( PRINT_HN );
            result.add( "--" + argument.getLongFlag() );
        }
        if ( arguments.getBoolean( FIX_BB ) )
        {
            Switch argument = (Switch)options.getByID( FIX_BB );
            result.add( "--" + argument.getLongFlag() );
        }
        
        if ( arguments.getBoolean( CCD ) )
        {
            Switch argument = (Switch)options.getByID( CCD );
            result.add( "-" + argument.getShortFlag() );
        }
        // Index anchors take precedence over IDs in this else-if, and postProcess already rejects
        // giving both. Each value becomes its own argument, so -g 3 10 gives "-g", "3", "10".
        if ( arguments.contains( CLOSE_GAP_BY_INDEX ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( CLOSE_GAP_BY_INDEX );
            result.add( "-" + argument.getShortFlag() );
            int[] ids = arguments.getIntArray( CLOSE_GAP_BY_INDEX );
            for ( int i : ids )
            {
                result.add( "" + i );
            }
        }
        else if ( arguments.contains( CLOSE_GAP_BY_ID ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( CLOSE_GAP_BY_ID );
            result.add( "-" + argument.getLongFlag() );
            int[] index = arguments.getIntArray( CLOSE_GAP_BY_ID );
            for ( int i : index )
            {
                result.add( "" + i );
            }
        }
        if ( arguments.contains( GAP_THRESHOLD ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( GAP_THRESHOLD );
            result.add( "-" + argument.getLongFlag() );
            double gap_threshold = arguments.getDouble( GAP_THRESHOLD );
            // String concatenation uses Double.toString, so 0.5 is passed as "0.5" and 0.0000001
            // as "1.0E-7".
            result.add( "" + gap_threshold );
        }
        if ( arguments.contains( H_BONDS_LIST_FILE ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( H_BONDS_LIST_FILE );
            result.add( "-" + argument.getShortFlag() );
            // Paths are made absolute because the child's working directory is the command's
            // folder, where relative paths would resolve differently.
            result.add( arguments.getFile( H_BONDS_LIST_FILE ).getAbsolutePath() );
        }
        if ( arguments.contains( DIHEDRAL_ANGLES_FILE ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( DIHEDRAL_ANGLES_FILE );
            result.add( "-" + argument.getShortFlag() );
            result.add( arguments.getFile( DIHEDRAL_ANGLES_FILE ).getAbsolutePath() );
        }
        if ( arguments.contains( RESIDUE_COORDINATES_FILE ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( RESIDUE_COORDINATES_FILE );
            result.add( "-" + argument.getShortFlag() );
            result.add( arguments.getFile( RESIDUE_COORDINATES_FILE ).getAbsolutePath() );
        }
        if ( arguments.contains( PDB_FILE ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( PDB_FILE );
            result.add( "-" + argument.getLongFlag() );
            result.add( arguments.getFile( PDB_FILE ).getAbsolutePath() );
        }
        // The output option is required, so this branch runs whenever construction succeeded.
        if ( arguments.contains( OUTPUT_FILE ) )
        {
            FlaggedOption argument = (FlaggedOption)options.getByID( OUTPUT_FILE );
            result.add( "-" + argument.getShortFlag() );
            result.add( arguments.getFile( OUTPUT_FILE ).getAbsolutePath() );
        }
        String[] arguments_array = result.toArray( new String[result.size()] );
        for ( String s : arguments_array )
        {
            logger.debug( s );
        }
        return arguments_array;
    }
}
