/*
 * Turns the first line of TMHMM short-format output into a per-residue SymbolList.
 * parseTMHMMOutput takes the length from the len= field and the helix ranges from the Topology=
 * field. parseRegions then fills an array of that length with StructureTools symbols. Any failure,
 * including one from parseRegions, is logged and rethrown as a single IOException.
 */
package ca.ualberta.proteus.program.tmhmm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class TMHMMReader
{
	
	private Logger logger = Logger.getLogger(TMHMMReader.class);
	
	public SymbolList parseTMHMMOutput(Reader file) throws IOException
	{
		String regions = "";
	
		int length = 0;

		BufferedReader bReader = new BufferedReader(file);
		String line = null;
		try
		{
			line = bReader.readLine();

			if (line == null)
				throw new IOException("could not parse TMHMM output file, BufferedReader returns null, File may be empty!");

			if (line.length() > 0)
			{
				if(line.contains("Topology"))
				{
					 String[] strings = line.split("\t");
			         for( String chunk : strings)
			         {
			        	if(chunk.contains("len"))
			        	{
			        	    // substring(4) drops the four characters of len=, so len=549 gives
			        	    // 549.
			        	    length = Integer.parseInt(chunk.substring(4));
			        	}	
				                       
				         if (line.contains("Topology"))
				         {
				             String[] newLine = line.split("Topology=");
				             // Each i and o becomes a semicolon. Topology=i70-92o107-124o gives ";
				             // 70-92; 107-124; ", and the substring from index 2 up to the last
				             // semicolon is "70-92; 107-124".
				             String str = newLine[1].replace("i", "; ");
				             str = str.replace("o", "; ");
				             int lastIndex = str.lastIndexOf(";");
				             int beginIndex = 2;
				             // For Topology=o the string is "; " and its only semicolon is at
				             // index 0, so regions stays empty and nothing is marked.
				             if(lastIndex > 0)
				            	 regions = str.substring(beginIndex, lastIndex);			     
				         }
			         }
				}
			}
			return parseRegions(regions,length);	
		}
		catch(Exception e)
		{
			logger.error("Error parsing TMHMM output file", e);
			if (line != null && line.length() != 0)
				logger.error(line);
			else
				logger.error("Output was null");
			throw new IOException("Error parsing TMHMM output file");
		}
	}

	
	private SymbolList parseRegions(String regionStr, int length)
	{
		String regions[] = regionStr.split("\\s*;\\s*"); //split on ; possibly surrounded by whitespace
		// Every residue starts as get_(). Each "start-end" piece then marks start to end with
		// getT(), and pieces without exactly one dash, such as the empty string, are skipped.
		Symbol[] symbols = new Symbol[length];
		StructureTools tools = new StructureTools();
		Arrays.fill(symbols, tools.get_());		
		for(String s : regions)
		{
			String strings[] = s.split("-");
			if(strings.length==2)
			{
				int start = Integer.parseInt(strings[0]);
				int end = Integer.parseInt(strings[1]);
				// Bounds are inclusive and 1-based, as TMHMM prints them.
				for(int i=start;i<=end;++i)
				{
					symbols[i-1] = tools.getT();		
				}
			}			
		}
		return new SimpleSymbolList(symbols, length, tools.getStructure());

	}
}
