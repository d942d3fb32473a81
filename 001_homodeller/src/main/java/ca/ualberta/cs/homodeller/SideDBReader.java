package ca.ualberta.cs.homodeller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.io.PDBParseException;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * 
 * This class parses a side chain database file into a SideDB.
 * 
 */
public class SideDBReader extends LoopDBReader {

	private SideDB db;
	private static Logger logger = Logger.getLogger(SideDBReader.class);
	
	/*
	 * The regular expressions for record and atom lines
	 */
	private static String recordpatternStr = "\\s*(\\w+)\\s+([0-9.-]+)\\s+B\\s+([0-9.-]+)\\s+C\\s+([0-9.-]+)\\s+H\\s+([0-9.-]+)";
	private static Pattern recordPattern = Pattern.compile(recordpatternStr);
	/**
	 * Group 3 is the residue name, 4 the residue number, and 5-7 the coordinates.
	 */
	protected static String atomPatternStr = "ATOM.*(\\d+)\\s+(\\w+)\\s+(\\w+)\\s+(\\d+)\\s+([0-9.-]+)\\s+([0-9.-]+)\\s+([0-9.-]+).*";
	protected static Pattern atomPattern = Pattern.compile(atomPatternStr);
	
	private SideChain current_sidechain;
	
	public SideDBReader(SideDB db) {
		super(null);
		this.db = db;
	}
	
	/**
	 * Parses a side chain database file, and puts the side chain
	 * data into the supplied SideDB object.
	 * 
	 * @param filename
	 */
	public void parseDB(File filename) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
			this.parseDB(reader);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void parseDB(BufferedReader reader) throws IOException {
		// Reset so that this reader can parse another stream.
		current_sidechain = null;
		try {
			
			String line = reader.readLine();
			
			if(line == null) {
				throw new IOException("could not parse PDB File, BufferedReader returns null!");
			}
			
			while (line != null) {
				// A line starting with ">" starts a new side chain. Lines that match neither
				// pattern are ignored.
				if (line.startsWith(">")) {
					pdb_RECORD_Handler(line);
				} else if (line.matches(atomPatternStr)) {
					pdb_ATOM_Handler(line);
				}
				
				line = reader.readLine();
			}
			
			// add the last side chain, as the EOF has been reached!
			if (current_sidechain != null) {
				db.addLoop(current_sidechain);
			}
		} catch (Exception e) {
        	e.printStackTrace();
        	// Any parse error becomes an IOException. Side chains already added stay in db.
        	throw new IOException("Error parsing Loop DB");
		}
	}

	/**
	 * Each side chain in the DB is started by a record like this:
	 * 
	 * > VAL -65.4 B 0.0 C 0.6 H -8.8
	 * 
	 * @param record
	 */
	private void pdb_RECORD_Handler(String record) throws IllegalSymbolException {
		if (current_sidechain != null) {
			db.addLoop(current_sidechain);
			current_sidechain = null;
		}
		
		current_sidechain = new SideChain();
		
		Matcher recordMatcher = recordPattern.matcher(record);
		// The find result is not checked. A header without a match throws on group(), and parseDB
		// reports that as an IOException.
		recordMatcher.find();
		// The three-letter name gives the one-letter type, so "LYS" gives 'K'.
		current_sidechain.setAminoType(HomodellerUtils.convert_3code_1code(recordMatcher.group(1)));
		current_sidechain.setAngle(Double.parseDouble(recordMatcher.group(2)));
		
	}
	
	/**
	 * This handler handles atom records and adds them to the current
	 * side chain.
	 */
	private void pdb_ATOM_Handler(String line) throws PDBParseException {
		Matcher atomPointsMatcher = atomPattern.matcher(line);
		atomPointsMatcher.find();

		AtomImpl atom = new AtomImpl();
		// Columns 13-16 keep their padding for toPDB's name field. A line shorter than 16
		// characters throws.
		atom.setFullName(line.substring(12, 16));
		atom.setName(atomPointsMatcher.group(2));

		double x = Double.parseDouble(atomPointsMatcher.group(5));
		double y = Double.parseDouble(atomPointsMatcher.group(6));
		double z = Double.parseDouble(atomPointsMatcher.group(7));

		double[] coords = new double[3];
		coords[0] = x;
		coords[1] = y;
		coords[2] = z;
		atom.setCoords(coords);
		
		String groupPDBcode = atomPointsMatcher.group(4);
		String pdbName = atomPointsMatcher.group(3);
		
		// Some check to account for weird pdb names
		Character aminoType;
		try {
			aminoType = HomodellerUtils.convert_3code_1code(pdbName);
		} catch (IllegalSymbolException e) {
			if (!isNucleotide(pdbName)) {
				logger.error("unknown amino acid " + pdbName);

				aminoType = 'x';
			} else {
				aminoType = null;
			}
		}
		
		// Do some checking
		assert aminoType != null;
		assert aminoType.equals(current_sidechain.getAminoType()) :
			"Amino code doesn't match group's";
		 
		assert current_sidechain != null : "Side chain is null";
		// The PDB code and name are updated whenever the residue number changes, so each side
		// chain takes them from its own atoms.
		if(!groupPDBcode.equals(current_sidechain.getPDBCode())) {
			current_sidechain.setPDBCode(groupPDBcode);
			current_sidechain.setPDBName(pdbName);
		} 
		current_sidechain.addAtom(atom);

	}	
}
