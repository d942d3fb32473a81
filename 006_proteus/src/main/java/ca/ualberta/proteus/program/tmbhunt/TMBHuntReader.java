package ca.ualberta.proteus.program.tmbhunt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads the output of TMB-Hunt: a count line, then one tab-separated line per sequence,
 * "NAME\t ExpDataBBTM_score: s\t ExpDataBBTM_ratio: r\t ExpDataE-value: e".
 */
public class TMBHuntReader
{
	private double score;
	private double ratio;
	private double evalue;

	/**
	 * Reads the first sequence's line and tells whether it is a beta-barrel membrane protein:
	 * its BBTM ratio (beta-barrel against non beta-barrel likelihood) is above 1.
	 */
	public boolean parseTMBHuntOutput(Reader output) throws IOException
	{
		BufferedReader reader = new BufferedReader(output);
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (!line.contains("ExpDataBBTM_ratio:"))
				continue;
			for (String field : line.split("\t"))
			{
				String[] pair = field.trim().split(":\\s*");
				if (pair.length != 2)
					continue;
				if (pair[0].equals("ExpDataBBTM_score"))
					score = Double.parseDouble(pair[1]);
				else if (pair[0].equals("ExpDataBBTM_ratio"))
					ratio = Double.parseDouble(pair[1]);
				else if (pair[0].equals("ExpDataE-value"))
					evalue = Double.parseDouble(pair[1]);
			}
			return ratio > 1;
		}
		throw new IOException("No TMB-Hunt result in the output");
	}

	public double getScore()
	{
		return score;
	}

	public double getEvalue()
	{
		return evalue;
	}
}
