package ca.ualberta.proteus.program.tmhmm;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.GenericProgramRunner;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.symbol.SymbolList;

/**
 * class to run TMHMM
 */
public class TMHMMRunner extends GenericProgramRunner 
{	
	private Sequence sequence;
	private Logger logger = Logger.getLogger(TMHMMRunner.class);

	/**
	 * Constructor
	 */
	public TMHMMRunner(Sequence sequence) 
	{
		this.sequence = sequence;
	}

		
	/**
	 * Runs the runner 
	 */
	@Override
	public void run() 
	{
		// The annotated result is discarded here; callers needing it use runTMHMM directly.
		runTMHMM();
	}
	

	/**
	 * run TMHMM.
	 */
	public StructureAnnotatedSequence runTMHMM()
	{
		Config config = Config.getConfig();
		String path = config.getStringValue("tmhmm");
		//cleanup track what directory contents was before starting.
		File[] originalFiles = new File("").getAbsoluteFile().listFiles(new TMHMM_FileFilter());
		File tempFile = null;
		try
		{
			//set up temporary file		
			tempFile = File.createTempFile("tmhmm", ".in");
			// Deleted after this run, and also at JVM exit as a fallback.
			tempFile.deleteOnExit();
		
			FileOutputStream blastfile = new FileOutputStream(tempFile);
			SeqIOTools.writeFasta(blastfile, sequence);
			blastfile.close();
			
			String cmd = "perl "+path+" -short "+tempFile.getPath();
			Process proc = Runtime.getRuntime().exec(cmd);
			
			// Both streams are consumed on their own threads before waitFor, so the child process
			// cannot block on a full output pipe.
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			
			int exitVal = proc.waitFor();
			// A nonzero exit returns null straight away; the finally block still removes the temp
			// file and new TMHMM_ files.
			if(exitVal != 0)
			{
				System.err.println(cmd);
				System.err.println("TMHMM failed " + errorReader.getInputString());
				return null;
			}
			// The process can exit before the reader thread has taken all of stdout, so this polls
			// every 10 ms until it is done.
			while(!outputReader.isFinished())
				Thread.sleep(10);
			
			String phipsiOutput = outputReader.getInputString();
			
			BufferedReader reader = new BufferedReader(new StringReader(phipsiOutput));
			try
			{
				TMHMMReader hmmreader = new TMHMMReader();
				SymbolList symbolList = hmmreader.parseTMHMMOutput(reader);
				StructureAnnotatedSequence rv = new StructureAnnotatedSequence(sequence);
				rv.setStructureAnnotation(symbolList);
				return rv;
			}
			catch(IOException e)
			{
				logger.error("TMHMM output: \n" + phipsiOutput);
				logger.error("TMHMM error: \n" + errorReader.getInputString());
				return null;
			}
			
		}
		catch(IOException e)
		{
			logger.error("TMHMM could not be run", e);
			
		} catch (InterruptedException e) {
			logger.error("TMHMM run interrupted", e);
			// Restores the interrupt flag that was cleared when InterruptedException was thrown,
			// so callers can still see it.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{		
			try {
				if(tempFile != null)
					tempFile.delete();
				cleanup(originalFiles);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	private void cleanup(File[] originalFiles)
	{
		// A file is deleted only if it is not equal to any File in the earlier snapshot; both
		// listings come from the same absolute directory, so their paths compare directly.
		List<File> list = Arrays.asList(originalFiles);
		//only remove files in directory which was not there originally.
		File[] files = new File("").getAbsoluteFile().listFiles(new TMHMM_FileFilter());
		for(File f:files)
			if(!list.contains(f))
				f.delete();				
	}
	
	
	static class TMHMM_FileFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name)
		{
			return name.startsWith("TMHMM_");
		}
		
	}
	
		
	
}
