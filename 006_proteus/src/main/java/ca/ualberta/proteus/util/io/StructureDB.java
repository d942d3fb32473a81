package ca.ualberta.proteus.util.io;

import ca.ualberta.proteus.logging.ProteusLogger;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.FeatureFilter;
import org.biojava.bio.seq.FeatureHolder;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.db.SequenceDB;
import org.biojava.utils.ChangeListener;
import org.biojava.utils.ChangeType;

/**
 * A database of structure-annotated sequences parsed from a file.
 *
 * In READ mode the sequences are read lazily, using the file offsets
 * kept by the StructureDBReader.
 */
public class StructureDB extends Thread implements
		SequenceIterator, SequenceDB, Cloneable {

	private static final String DB_NAME = "Vadar-Annotated Secondary Structure Sequence Database";
	private File db_file;
	/**
	 * Keyed by name, so iteration is in name order. In READ mode values stay null until a sequence
	 * is fetched from the file. This map and idToSequence always have the same size.
	 */
	protected TreeMap<String,Sequence> sequences = new TreeMap<String,Sequence>();
	/**
	 * Parse-order id to name; ids run from 0 to id-1.
	 */
	protected TreeMap<Integer,String> idToSequence = new TreeMap<Integer,String>();
	protected Iterator<String> sequenceIterator;
	private boolean writeComments = true;
	
	private static ProteusLogger logger = ProteusLogger.getLogger();
	// Reading mode
	private MODE mode;
	// Counter for number of sequences
	private int id = 0;
	
	private StructureDBReader reader;
	
	
	/**
	 * Creates an empty database in the given mode.
	 * @param mode How the database is opened
	 */
	public StructureDB(MODE mode)	{
		this.mode = mode;
	}
	
	/**
	 * Loads immediately (not in separate thread).  Looks for the file
	 * on disk and in the classpath.
	 * @param file Location of file to parse into database
	 */
	public StructureDB(File file, MODE mode) throws IOException	{
		this.mode = mode;
		this.db_file = file;
		this.reloadDB();
		this.sequenceIterator = sequences.keySet().iterator();
	}

	/**
	 * Loads immediately (not in separate thread).  Looks for the file
	 * on disk and in the classpath.
	 * @param filename Location of file to parse into database
	 */
	public StructureDB(String filename, MODE mode) throws IOException	{
		this(new File(filename), mode);
	}
	
	/**
	 * Add sequence without an annotation
	 * @param name
	 */
	void addEmptySequence(String name)	{
		// Sequence is null
		if (!sequences.containsKey(name))
			idToSequence.put(id++, name);
		// A null value marks a sequence known only by its file offset; getSequence fetches it on
		// first use.
		sequences.put(name, null);
		assert (sequences.size() == idToSequence.size());
	}
	
	public void clear()	{
		sequences.clear();
		idToSequence.clear();
		// Ids restart at 0 so a reload numbers sequences from scratch.
		id = 0;
	}
	
	/**
	 * Reloads the contents of this DB from disk. Not fault-tolerant, exceptions will be thrown
	 * if something goes wrong.
	 * @throws IOException
	 */
	protected void reloadDB() throws IOException {
		// A fresh reader each time drops the file offsets of the previous load. Only READ mode
		// asks for lazy parsing, and the reader turns it off for any stream that is not a plain
		// file.
		reader = new StructureDBReader(this, (mode == MODE.READ));
		// Get the contents of the database file
		InputStream inputStream=findInputStream();
		try {
			reader.parseDB(inputStream);
		}finally {
			// Closed even when parsing throws, so a failed reload does not leave the stream open.
			inputStream.close();
		}
	}
	/**
	 * Creates a clone of the DB, without loading new sequences from file.
	 * @param template
	 */
	@SuppressWarnings("unchecked")
	private StructureDB(StructureDB template) {
		this.db_file=template.db_file;
		// Copies the entries into this object's own maps; the Sequence objects and the reader are
		// shared with the template.
		for (String seqName : template.sequences.keySet()) {
			sequences.put(seqName, template.sequences.get(seqName));
		}
		for (Integer id : template.idToSequence.keySet()) {
			idToSequence.put(id, template.idToSequence.get(id));
		}
		this.sequenceIterator = sequences.keySet().iterator();
		this.mode = template.mode;
		this.reader = template.reader;
		this.id = template.id;
	}


	/**
	 * Lookup order: file on disk, classpath resource at the absolute path, classpath resource at
	 * the root, then disk again. If none opens, IllegalArgumentException.
	 */
	private InputStream findInputStream() {
		InputStream is = null;
		InputStream in = null;
		// Try loading it as a file, then try loading it as a resource in this class's package. If both fail, throw an exception.
		try {
			is = new FileInputStream(db_file);
			logger.debug("Using DB file "+new File("").getAbsolutePath()+"/"+db_file);
		} catch (FileNotFoundException e2) {
			// All is well, the next load attempt may succeed.
		}
		if(is==null) {
			is=getClass().getResourceAsStream(db_file.getAbsolutePath());
			if (is!=null)
				logger.debug("Using DB file "+getClass().getResource(db_file.getAbsolutePath()).getPath());
		}
		if(is==null) {
			is=getClass().getResourceAsStream("/"+db_file);
			if (is!=null)
				logger.debug("Using DB file "+getClass().getResource("/"+db_file).getPath());
		}
		if(is==null) try {
			is=new FileInputStream(db_file);
		}catch(FileNotFoundException fileNotFound) {
			// All is well, the next exception should catch this.
		}
		if(is==null) {
			throw new IllegalArgumentException(db_file +" is not in the classpath.  try adding \".\"");
		}

		// Not gzipped: reopen and read it as plain text
		try  {
			in = new GZIPInputStream(is);
		}catch(IOException e) {
			// GZIPInputStream throws IOException on input without a gzip header after reading from
			// it, so the stream is closed and reopened from the start. The reopen tries the
			// classpath first, then disk, and returns null if neither opens.
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			in=this.getClass().getResourceAsStream(db_file.getAbsolutePath());
			if(in == null )
				in=this.getClass().getResourceAsStream("/"+db_file);
			if(in == null )
				try {
					in=new FileInputStream(db_file);
				} catch (FileNotFoundException e3) {
				}
		}
		// A gzip stream is never a FileInputStream, so compressed files are always parsed eagerly.
		return in;
	}

	public boolean hasNext() {
		return sequenceIterator.hasNext();
	}

	public Sequence nextSequence() throws NoSuchElementException, BioException {
		// getSequence also fetches a sequence that lazy reading has not loaded yet
		return getSequence(sequenceIterator.next());
	}

	/**
	 * Returns how many sequences are in this database.
	 */
	public int size() {
		return sequences.size();
	}

	public String getDBName() {
		return DB_NAME;
	}

	public Sequence getSequence(String s) throws IllegalIDException {
		Sequence rv = null;
		if (mode == MODE.READ)	{
			// First see if the sequence is currently loaded
			if (rv == null)	rv = sequences.get(s);
			// Also tries the name with a trailing "_", the form writeDB gives four-character
			// names.
			if (rv == null)	rv = sequences.get(s+"_");
			if (rv != null)
				return rv;
			else	{
				// Try to get sequence from file
				rv = reader.fetchSequence(db_file, s);
				if (rv == null)	{
					// Sequence truly does not exist in file
					throw new IllegalIDException("Sequence with ID " + s + " does not exist in " + db_file);
				}
				return rv;
			}
		}	else	{
			// Also try the name padded with an underscore
			if (rv == null)	rv = sequences.get(s);
			if (rv == null)	rv = sequences.get(s+"_");
			if (rv == null) throw new IllegalIDException("Sequence with ID " + s + " does not exist in " + db_file);
			return rv;
		}
	}

	/**
	 * Fetch a sequence based on an arbitrary integer ID.  This ID reflects the order in which the
	 * feature was parsed.
	 * @param ID
	 * @return
	 * @throws BioException
	 */
	public Sequence getSequence(int ID) throws BioException	{
		String name = this.idToSequence.get(ID);
		if (name == null)	throw new IllegalIDException("Sequence with ID " + ID + " does not exist in " + db_file);
		return this.getSequence(name);
	}
	
	/**
	 * Returns all the sequences in the database. In READ mode those not fetched yet are fetched
	 * from the file first.
	 */
	public Collection<Sequence> getAllSequences() {
		for (String name : sequences.keySet())
			if (sequences.get(name) == null) sequences.put(name, reader.fetchSequence(db_file, name));
		return sequences.values();
	}

	public void addSequence(Sequence sequence) {
		assert(sequence.getName()!=null);
		// A new name gets the next id; replacing an existing name keeps its id, so both maps stay
		// the same size.
		if (!sequences.containsKey(sequence.getName()))
			idToSequence.put(id++, sequence.getName());
		sequences.put(sequence.getName(), sequence);
		assert (sequences.size() == idToSequence.size());
	}

	public boolean containsSequence(String s) {
		return (sequences.containsKey(s))||sequences.containsKey(s+"_");
	}

	public void removeSequence(String s) throws IllegalIDException {
		if(sequences.remove(s)==null)
			throw new IllegalIDException("Sequence with ID " + s + " does not exist in " + db_file);
		idToSequence.values().remove(s);
	}

	public synchronized void writeDB(File file) throws FileNotFoundException {
		PrintStream out = new PrintStream(file);
		try {
			writeDB(out);
		} finally {
			out.close();
		}
	}

	public synchronized void writeDB(PrintStream writer) {
		writeDB(writer, false);
	}

	public synchronized void writeDB(PrintStream writer, boolean uppercase) {
		// READ mode may hold null placeholders rather than loaded sequences, so writing is
		// refused.
		if(mode == MODE.READ)
			throw new IllegalStateException("Database was not opened for writing!");
		for(String seqName : sequences.keySet()) {
			Sequence sequence=sequences.get(seqName);
			// Exactly four-character names get a trailing "_", e.g. "1ABC" becomes "1ABC_".
			if(seqName.length()==4) {
				seqName=seqName+"_";
			}
			writer.println(">"+seqName);
			// These lines start with '#', which the reader strips as comments when parsing
			// eagerly.
			if(writeComments) {
				writer.println("#BRKHAVN ID: "+seqName);
				writer.println("#NUM RESIDU: "+sequence.length());
			}
			writer.println();

			String seqStr=sequence.seqString();
			String structStr=null;
			if(sequence instanceof StructureAnnotatedSequence) {
				structStr=((StructureAnnotatedSequence)sequence).getStructureAnnotation().seqString();
				if(uppercase) {
					// Upper-casing turns "Sc" into "SC", so that pair is restored afterwards.
					structStr = structStr.toUpperCase().replaceAll("SC","Sc");
				}
			}
			// Each block is one line of up to 50 residues, then the matching annotation line, then
			// a blank line; the reader expects the annotation directly after each residue line.
			for(int i=0;i<sequence.length();i+=50) {
				assert(structStr!=null);
				assert(structStr.length()==seqStr.length());
				String line=seqStr.substring(i, Math.min(i+50,seqStr.length()));
				// A space follows every run of 10 word characters, so 50 residues print as five
				// groups of 10; the reader removes these spaces when parsing.
				line=line.replaceAll("(\\w{10})","$1 ");
				writer.println(line);
				line = structStr.substring(i, Math.min(i+50,seqStr.length()));
				line = line.replaceAll("(\\w{10})","$1 ");
				writer.println(line);
				writer.println();
			}
		}

	}

	public void addChangeListener(ChangeListener changeListener) {
	}

	public void addChangeListener(ChangeListener changeListener,
			ChangeType changeType) {
	}

	public void removeChangeListener(ChangeListener changeListener) {
	}

	public void removeChangeListener(ChangeListener changeListener,
			ChangeType changeType) {
	}

	public boolean isUnchanging(ChangeType changeType) {
		// Change listeners are never stored or notified, and every change type is reported as
		// unchanging.
		return true;
	}

	public Set ids() {
		return sequences.keySet();
	}
	
	public SequenceIterator sequenceIterator() {
		// Resets the shared cursor and returns this object, so callers never get independent
		// iterators.
		sequenceIterator = sequences.keySet().iterator();
		return this;
	}

	public FeatureHolder filter(FeatureFilter featureFilter) {
		return null;
	}

	/**
	 * Command-line entry point.  With no arguments, loads pdbstruct.fa and
	 * prints its contents; with -size followed by a file, prints the number of
	 * sequences in it; otherwise loads the given file and writes its protein
	 * sequences to tmPDB.
	 * 
	 * @param argc parameters specifying the database file to open 
	 * @throws IOException
	 * @throws BioException
	 */
	public static void main(String[] argc) throws IOException, BioException {
		if (argc.length == 0) {
			StructureDB db = new StructureDB("pdbstruct.fa", MODE.READWRITE);
			logger.debug("DB has "+db.size()+" sequences");
			SequenceIterator it = db;
			while(it.hasNext()) {
				try {
					logger.debug(it.nextSequence().toString());
				}catch(BioException e) {
					e.printStackTrace();
				}
			}
			db.writeDB(System.out);
		}
		else if(argc[0].equals("-size")) {
			// Without a file after -size, "-size" itself is used as the file name.
			StructureDB db = new StructureDB(argc.length > 1 ? argc[1] : argc[0], MODE.READ);
			System.out.print("DB has " + db.size() + " sequences");
		} else {
			StructureDB db = new StructureDB(argc[0],MODE.WRITE);
			PrintWriter writer;
			writer = new PrintWriter("tmPDB");
			System.out.print("DB has " + db.size() + " sequences");
			// Print in "stream" form.
			StructureAnnotatedSequence seq;
			SequenceIterator it = db;
			while (it.hasNext()) {
				seq = (StructureAnnotatedSequence) it.nextSequence();
				writer.println(">" + seq.getName());
				writer.println(seq.seqString());
			}
			writer.close();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public StructureDB clone() {
		return new StructureDB(this);
	}

	public DatabaseStatistics getStats() throws BioException {
		DatabaseStatistics dbStats = new DatabaseStatistics();
		new StructureTools();
		// Rewinds the shared cursor; afterwards it is at the end.
		this.reset();
		StructureAnnotatedSequence sequence=null;
		SequenceIterator it=sequenceIterator();
		while(it.hasNext()) {
			sequence=(StructureAnnotatedSequence) it.nextSequence();
			String sl = sequence.getStructureAnnotation().seqString().toUpperCase();
			for (int i=0; i<sl.length(); i++)	{
				char c = sl.charAt(i);
				switch (c)	{
				case 'E': dbStats.strand++; break;
				case 'H': dbStats.helix++; break;
				case 'C': dbStats.coil++; break;
				// After upper-casing, every annotation character must be E, H or C; any other
				// aborts the whole count.
				default: throw new RuntimeException("Wrong character");
				}
				dbStats.numResidues++;
			}
		}
		dbStats.normalize();
		return dbStats;
	}

	public void reset() {
		sequenceIterator=sequences.keySet().iterator();
	}

	/**
	 * This class is designed to provide some stats about proteins
	 * 
	 *
	 */
	public static class DatabaseStatistics	{
		public double coil;
		public double helix;
		public double strand;	
		public int numResidues;

		public String toString() {
			String result = "";
			result += "Total number of residues = "+numResidues+"\n"; 

			result += "Helix = "+helix+"\n"; 
			result += "Coil = "+coil+"\n"; 
			result += "Strand = "+strand+"\n";
			return result;
		}

		public void normalize() {
			// Example: 30 E, 50 H and 20 C give strand 0.3, helix 0.5, coil 0.2. With no residues,
			// total is 0 and every fraction becomes NaN.
			double total = coil + helix + strand;
			coil /= total;
			helix /= total;
			strand /= total;
		}
	}

	public boolean isWriteComments() {
		return writeComments;
	}

	public void setWriteComments(boolean writeComments) {
		this.writeComments = writeComments;
	}
	
	/**
	 * Specifies the way in which the sequence databases is to be opened
	 *
	 */
	public static enum MODE	{
		/**
		 * Lazy only when the file is opened as a plain uncompressed file; otherwise everything is
		 * loaded.
		 */
		READ,			// Lazy load
		READWRITE,	// All read into memory
		WRITE				// Accepts new sequences
	}
}
