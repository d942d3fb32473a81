/*
 * Gives the program one shared, lazily built copy of a structure-annotated sequence database,
 * opened in READ mode from the path under the "seqsee_db" config key (default name seqsee.db.gz).
 * Construction parses the file, then starts the object as a daemon thread whose run loop may
 * reload it when the file's modification time changes. The selection methods pick sequences by the
 * integer ID that records parse order, through getSequence(int). A static main dumps the database
 * or its statistics.
 */
package ca.ualberta.proteus.util.io;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;

/**
 * Provides access to the SeqSee sequence DB
 * 
 */
public class SeqSeeDB extends StructureDB implements Runnable {

	private static final String DB_FILE = "seqsee.db.gz";
	private static SeqSeeDB db = null;
	
	private static final String DEFAULT_SEQUENCE = "1EIWA";

	/**
	 * Provides handle to singleton.
	 * @return The singleton
	 */
	public static SeqSeeDB getInstance()	{
		// If construction throws, the stack trace is printed and null is returned, so callers must
		// handle null; the next call tries to load again.
		if (db == null)  
			try {
				db = new SeqSeeDB();
			} catch (IOException e) {
				e.printStackTrace();
			}
		return db;
	}

	/**
	 * Release DB and reclaim memory
	 */
	public static void releaseDB()	{
		// Only the static reference is dropped, so the next getInstance parses the file again into
		// a new instance.
		db = null;
	}
	
