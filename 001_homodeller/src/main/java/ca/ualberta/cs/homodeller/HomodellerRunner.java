package ca.ualberta.cs.homodeller;

import ca.ualberta.cs.alignment.AlnFileReader;
import ca.ualberta.cs.alignment.ClustalWException;
import ca.ualberta.cs.pdb.PDBFileLoader;
import ca.ualberta.cs.pdb.PDBFileParser;
import ca.ualberta.cs.util.Config;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.alignment.Alignment;

/**
 * Runs homodeller from the command line.
 */
public class HomodellerRunner 
{
	private static final Logger logger = Logger.getLogger(HomodellerRunner.class);
    private static final String VERSION = "0.7";
    
    // job options
	private static final String ENERGY_MINIMIZATION_FLAG = "ENERGY_MINIMIZATION_FLAG";
    
    // 	command line option keys
    private static final String OUTPUT_FILE_FLAG = "OUTPUT";
    private static final String QUERY_ID         = "QUERY_ID";
    private static final String TEMPLATE_ID      = "TEMPLATE_ID";
    private static final String FILE_FLAG        = "FILE";
    private static final String ALIGNMENT_FLAG   = "ALIGNMENT";
    private static final String ALIGNMENT_ID_FLAG = "ALIGNMENT_ID";

    /**
     * Run from the command line
     * 
     * @param args command line args
     */
    public static void main(String[] args) 
    {
    	// Declared outside the try so the exception handlers can still see the output option and
    	// delete a partly written output file.
    	JSAPResult result = null;
		
		try
		{
			result = parseCommandLine(args);
		
			if(result != null)
			{
				runFromCommandLine(result);
			}
		}
		catch (JSAPException e)
		{
			logger.error(e.getMessage());
			System.exit(-1);
		}
		catch (HomodellerException he)
		{
			defaultExceptionHandler(he, result);
		}
		catch (ClustalWException ce)
		{
			defaultExceptionHandler(ce, result);
		}
		catch (BioException be)
		{
			defaultExceptionHandler(be, result);
		}
		catch (IOException ie)
		{
			defaultExceptionHandler(ie, result);
		}
    }
    
