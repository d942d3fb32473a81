package ca.ualberta.proteus.util.io;

import ca.ualberta.proteus.logging.ProteusLogger;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.io.CountedBufferedReader;
import org.biojava.utils.io.RandomAccessReader;

public class StructureDBReader {
	private StructureDB db;
	private boolean lazyParsing;
	private ProteusLogger logger = ProteusLogger.getLogger();

	// File offsets of each sequence, allowing lazy parsing of the file
	// into individual Sequence objects
	protected Map<String, Long> filePointers = new HashMap<String, Long>();
	
	public StructureDBReader(StructureDB db)	{
		this(db, true);
	}
		
	public StructureDBReader(StructureDB db, boolean lazyParsing)	{
		this.db = db;
		this.lazyParsing = lazyParsing;
	}
	
	/**
	 * Parses the contents of the InputStream.  If it is not a FileInputStream, or lazy parsing is off,
	 * then all sequences are loaded immediately into memory.  Otherwise only the file offsets are
	 * recorded and sequences are parsed on demand.
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	public void parseDB(InputStream inputStream) throws IOException	{
		// Offsets are only meaningful for a raw file, so any other stream, gzip or classpath,
		// switches this reader to eager parsing for good.
		if(!(inputStream instanceof FileInputStream)) 
			lazyParsing = false;

		logger.log("Reloading structure DB...");
		long currentTime=System.currentTimeMillis();
		db.clear();
		CountedBufferedReader reader = new CountedBufferedReader(new InputStreamReader(inputStream));
		StringBuilder proteinString=null, annotationString=null;
		String name=null;
		long currentFilePointer=0;
		String line=null;
		while((line=reader.readLine())!=null) {
			if (!lazyParsing)	{
				// Comment stripping and trimming happen only when parsing eagerly; in lazy mode a
				// header is recognized only if '>' is the first character of the raw line.
				if(line.indexOf('#')!=-1) {
					line=line.substring(0, line.indexOf('#'));
				}
				line=line.trim();
			}
			// Blank and one-character lines are skipped.
			if(line.length()>1) {
				if(line.charAt(0)=='>') {
					// A record is kept only if its residue text, spaces included, is longer than 4
					// characters; shorter records are dropped.
					if(proteinString!=null && proteinString.length()>4 && !lazyParsing) {
						endSequence(proteinString, annotationString, name);
					}
					name=line.substring(1).trim();
					if (!lazyParsing)	{
						proteinString=new StringBuilder(100);
						annotationString=new StringBuilder(100);
					}
					// The offset is where the header line starts, taken from the reader's count
					// after the previous line.
					if (lazyParsing && (inputStream instanceof FileInputStream))	{
						filePointers.put(name, currentFilePointer);
						// Add a place-holder
						db.addEmptySequence(name);
					}
						
				} else	{	// Skip the parsing
					if (!lazyParsing)	{
						if(proteinString==null || annotationString==null) {
							throw new IOException("Incorrect file format");
						}
						proteinString.append(line);
						// The line right after each residue line is its annotation, read without
						// comment stripping or trimming.
						annotationString.append(reader.readLine());
					}
				}
			}
			// Updated after every line, including the annotation line read inside the loop, so it
			// always points past everything consumed.
			currentFilePointer = reader.getFilePointer(); 
		}
		// Flushes the last record; in lazy mode nothing was buffered, so this does nothing.
		if(proteinString!=null && proteinString.length()>4) {
			endSequence(proteinString, annotationString, name);
		}
		logger.log(String.format("Done (%s ms)", System.currentTimeMillis()-currentTime));
	}

	private Sequence endSequence(StringBuilder proteinString,
			StringBuilder annotationString, String name) {
		if(proteinString!=null) {
			despace(proteinString);
			despace(annotationString);
			StructureAnnotatedSequence annotatedSequence;
			try {
				annotatedSequence = new StructureAnnotatedSequence(proteinString, annotationString, name);
				db.addSequence(annotatedSequence);
				return annotatedSequence;
			} catch(IllegalSymbolException e) {
				// An invalid record is reported and dropped; null is returned and the database is
				// unchanged.
				System.err.println("Protein with ID "+name+" is invalid");
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Only plain spaces are removed, such as the ones writeDB inserts every 10 characters.
	 */
	private void despace(StringBuilder proteinString) {
		int i=0;
		while(i<proteinString.length()) {
			if(proteinString.charAt(i)==' ') {
				proteinString.deleteCharAt(i);
			}else {
				i+=1;
			}
		}
	}
	
	public Sequence fetchSequence(File file, String sequenceID)	{
		// Find the sequence's offset in the file, then parse it up to the
		// start of the next sequence
		Long filePointer = filePointers.get(sequenceID);
		if (filePointer == null)	{
			// Try again with a different name
			for (String s : filePointers.keySet())	{
				// Prefix match, so "1ABC" finds "1ABC_". If several keys match, the last one in
				// HashMap order wins, and that order is unspecified.
				if (s.startsWith(sequenceID))	{
					filePointer = filePointers.get(s);
				}
			}
		}
		// Sequence definitely does not exist in the list
		if (filePointer == null)	return null;
		
		try {
			// The file is reopened for each fetch and must be the uncompressed file the offsets
			// were taken from.
			RandomAccessReader reader = new RandomAccessReader(new RandomAccessFile(file, "r"));
			String line;
			CountedBufferedReader buf=new CountedBufferedReader(reader);
			try  {
				// Move the pointer to the beginning of the sequence interval.
				reader.seek(filePointer);
				StringBuilder proteinString=new StringBuilder(),
											annotationString=new StringBuilder();
				String name = null;
				while((line=buf.readLine())!=null) {
					if (line.indexOf('#')!=-1) {
						line=line.substring(0, line.indexOf('#'));
					}
					line=line.trim();
					if (line.length()>1) {
						if (line.charAt(0)=='>') {
							// At a new sequence, if we just finished one, can end parsing
							if (name != null)
								return proteinString.length() > 4 ? endSequence(proteinString, annotationString, name) : null;
							name=line.substring(1);
						}else {
							proteinString.append(line);
							annotationString.append(buf.readLine());
						}
					}
				}
				if(proteinString!=null && proteinString.length()>4) {
					return endSequence(proteinString, annotationString, name);
				}
			}finally {
				reader.close();
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Counts recorded offsets only, so it is 0 after eager parsing.
	 */
	public int size()	{
		return filePointers.size();
	}
}
