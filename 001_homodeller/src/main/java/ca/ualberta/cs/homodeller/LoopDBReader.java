/*
 * Builds Loop objects for the LoopDB from a text file in which a line starting with ">" opens a
 * loop and the following lines are its atom records. The fields current_loop and current_group
 * hold parser state across lines: the pending group is added to its loop, and the loop to the DB,
 * when the next header arrives or input ends. With lazy parsing, the default of the one-argument
 * constructor, only header metadata and each loop's file position are kept. fillInLoopInfo later
 * seeks to that position and parses the atoms of that one loop.
 */
package ca.ualberta.cs.homodeller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.NucleotideImpl;
import org.biojava.bio.structure.io.PDBParseException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.io.CountedBufferedReader;
import org.biojava.utils.io.RandomAccessReader;

/**
 * 
 * Reads a loop DB file.
 * 
 */
public class LoopDBReader {

	/**
	 * The loop DB.
	 */
	private LoopDB db;
	
	private Loop current_loop;
	private Group current_group;
	
	/**
	 * Residue names that fail amino-acid conversion but appear here get a NucleotideImpl group
	 * instead of being logged as unknown.
	 */
	private String [] nucleotides = {"C","G","A","T","U","I","+C","+G","+A","+T","+U","+I"};
	
	/**
	 * If true, then only the metadata is parsed (i.e. id, size, starting point, etc).
	 */
	private boolean lazyParsing = false;
	
	/** regex pattern for parsing
	 */
	private static String patternStr =
		"\\s+(\\d+)\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+(\\w+)\\s+([0-9.-]+)\\s+([0-9.-]+)\\s+([0-9.-]+)";
	/**
	 * Capture groups: 1 residue index, 2 residue name, 3 atom name, 5 residue type, 6 to 8 the x,
	 * y and z coordinates; group 4 is matched but not read.
	 */
	protected static Pattern pattern = Pattern.compile(patternStr);
	private static Logger logger = Logger.getLogger(LoopDBReader.class);
	
	public LoopDBReader(LoopDB db) {
		this(db, true);
	}

	public LoopDBReader(LoopDB db, boolean lazyParsing) {
		this.db = db;
		this.lazyParsing = lazyParsing;
	}
	