	/**
	 * Deletes the output file if one was named, logs the error, then throws
	 * IllegalArgumentException, so the run ends with an uncaught exception rather than returning
	 * normally.
	 */
	private static void defaultExceptionHandler(Exception e, JSAPResult result)
	{
		// delete the file if it's there
		if(result != null && result.contains(OUTPUT_FILE_FLAG))
		{
			File outputFile = new File(result.getString(OUTPUT_FILE_FLAG));
			if(outputFile.exists())
			{
				outputFile.delete();
			}
		}
		
		logger.error(e.getMessage());
		e.printStackTrace();
		throw new IllegalArgumentException();
	}    
    /**
     * Supply options and parse arguments.
     * 
     * @param args command line arguments.
     * @return null when the command line arguments are invalid
     * @throws JSAPException 
     */
    public static JSAPResult parseCommandLine(String[] args) throws JSAPException
    {
    	// SimpleJSAP prints its own error or help text during parse, and messagePrinted() below
    	// reports whether it did.
    	SimpleJSAP jsap = new SimpleJSAP(
    			"Proteus",
    			"Homology Modeling " + VERSION,
    			new Parameter[] {
	    			new Switch	       (ENERGY_MINIMIZATION_FLAG, 'e', "energy-minimization", "If you want to run energy minimization"),
					new FlaggedOption  (OUTPUT_FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'o', "output", "The output file for the homology model."),
					new FlaggedOption  (QUERY_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'q', "query_id", "The PDB ID of the query sequence"),
					new FlaggedOption  (TEMPLATE_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "template_id", "The PDB ID of the template sequence."),
	    			new UnflaggedOption(FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, false, "The name of the FASTA file containing the query sequence(s)."),
					new FlaggedOption  (ALIGNMENT_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'a', "alignment", "The name of the alignment file containing the query sequence and the template sequence.  One sequence must correspond to the 'id' parameter, and the other a valid PDB ID. The alignment file must be in ClustalW format"),
					new FlaggedOption  (ALIGNMENT_ID_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, "id", "Required only if providing an alignment.  Must correspond to the ID of the query sequence in the alignment")
    				});
    	
    	JSAPResult result = jsap.parse(args);

        // check whether the command line was valid, and if it wasn't,
        // display usage information and exit.
        if(jsap.messagePrinted()) 
        {
        	printUsage(jsap);
        	return null;
        }
	    
        // At least one input source is required. If several are given, runFromCommandLine uses
        // only the first of FASTA file, query ID, alignment.
        if(!result.contains(FILE_FLAG) && !result.contains(QUERY_ID) && !result.contains(ALIGNMENT_FLAG))
        {
        	System.err.println("****************************************************");
        	System.err.println("You must specify either a FASTA file, a PDB query ID, or an alignment file\n");
        	printUsage(jsap);
        	return null;
        }
        else if(result.contains(FILE_FLAG) && !new File(result.getString(FILE_FLAG)).exists())
        {
        	System.err.println("Input file does not exist\n");
        	printUsage(jsap);
        	return null;
        }
        if(result.contains(OUTPUT_FILE_FLAG))
        {
        	try
        	{
				// Opening the stream creates or truncates the output file now, so an unwritable
				// path is rejected before any modelling is done. This is also why the error
				// handler deletes that file.
				new FileOutputStream(result.getString(OUTPUT_FILE_FLAG)).close();
			}
			catch (IOException e)
			{
				printUsage(jsap);
				return null;
			}
        }
        // These alignment checks run whenever an alignment is given, even when a FASTA file or
        // query ID will take precedence.
        if(result.contains(ALIGNMENT_FLAG))
        {
        	if(!new File(result.getString(ALIGNMENT_FLAG)).exists())
        	{
            	System.err.println("Alignment file does not exist\n");
            	return null;
        	}
        	else if(!result.contains(ALIGNMENT_ID_FLAG))
        	{
        		System.err.println("Invalid paramaters.  You must specify the 'id' " +
        				"parameter when you provide an alignment, " +
        				"which corresponds to the ID in the alignment for which you " +
        				"wish to create a structure");
        		return null;
        	}
        }
        
        return result;
    } 
    
    private static void printUsage(SimpleJSAP jsap) 
    {
        System.err.println("Usage: ");
        System.err.println("  " + jsap.getUsage());
        System.err.println();
        System.err.println(jsap.getHelp());       
	}

