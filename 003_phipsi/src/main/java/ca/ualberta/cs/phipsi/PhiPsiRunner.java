/*
 * Runs an external phipsi process described by command-line arguments. The constructor parses the
 * arguments once with a shared parser. run() then builds the process arguments through
 * getArguments, launches the process and records its exit value. Stdout is read on the calling
 * thread and stderr on a helper thread. On a non-zero exit both streams are logged. On success
 * stdout is written to the -o file if one was given, and otherwise goes to the debug log.
 */
package ca.ualberta.cs.phipsi;

import ca.ualberta.cs.util.GenericProgramRunner;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wrapper for the external phipsi program.
 */

public class PhiPsiRunner extends GenericProgramRunner
{
    private static final Logger logger = Logger.getLogger(PhiPsiRunner.class);
    private static final JSAP options;
    static
    {
        try
        {
            // If the parser cannot be built, the error is rethrown as ExceptionInInitializerError,
            // so the class fails to load and no runner can exist.
            options = new PhiPsiOptions();
        }
        catch (JSAPException e)
        {
            final String message = "Error with argument parser.";
            logger.error(message, e);
            throw new ExceptionInInitializerError(message);
        }
    }

    /**
     * Set only by the constructor and read by run and getArguments, so run must follow successful
     * construction.
     */
    private JSAPResult arguments;

    /**
     * Parses the command line arguments for a run on a PDB file. Use -h or --help for more information.
     * 
     * @param args
     *            command line arguments
     */
    public PhiPsiRunner(String[] args) throws PhiPsiException
    {
        // Bad input does not throw here; success() turns false and the reasons are collected as
        // error messages.
        arguments = options.parse(args);
        if (!arguments.success())
        {
            String message = "";
            @SuppressWarnings("unchecked")
            Iterator<String> errorMessageIterator = arguments.getErrorMessageIterator();
            while (errorMessageIterator.hasNext())
                {
                // A newline goes before every message but the first, so errors "a" and "b" become
                // "a\nb".
                if (!"".equals(message))
                    {
                    message += "\n";
                    }
                message += errorMessageIterator.next();
                }
            throw new PhiPsiException(message);
        }
    }

    @Override
    public void run()
    {
        try
        {
            // A null environment makes the child inherit this process's environment, and it runs
            // in the directory that holds the command file.
            final Process process = Runtime.getRuntime().exec(getArguments(), null,
                new File(getCommand()).getParentFile());
            final StringBuilder builder = new StringBuilder();
            String line = null;
            // Closing stdin at once tells the child that no input will come.
            process.getOutputStream().close();
            // Stderr is drained on its own thread so the child never blocks on a full stderr pipe.
            final StringBuilder errBuilder = new StringBuilder();
            final BufferedReader errReader = new BufferedReader(new InputStreamReader(
                process.getErrorStream()));
            final Thread errThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String errLine;
                        while ((errLine = errReader.readLine()) != null)
                        {
                            errBuilder.append(errLine + "\n");
                        }
                        errReader.close();
                    }
                    catch (IOException e)
                    {
                        logger.debug("Could not read phipsi stderr", e);
                    }
                }
            };
            errThread.start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((line = reader.readLine()) != null)
            {
                builder.append(line + "\n");
            }
            reader.close();
            // Joining before waitFor and before errBuilder is read means the stderr text is
            // complete when it is logged.
            errThread.join();
            setExitValue(process.waitFor());
            if (getExitValue() != 0)
            {
                logger.error("Error: The external phipsi process did not complete successfully");
                logger.debug("");
                logger.debug("STDERR");
                // Each captured line is logged separately, so multi-line output keeps one log
                // entry per line.
                final String[] phipsiErr = errBuilder.toString().split("\\n");
                for (String err : phipsiErr)
                {
                    logger.debug(err);
                }
                logger.debug("");
                logger.debug("STDOUT");
                final String[] phipsiOut = builder.toString().split("\\n");
                for (String out : phipsiOut)
                {
                    logger.debug(out);
                }
            }
            else if (arguments.getFile(PhiPsiOptions.OUTPUT_FILE) != null)
            {
                // FileWriter replaces any existing content in the -o file with the captured
                // stdout.
                final BufferedWriter writer = new BufferedWriter(new FileWriter(arguments
                    .getFile(PhiPsiOptions.OUTPUT_FILE)));
                writer.write(builder.toString());
                writer.close();
            }
            else
            {
                // -o is optional; without it the output goes to the debug log only.
                logger.debug(builder.toString());
            }
        }
        catch (IOException e)
        {
            logger.error("Wrapper failed for phipsi", e);
            // 777 records that the wrapper itself failed, as opposed to an exit code reported by
            // the child.
            setExitValue(777);
        }
        catch (InterruptedException e)
        {
            logger.error("Wrapper failed for phipsi", e);
            setExitValue(777);
        }
    }

    /**
     * Builds the process arguments in order: the command, then --all_chains and --db if they were
     * set, then the absolute PDB path. For example, -i x.pdb --db gives [command, --db,
     * /abs/x.pdb].
     */
    private String[] getArguments()
    {
        List<String> args = new ArrayList<String>();
        args.add(getCommand());
        if (arguments.getBoolean(PhiPsiOptions.ALL_CHAINS))
        {
            Switch arg = (Switch) options.getByID(PhiPsiOptions.ALL_CHAINS);
            args.add("--" + arg.getLongFlag());
        }
        if (arguments.getBoolean(PhiPsiOptions.DB))
        {
            Switch arg = (Switch) options.getByID(PhiPsiOptions.DB);
            args.add("--" + arg.getLongFlag());
        }

        // getFile is non-null here because -i is required and parsing succeeded in the
        // constructor.
        args.add(arguments.getFile(PhiPsiOptions.PDB_FILE).getAbsolutePath());
        String[] out = args.toArray(new String[args.size()]);

        for (String t : out)
        {
            logger.debug(t);
        }

        return out;
    }
}