	/**
	 * Reads a file into the DB (the loop information is then stored in the LoopDB).
	 */
	public void parseDB(File file) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file.getAbsolutePath(), "r");
			RandomAccessReader rRead = new RandomAccessReader(raf);
				// A CountedBufferedReader is passed so the BufferedReader overload can record a
				// file pointer for each loop.
				parseDB(new CountedBufferedReader(rRead));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads a PDB file over an InputStream into the DB.
	 */
	public void parseDB(InputStream inputStream) {
		try {
			parseDB(new BufferedReader(new InputStreamReader(inputStream)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a PDB file over a BufferedReader into the DB.
	 */
	public void parseDB(BufferedReader buf) throws IOException {
		current_group = null;
		logger.debug("Reading Loop DB...");
		try {
			String line = buf.readLine();
			if (line == null) {
				throw new IOException(
						"could not parse PDB File, BufferedReader returns null!");
			}

			while (line != null) {
				if (line.length() > 0) {
					if (line.startsWith(">")) {
						pdb_RECORD_Handler(line);
						if (buf instanceof CountedBufferedReader) {
							// The pointer is taken just after the header line, at the start of the
							// loop's atom lines; input read from a plain stream records none.
							current_loop.setFileIndex(((CountedBufferedReader)buf).getFilePointer());
						}
						current_loop.setInitialized(!lazyParsing);
						
					} else {
						
						// don't waste time parsing what we don't need to.
						if (lazyParsing) {
							// In lazy mode every line other than a header is skipped, comment
							// lines included.
							line = buf.readLine(); 
							continue;	
						}
						
						if (line.startsWith("*")) {
							// commented line, skipped
							line = buf.readLine(); 
							continue;
						}

						pdb_ATOM_Handler(line);
					}
				}

				line = buf.readLine();
			}

			// The last group and loop have no following header to flush them, so they are added
			// here.
			if (current_group != null)
				current_loop.addGroup(current_group);
			
			if (current_loop != null) {
				db.addLoop(current_loop);	
				if (current_loop.getInitialized()) {
					cleanupLoop(current_loop);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a line the regex does not match or a bad number, surfaces as
			// this IOException without its cause.
			throw new IOException("Error parsing Loop DB");
		}
		logger.debug("Done");
	}

	/**
	 * Flushes the previous loop first. A header ">12:8" gives loop number 12 and length 8; fields
	 * after the second are ignored.
	 */
	private void pdb_RECORD_Handler(String line) {
		if (current_group != null) {
			current_loop.addGroup(current_group);
			current_group = null;
		}
		if (current_loop != null) {
			db.addLoop(current_loop);	
			if (current_loop.getInitialized()) {
				cleanupLoop(current_loop);
			}
		}
		current_loop = new Loop();

		String sizeTokens[] = line.replace(">", "").split(":");
		current_loop.setLoopNumber(Integer.parseInt(sizeTokens[0]));
		current_loop.setLoopLength(Integer.parseInt(sizeTokens[1]));	
	}

	private void pdb_ATOM_Handler(String line) throws PDBParseException {

		Matcher m1 = pattern.matcher(line);
		// The result of find is not checked; on a line with no match the group calls throw.
		m1.find();
		
		AtomImpl atom = new AtomImpl();
		
		String amIndex = m1.group(1);
		
		String aminoName = m1.group(2);

		// The full atom name is read from fixed columns shifted by how far the index exceeds three
		// digits: index "1234" gives shift 1 and columns 9 to 12, index "12" gives shift -1.
		int shift = amIndex.length() - 3;

		atom.setFullName(line.substring(8 + shift, 12 + shift).replace('\t',' '));
		atom.setName(m1.group(3));
		
		double x = Double.parseDouble(m1.group(6));
		double y = Double.parseDouble(m1.group(7));
		double z = Double.parseDouble(m1.group(8));
		double[] coords = new double[3];
		coords[0] = x;
		coords[1] = y;
		coords[2] = z;
		atom.setCoords(coords);

		Character aminoCode;
		try {
			aminoCode = HomodellerUtils.convert_3code_1code(aminoName);
		} catch (IllegalSymbolException ise) {
			// Unknown names become a null code, and so a nucleotide group, when listed as
			// nucleotides; otherwise they are logged and coded 'x'.
			if (isNucleotide(aminoName)) {
				aminoCode = null;
			} else {
				logger.error("unknown amino acid "+aminoName);
				aminoCode = 'x';
			}
		}

		if (current_group == null) {
			current_group = getNewGroup(aminoCode,m1.group(5));
			current_group.setPDBCode(amIndex);
			current_group.setPDBName(aminoName);
		}
		// A change of residue index closes the group; consecutive atoms with the same index share
		// one group.
		if (!amIndex.equals(current_group.getPDBCode())) {
			current_loop.addGroup(current_group);
			current_group = getNewGroup(aminoCode,m1.group(5));
			current_group.setPDBCode(amIndex);
			current_group.setPDBName(aminoName);
		}
		current_group.addAtom(atom);
	}
	
	/**
	 * Fills in information for the given loop by reading from the DB. A
	 * reader over the DB file stores marks in the file corresponding to
	 * the beginning of each loop, and if this loop had its information
	 * elided, it is re-read from the file.
	 */
	public void fillInLoopInfo(File file, Loop loopToUse) throws IOException {
		
		RandomAccessReader rRead = new RandomAccessReader(new RandomAccessFile(
				file.getAbsolutePath(), "r"));
		CountedBufferedReader buf  = new CountedBufferedReader(rRead);
		
		// The seek happens before the buffered reader reads anything, so the first line read is
		// the loop's first atom line.
		rRead.seek(loopToUse.getFilePointer());
		current_loop = loopToUse;
		String line;
		
		while ((line = buf.readLine()) != null) {
			
			if (line.length() == 0 || line.startsWith("*")) continue;	
			
			// Reaching the next loop's header ends this loop, so only its own atom lines are
			// parsed.
			if (line.startsWith(">")) {
				if (current_group != null) {
					current_loop.addGroup(current_group);
					current_group = null;
				}
				buf.close();
				loopToUse.setInitialized(true);
				cleanupLoop(this.current_loop);
				return;
			}

			try {
				pdb_ATOM_Handler(line);
			} catch (PDBParseException e) {
				e.printStackTrace();
			}
		}
		buf.close();
		loopToUse.setInitialized(true);
		cleanupLoop(this.current_loop);
	}

	/**
	 * Renumbers the atom serials and group codes of the loop sequentially.
	 */
	private void cleanupLoop(Loop current_loop) {
		// Serials run from 0 across the whole loop and each group code becomes its list index: two
		// groups of four atoms get serials 0 to 7 and codes "0" and "1".
		int serial = 0;
		List<Group> groups = current_loop.getGroups();
		for (int i = 0; i < groups.size(); i++) {
			Group g = (Group) groups.get(i);
			g.getPDBCode();
			List<Atom> atoms = g.getAtoms();
			for (Atom atom : atoms) {
				atom.setPDBserial(serial++);
			}
			g.setPDBCode(String.valueOf(i));
		}
	}
	
	/**
	 * The name is trimmed and must equal an entry exactly, so "+A" matches but "A+" does not.
	 */
	protected boolean isNucleotide(String aminoName) {
		for (String nuc : nucleotides) {
			if (aminoName.trim().equals(nuc))
				return true;
		}
		return false;
	}
	
	/**
	 * A non-null code gives an amino-acid group carrying the regex's residue-type field; a null
	 * code gives a nucleotide group with no type.
	 */
	private Group getNewGroup(Character aminoCode,String residueType) {
		Group g;
		if (aminoCode != null) {
			g = new LoopResidueGroup();
			((LoopResidueGroup) g).setAminoType(aminoCode);
			((LoopResidueGroup) g).setResidueType(residueType);
		} else {
			g = new NucleotideImpl();
		}
		return g;
		
	}
	
}