	/**
	 * Run the Homodeller algorithm from the command line.
	 * 
	 * @param result set of command line arguments returned by jsap
	 * @throws BioException
	 * @throws ClustalWException
	 * @throws IOException
	 * @throws HomodellerException
	 */
	public static void runFromCommandLine(JSAPResult result) throws BioException, ClustalWException, IOException, HomodellerException
	{
		Chain origChain = null;
		String sequenceToQuery = null;
		
		Alignment aln = null;
		// Precedence is FASTA file, then query ID, then alignment file. Only the first one present
		// is read.
		if(result.contains(FILE_FLAG))
		{
			// get the proteins from the fasta file
			List<Sequence> proteins = new ArrayList<Sequence>();
			BufferedReader fastaReader = new BufferedReader(new FileReader(
							result.getString(FILE_FLAG)));
			try
			{
				SequenceIterator pi = SeqIOTools.readFastaProtein(fastaReader);
				while(pi.hasNext())
				{
					proteins.add(pi.nextSequence());
				}
			}
			finally
			{
				fastaReader.close();
			}

			// we can't do multiple proteins right now!
			if(proteins.size() > 1)
			{
				System.out.println("Homodeller only runs on one sequence for now.");
			}

			// Only the first sequence is used. An empty FASTA file makes get(0) throw
			// IndexOutOfBoundsException.
			sequenceToQuery = proteins.get(0).seqString();
		}
		else if(result.contains(QUERY_ID))
		{
			// The ID is upper-cased before lookup. mkdir creates only the last directory level of
			// pdb_dir.
			String pdbID = result.getString(QUERY_ID).toUpperCase();
			File pdbDir = new File(Config.getString("pdb_dir"));
			if(!pdbDir.exists())
			{
				pdbDir.mkdir();
			}
			InputStream query_stream = PDBFileLoader.getPDBFile(pdbID, new File[] {pdbDir});
			PDBFileParser fp = new PDBFileParser();
			// Only the first chain of the entry is used. origChain stays null in every other
			// branch, so the comparison below happens only for a query ID.
			try
			{
				origChain = fp.parsePDBFile(query_stream).getChain(0);
			}
			finally
			{
				query_stream.close();
			}
			
			// we don't want HETATOMS here
			HomodellerUtils.removeHetatoms(origChain);

			// use this for the sequence to find a template
			sequenceToQuery = origChain.getSequence();
		}
		else if(result.contains(ALIGNMENT_FLAG))
		{
			AlnFileReader reader = new AlnFileReader();
			String alignmentFile = result.getString(ALIGNMENT_FLAG);
			aln = reader.parseAlignment(new File(alignmentFile));
		}
		else
		{
			throw new IllegalStateException("Didn't supply either a file or query ID");
		}

		String template = null;
		if(result.contains(TEMPLATE_ID))
		{
			// get the template to use
			template = result.getString(TEMPLATE_ID);
		}
		
		// now run homodeller
		Homodeller hd = new Homodeller();
		Homodeller.Result r = null;
		// An explicit template is used only together with a query sequence. With an alignment, a
		// template ID is ignored.
		if(template == null || sequenceToQuery == null)
		{
			if(aln != null)
			{
				String queryId = result.getString(ALIGNMENT_ID_FLAG);
				if(queryId == null)
				{
					System.err.println("Must provide an 'id' parameter when passing " +
							"in an alignment.  See --help.");
				}
				r = hd.run(queryId, aln);
			}
			else
			{
				r = hd.run(sequenceToQuery);
			}
		}
		else
		{
			r = hd.run(sequenceToQuery, template);
		}
		// A null result (already logged by Homodeller) ends the run with no output written.
		if(r == null)
		{
			return;
		}

		// compare this structure to the query structure
		for (int i = 0; i < r.model.size(); i++)
		{
			Chain modelChain = r.model.getChain(i);

			// The ratio is printed as a percentage, e.g. 0.85 prints 85.0. It is printed once per
			// model chain.
			System.out.println("Similarity %: " + 
					HomodellerUtils.getSequenceSimilarity(
							r.database.seqString(),
							r.query.seqString())*100);
			
			// compare to original if possible
			if(origChain != null)
			{
				// the model chain may not be of the same length as the orig chain!
				String modelSeq = modelChain.getSequence();
				Chain compareChain = origChain;
				
				// if the sequences don't match we only compare a subsequence
				if(!modelSeq.equals(sequenceToQuery))
				{
					// The model sequence is expected to occur contiguously in the query. The
					// original chain is cut to the same span, e.g. model at offset 10 with length
					// 100 keeps groups 10 to 109, capped at the chain size. origChain itself is
					// left whole for later model chains.
					int start = sequenceToQuery.indexOf(modelSeq);
					assert(start != -1) : "Result sequence is not a subsequence of the query sequence";
					int end = start + modelSeq.length();
					ChainImpl subChain = new ChainImpl();
					for(int n=start; n < Math.min(origChain.getGroups().size(), end); n++)
					{
						subChain.addGroup((Group)origChain.getGroup(n).clone());
					}
					
					compareChain = subChain;
				}
				
				Superpose.RMSD rmsd = Superpose.findRMSD(compareChain, modelChain);
				// QUERY_ID is always present here, because origChain is only set in the query ID
				// branch.
				System.out.println("Comparing to " + result.getString(QUERY_ID).toUpperCase());
				System.out.println(rmsd);
			}
		}
		
		// With no output option, the PDB text goes to standard output.
		String outFile = null;
		if(result.contains(OUTPUT_FILE_FLAG))
		{
			outFile = result.getString(OUTPUT_FILE_FLAG);
			System.out.println("Writing to " + outFile);
			HomodellerUtils.writeStructureToFile(outFile, r.model);
		}
		else
		{
			HomodellerUtils.writeStructureToStream(System.out, r.model);
		}
	}
}
