package ca.ualberta.proteus.program.tmbhunt;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SeqIOTools;

/**
 * Runs TMB-Hunt (Config key "tmbhunt", a perl script) on one sequence to tell whether it is a
 * beta-barrel transmembrane protein.
 */
public class TMBHuntRunner
{
	private Sequence sequence;
	private Logger logger = Logger.getLogger(TMBHuntRunner.class);

	public TMBHuntRunner(Sequence sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * @return true when TMB-Hunt finds the sequence to be a beta-barrel membrane protein
	 * @throws IOException when TMB-Hunt cannot be run or its output read
	 */
	public boolean runTMBHuntRunner() throws IOException
	{
		String path = Config.getConfig().getStringValue("tmbhunt");
		File tempFile = File.createTempFile("tmbhunt", ".fa");
		try
		{
			FileOutputStream out = new FileOutputStream(tempFile);
			SeqIOTools.writeFasta(out, sequence);
			out.close();

			String cmd = "perl " + path + " " + tempFile.getPath();
			Process proc = Runtime.getRuntime().exec(cmd);
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			int exitVal = proc.waitFor();
			while (!outputReader.isFinished())
				Thread.sleep(10);
			if (exitVal != 0)
				throw new IOException("TMB-Hunt failed: " + errorReader.getInputString());
			TMBHuntReader reader = new TMBHuntReader();
			boolean barrel = reader.parseTMBHuntOutput(new StringReader(outputReader.getInputString()));
			logger.debug("TMB-Hunt score " + reader.getScore() + ", e-value " + reader.getEvalue());
			return barrel;
		}
		catch (InterruptedException e)
		{
			throw new IOException("TMB-Hunt was interrupted", e);
		}
		finally
		{
			tempFile.delete();
		}
	}
}