	private SeqSeeDB() throws IOException {
		super(Config.getConfig().getStringValue("seqsee_db",DB_FILE), MODE.READ);
		// setDaemon must come before start, and start comes after super has parsed the file, so
		// the reload loop never races the first load.
		this.setDaemon(true);
		this.start();
	}
	
/**
 * Parse the command-line options
 * @param argc
 */
	public static void main(String[] argc)	{
		if (argc.length == 0)	{
			System.out.println("Options: -makePDB | -makeStructureDB | -num");
			return;
		}
		if (argc[0].equals("-num"))	{
			SeqSeeDB instance;
			try {
				instance = SeqSeeDB.getInstance();
				System.out.println("Size = "+instance.size());
				System.out.println(instance.getStats());
			} catch (BioException e) {
				e.printStackTrace();
			}
		}	else if (argc[0].equals("-makePDB"))	{
			PrintWriter writer = null;
			try {
				SeqSeeDB instance = SeqSeeDB.getInstance();
				String fileName = "nrPDB";
				writer = new PrintWriter(fileName);
				System.out.print("DB has " + instance.size() + " sequences");
				// Print in "stream" form.
				StructureAnnotatedSequence seq;
				// The database is its own iterator, starting from the iterator set when it was
				// constructed, so each instance is walked once here.
				SequenceIterator it = instance;
				while (it.hasNext()) {
					seq = (StructureAnnotatedSequence) it.nextSequence();
					// Zero-length sequences are left out of the FASTA-style output.
					if (seq.length() > 0)	{
						writer.println(">" + seq.getName());
						writer.println(seq.seqString());
					}
				}
				writer.close();
				SeqSeeDB.releaseDB();
				System.out.println("DB is in "+fileName);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			} finally {
				if (writer != null)
					writer.close();
			}
		}	else if (argc[0].equals("-makeStructureDB"))	{
			PrintWriter writer;
			try {
				SeqSeeDB instance = SeqSeeDB.getInstance();
				writer = new PrintWriter("structures.db");
				// Print in "stream" form.
				StructureAnnotatedSequence seq;
				SequenceIterator it = instance;
				while (it.hasNext()) {
					seq = (StructureAnnotatedSequence) it.nextSequence();
					writer.println(">" + seq.getName());
					writer.println(seq.getStructureAnnotation().seqString());
				}
				writer.close();
				SeqSeeDB.releaseDB();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (BioException e) {
				e.printStackTrace();
			}
		}	else
			System.out.println("Options: -makePDB | -makeStructureDB | -num");
	}
	
	/**
	 * Get a test sequence
	 */
	public static Sequence getTestSequence() throws IllegalIDException {
		if (db == null)  
			try {
				db = new SeqSeeDB();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IllegalIDException("Sequence DB could not be loaded: " + e.getMessage());
			}
		// In READ mode, lookup also tries the name with "_" appended, and then the file offsets
		// kept by the reader.
		return db.getSequence(DEFAULT_SEQUENCE);
	}

	/**
	 * Picks sequences at random from the range of indicies provided
	 * @param numToGet How many to return
	 * @param low Ignore sequences with indicies below this number
	 * @param high Ignore sequences with indicies above this number
	 * @return A List of randomly chosen sequences
	 */
	public List getRandomSequences(int numToGet, int low, int high)	{
		List seqList = new ArrayList();
		for (int i=0; i<numToGet; i++)	{
			// Picks an index in [low, high] with replacement, so duplicates are possible. Rounding
			// halves the weight of the ends: with low 0 and high 10, index 0 comes only from
			// values below 0.5, so 0 and 10 each have probability 1/20 and every other index 1/10.
			// Failed lookups are skipped, so the list can be shorter than numToGet.
			int random = (int)Math.round((Math.random()*(high-low))) + low;
			try {
				seqList.add((StructureAnnotatedSequence)getSequence(random));
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		return seqList;
	}

	/**
	 * Picks sequences at random DB
	 * @param numToGet How many to return
	 * @return A List of randomly chosen sequences
	 */
	public List getRandomSequences(int numToGet)	{
		// IDs run from 0 to size-1, so high is inclusive here.
		return getRandomSequences(numToGet, 0, sequences.size()-1);
	}
	
	public List getEvaluationSet(int numToGet)	{
		return getEvaluationSet(numToGet,0,1000);
	}
	
	public List<StructureAnnotatedSequence> getTrainingSet(int numToGet) {
		List<StructureAnnotatedSequence> seqList = new ArrayList<StructureAnnotatedSequence>();
		for (int i=0; i<numToGet*2; i+=2)	{
			try {
				// Takes every second ID from 1000: for numToGet 3, IDs 1000, 1002 and 1004.
				seqList.add((StructureAnnotatedSequence)getSequence(i+1000));
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		return seqList;
	}
	
	public List getEvaluationSet(int numToGet, int low, int high)	{
		List<StructureAnnotatedSequence> seqList = new ArrayList<StructureAnnotatedSequence>();
		for (int i=0; i<numToGet*3; i+=3)	{
			try {
				// Takes every third ID from low: for low 0 and numToGet 3, IDs 0, 3 and 6.
				seqList.add((StructureAnnotatedSequence)getSequence(i+low));
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		return seqList;
	}

	public List getEvaluationSet2(int numToGet, int low, int high, int interval)	{
		List<StructureAnnotatedSequence> seqList = new ArrayList<StructureAnnotatedSequence>();
		// The step becomes a random whole number below the given interval. With step 3, numToGet
		// 10 and high 100, the loop visits i = 0 to 27 and returns IDs low to low+27.
		interval = (int) (Math.random()*interval);
		
		for (int i=0; i<Math.min(numToGet*interval,high); i+=interval)	{
			try {
				seqList.add((StructureAnnotatedSequence)getSequence(i+low));
			} catch (BioException e) {
				e.printStackTrace();
			}
		}
		return seqList;
	}

	/**
	 * The run command provides the capacity to reload the DB from the file
	 * in case it changes on disk.
	 */
	public void run()	{
		Config config = Config.getConfig();
		final int INTERVAL_MINUTES = config.getIntValue("DB_RELOAD_INTERVAL", 60);
		// 60 minutes gives 3,600,000 ms between checks.
		final int INTERVAL_MILLIS = INTERVAL_MINUTES*60*1000;

		// Without this flag, run returns at once and the thread ends.
		boolean reloadDB = Config.getConfig().getBooleanValue("reload_seqsee_db");
		File f = new File(Config.getConfig().getStringValue("seqsee_db", DB_FILE));
		long time = f.lastModified();
		if (reloadDB)	{
			Logger logger = Logger.getLogger(SeqSeeDB.class);
			while (true)	{
				try	{
					// An interrupt is ignored, but the finally block still runs, so the file is
					// checked early.
					Thread.sleep(INTERVAL_MILLIS);
				} catch (InterruptedException e)	{
				} finally	{
				// Maybe reload DB
				f = new File(Config.getConfig().getStringValue("seqsee_db", DB_FILE));
				// Any change in the timestamp triggers a reload, including a move to an earlier
				// time. The path is read from the config again each pass.
				if (f.lastModified() != (time))	{
					logger.debug("DB File: "+f.toString());
					try	{
						reloadDB();
					}	catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The baseline moves on even if the reload failed, so it is not retried until the
				// file changes again.
				time = f.lastModified();
				}
			}
		}
	}

}
