package ca.ualberta.proteus.util;

import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.biojava.bio.program.sax.ClustalWAlignmentSAXParser;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.HashSequenceDB;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.alignment.SimpleAlignment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * ClustalWRunner launches a command-line ClustalW process in a thread that
 * aligns a query sequence with its homologous sequences. The resulting 
 * multiple sequence alignment can be retrieved once the run is complete.
 */
public class ClustalWRunner extends AlignmentProgramRunner { 
	
	/**
	 * Constructs a new ClustalWRunner.
	 * 
	 * @param query The query sequence.
	 * @param blastSequences Sequences returned by BLASTRunner.
	 */
	public ClustalWRunner(Sequence query, List blastSequences) {
		// The list is stored as given, not copied, so changes the caller makes before run() are
		// seen by the run.
		this.querySequence = query;
		this.blastSequences = blastSequences;
	}
	
	/**
	 * Runs ClustalW to perform multi sequence alignment on the given query
	 * and homologous sequences.
	 */
	public void run() {

		// A cache hit returns before the try block, so no files are written, no process starts and
		// the finally below does not run; finished is set here for that reason.
		if(useCache) {
			AlignmentDB alignmentDB = AlignmentDB.getInstance();
			if(alignmentDB.contains(querySequence)) {
				alignment = alignmentDB.get(querySequence);
				finished = true;
				return;
			}
		}
		
		// Cleared again here so a runner that is run a second time reports unfinished until this
		// run ends.
		finished = false;
		
		ClustalWAdapter adapter = new ClustalWAdapter();
		
		try {
			
			SequenceDB db = new HashSequenceDB();
			Iterator sequences = blastSequences.iterator();
			while(sequences.hasNext()) {
				db.addSequence((Sequence)sequences.next());
			}
			
			//create a unique id for this run to be used as a file name
			//this is to avoid run conflicts between different threads!
			String fname = getUniqueIdentifier();
			// The same base name yields the .db input and the .aln and .dnd files ClustalW writes
			// beside it, which is how the parse step and cleanup find them.
			String infile = fname + ".db";

			FileOutputStream blastfile = new FileOutputStream(infile);
			SeqIOTools.writeFasta(blastfile, db);
			blastfile.close();
			
			//now run clustalw
			try {
				System.out.println("Running ClustalW on " + blastSequences.size() + " sequences...");
				String clustalCmd = Config.getConfig()
				.getStringValue("clustalw.command");
				Process clustalProc = Runtime.getRuntime().exec(
						clustalCmd + " " + infile);

				// Both output streams are drained on their own threads so the process cannot stall
				// on a full pipe before waitFor returns.
				StreamHandler errorReader = new StreamHandler(clustalProc
						.getErrorStream(), "ERROR");
				StreamHandler outputReader = new StreamHandler(clustalProc
						.getInputStream(), "OUTPUT");

				errorReader.start();
				outputReader.start();

				int exitVal = clustalProc.waitFor();
				System.out.println("ClustalW " + "ExitValue: " + exitVal);

				if (exitVal != 0) {
					System.out.println("ClustalW failed");
					System.out.println(errorReader.getInputString());
					System.out.println(outputReader.getInputString());
					cleanup(fname);
					//fall back to an alignment holding only the first sequence
					HashMap sequenceCollection = new HashMap();
					// Element 0 is read, so an empty list throws here; the outer catch prints the
					// trace and the finally blocks still clean up and mark the run finished.
					sequenceCollection.put(blastSequences.get(0).getName(), blastSequences.get(0));
					alignment = new SimpleAlignment(sequenceCollection);
					// This return still passes through both finally blocks, so the one-sequence
					// fallback is cached when addToDB is set.
					return;
				}

				//now parse ClustalW output

				XMLReader oParser = new ClustalWAlignmentSAXParser();

				// A failure to set these features is only logged; parsing goes on with the
				// parser's defaults.
				try {
					oParser.setFeature("http://xml.org/sax/features/namespaces",
							true);
					oParser.setFeature(
							"http://xml.org/sax/features/namespace-prefixes",
							true);
				} catch (Exception e) {
					System.out
							.println("WARNING: ignoring attempt to set illegal "
									+ "combination of parser features");
					System.out.println(e);
				}

				oParser.setContentHandler(adapter);

				FileInputStream alnStream = new FileInputStream(fname + ".aln");
				try {
					oParser.parse(new InputSource(alnStream));
				} finally {
					alnStream.close();
				}
				
				alignment = adapter.getAlignment();
			} catch (IOException e) {
				System.out.println("Error running ClustalW");
				System.out.println(e);				
			} finally {
				cleanup(fname);
			}			
		} catch(Throwable t) {
			t.printStackTrace();
		}  
		finally {
			// Runs on every path past the cache check, including after an exception, so whatever
			// alignment holds at that point is stored.
			if(addToDB) {
				AlignmentDB alignmentDB = AlignmentDB.getInstance();
				alignmentDB.add(querySequence, alignment);				
			}			
			// Set last, after the cache update, on every path past the cache check.
			finished = true;
		}
	}
	
	
	
	/**
	 * File.delete returns false for a missing file and the results are ignored, so calling this
	 * twice for one run is harmless.
	 */
	private static void cleanup(String fname) {
		File f = new File(fname + ".db");
		f.delete();

		f = new File(fname + ".aln");
		f.delete();

		f = new File(fname + ".dnd");
		f.delete();
		
	}
	
	
}
