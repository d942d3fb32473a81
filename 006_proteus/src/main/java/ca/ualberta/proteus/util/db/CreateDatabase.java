package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;

/**
 * This class is used to create the various databases used by proteus
 * All configuration is handled via the {@link Config} class
 */
public class CreateDatabase {
	
	
	/**
	 * Gates only the progress messages in writeDatabase; runProgram and checkDatabase print
	 * whether or not this is set.
	 */
	public static boolean verbose=true;

	/**
	 * Creates all the databases needed for proteus
	 * @throws BioException 
	 * @throws IOException 
	 * @see Config 
	 */
	public static void main(String[] args) throws IOException, BioException {		
		createDatabases();
	}
	
	
	/**
	 * Create all the databases specified in the configuration file
	 * @throws BioException 
	 * @throws IOException 
	 */
	public static void createDatabases() throws IOException, BioException{

		Config config = Config.getConfig();
		
		// First create the databases for SeqSee
		String seqsee_db = config.getStringValue("seqsee_db");
		String seqsee_tmpdb = config.getStringValue("TMPDB");
		String seqsee_bbdb = config.getStringValue("BBDB");	
		String seqsee_spdb_euk = config.getStringValue("SPDB.euk");	
		String seqsee_spdb_pos = config.getStringValue("SPDB.gram+");	
		String seqsee_spdb_neg = config.getStringValue("SPDB.gram-");	

		// Now create the same databases for blast, but export them to fasta
		String pdb = config.getStringValue("PDB");
		String tmppdb = config.getStringValue("blast.TMPDB");
		String bbdb = config.getStringValue("blast.BBDB");	
		String spdb_euk = config.getStringValue("blast.SPDB.euk");	
		String spdb_pos = config.getStringValue("blast.SPDB.gram+");	
		String spdb_neg = config.getStringValue("blast.SPDB.gram-");		
		
		// Each call reads one SeqSee database and writes its FASTA counterpart for blast, then
		// indexes it with formatdb.
		writeDatabase(new File(seqsee_db), new File(pdb));
		writeDatabase(new File(seqsee_tmpdb), new File(tmppdb));
		writeDatabase(new File(seqsee_bbdb), new File(bbdb));
		writeDatabase(new File(seqsee_spdb_euk), new File(spdb_euk));
		writeDatabase(new File(seqsee_spdb_pos), new File(spdb_pos));
		writeDatabase(new File(seqsee_spdb_neg), new File(spdb_neg));

	}
	
	/*
	 * Loads one database (in) and writes it to the specified file (out) in FASTA
	 * format
	 */
	public static void writeDatabase(File in, File out) throws IOException, BioException{
		try{
			if(verbose) System.out.println("Reading database from " + in.getAbsolutePath());
			StructureDB db = new StructureDB(in, StructureDB.MODE.READWRITE);
			PrintWriter writer = null;
			try{
			writer = new PrintWriter(out);

			if(verbose) System.out.println("DB has " + db.size() + " sequences");

			while(db.hasNext()){
				StructureAnnotatedSequence seq = (StructureAnnotatedSequence) db.nextSequence();
				// Zero-length sequences are left out of the FASTA file, so checkDatabase later
				// reports each of them as missing from the blast file.
				if(seq.length() > 0){
					writer.println(">"+seq.getName());
					writer.println(seq.seqString());			
				}
			}

			// The writer is closed here so that the FASTA file is complete on disk before formatdb
			// reads it.
			}finally{
				if(writer != null) writer.close();
				SeqSeeDB.releaseDB();
			}
			
			if(verbose) System.out.println("DB is in "+out.getAbsolutePath());
			
			String formatdb = Config.getConfig().getStringValue("formatdb.command");
			// The path is appended without quoting, and Runtime.exec(String) splits on whitespace,
			// so the output path must not contain spaces. A protein database (-p T), its hits named by
			// their IDs (-o T).
			if (!runProgram(formatdb+" -i "+out.getAbsolutePath()+" -p T -o T"))
				throw new IOException("formatdb failed on " + out.getAbsolutePath());
		}catch(RuntimeException e){
			System.out.println("Error creating database from: " + in.getName());
			throw e;
		}
	}
	
	private static boolean runProgram(String cmd) {
		return runProgram(cmd, null, null);
	}

	/*
	 * Runs an external command, echoing its error output; returns false if
	 * the command could not be started or exited with an error
	 */
	private static boolean runProgram(String cmd, String name, String dir) {
		Process proc = null;
		if (name == null)
			System.out.print("Running " + cmd + "...");
		else
			System.out.print("Running " + name + "...");
		try {
			if (dir != null)
				proc = Runtime.getRuntime().exec(cmd, null, new File(dir));
			else
				proc = Runtime.getRuntime().exec(cmd);
			int exitVal = 0;

			try {
				InputStream is = proc.getErrorStream();
				int i = 0;
				while ((i = is.read()) != -1)
					System.err.print((char) i);
				exitVal = proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (exitVal != 0) {
				System.out.println("failed (" + exitVal + ").");
				return false;
			}
		} catch (IOException e) {
			System.out.println("failed.");
			return false;
		}
		System.out.println("done.");
		return true;
	}
	
	
	public static void checkDatabases(){
		Config config = Config.getConfig();

		// SeqSee databases and their matching FASTA databases for blast
		String[][] pairs = { { "seqsee_db", "PDB" }, { "TMPDB", "blast.TMPDB" }, { "BBDB", "blast.BBDB" },
				{ "SPDB.euk", "blast.SPDB.euk" }, { "SPDB.gram+", "blast.SPDB.gram+" },
				{ "SPDB.gram-", "blast.SPDB.gram-" } };
		
		for (String[] pair : pairs) {
			try {
				checkDatabase(new File(config.getStringValue(pair[0])),new File(config.getStringValue(pair[1])));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * The missed count covers both directions: FASTA names that the SeqSee database rejects, and
	 * SeqSee entries with no same-named FASTA record. Both are summed into one total.
	 */
	private static void checkDatabase(File seqsee, File blast) throws IOException, BioException {
		StructureDB db = new StructureDB(seqsee,StructureDB.MODE.READWRITE);
		List<Sequence> sequences = ProteusTools.parseFasta(blast);
		
		// Keyed by name, so duplicate FASTA names collapse into a single entry.
		Map<String,Sequence> sequenceMap = new HashMap<String,Sequence>();
		int missedSequences=0;
		for(Sequence seq : sequences){
			try{
				Sequence sequence = db.getSequence(seq.getName());
				sequenceMap.put(seq.getName(), sequence);
			}catch(IllegalIDException e){
				missedSequences++;
				System.out.println(seqsee.getName() + " is missing "+seq.getName());
			}
		}
		
		while(db.hasNext()){
			Sequence sequence = db.nextSequence();
			Sequence sequenceFromBlast = sequenceMap.get(sequence.getName());
			if(sequenceFromBlast==null){
				missedSequences++;
				System.out.println(blast.getName() + " is missing "+sequence.getName());
			}
		}
		
		if(missedSequences!=0) System.out.println(seqsee.getName() + " is missing "+missedSequences+" sequences");
		
		System.out.println(seqsee.getName()+" has "+db.size()+" sequences");
		System.out.println(blast.getName()+" has "+sequences.size()+" sequences");
	}

}
