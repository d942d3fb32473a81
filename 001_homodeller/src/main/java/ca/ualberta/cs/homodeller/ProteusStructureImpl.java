package ca.ualberta.cs.homodeller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomIterator;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.GroupIterator;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * An extension of BioJava's StructureImpl.
 *  
 * It stores the PDB string internally so that it is Serializable.
 * 
 * It also overrides the toPDB() method to write atom records with fixed-width
 * field alignment.
 */
public class ProteusStructureImpl extends StructureImpl implements Serializable {

	private static final long serialVersionUID = -5054816585456639985L;

        /**
         * Holds PDB text only for serialization. It is filled in writeObject and parsed back in
         * readObject.
         */
        private String pdb = null;
	
	public ProteusStructureImpl() {		
	}
	
	/**
	 * Creates a copy of the given structure.
	 * 
	 * @param strc BioJava Structure to be wrapped.
	 */
	public ProteusStructureImpl(Structure strc) {
		fromStructure(strc, false);
	}
	
	/**
	 * Creates a copy of the given structure.
	 * 
	 * @param strc BioJava Structure to be wrapped.
	 * @param first_model_only create this structure with only the first model of strc
	 */
	public ProteusStructureImpl(Structure strc, boolean first_model_only) {
		fromStructure(strc, first_model_only);
	}
	
	private void fromStructure(Structure strc, boolean first_model_only) {
		// The NMR flag is only ever set to true here, never cleared.
		if(strc.isNmr()) {
			this.setNmr(true);
		}
		
		this.setPDBCode(strc.getPDBCode());
		this.setName(strc.getName());
                this.setHeader(strc.getHeader());
                this.setConnections(strc.getConnections());		
		
		// deep copy of the chains
        for (int i = 0; i < strc.nrModels(); i++) {
            List<Chain> models = new ArrayList<Chain>();
            for(int j = 0; j < strc.size(i); j++) {
                models.add((Chain) strc.getChain(i, j).clone());
            }
            addModel(models);
            if (first_model_only) break;
        }
	}
	
	
	/**
	 * Writes the ATOM and HETATM records of this structure with fixed-width
	 * field alignment.
	 */
    public String toPDB() {
    	GroupIterator it = new GroupIterator(this);
    	StringBuilder strBuilder = new StringBuilder();
    	int atomCount = 0;
    	
    	// formatters for columns that require decimals
        DecimalFormat df3 = new DecimalFormat( "0.000" );
        DecimalFormat df2 = new DecimalFormat( "0.00" );
    	
        while (it.hasNext()) {
            Group g = (Group) it.next();
            String record = "";
            if(g.getType().equals("hetatm")) 
                record = "HETATM";
            else
                record = "ATOM  ";
            
            AtomIterator ait = new AtomIterator(g);
            String prev_chain = "";
            while (ait.hasNext()) {
                atomCount++;
                Atom a = (Atom) ait.next();
                
				String line = record;
				// The layout follows PDB columns. The record name takes columns 1-6 and the serial
				// 7-11. The full atom name, expected to be 4 characters, takes 13-16, and the
				// residue name 18-20. Column 22, the chain ID, is left blank. The residue number
				// takes 23-26, and x, y and z start at 31, each 8 wide with 3 decimals.
				line += alignRight("" + a.getPDBserial(), 5);
				line += " ";
				line += a.getFullName();
				line += " ";
				line += g.getPDBName();
				line += " ";
				line += " ";
				line += alignRight("" + g.getPDBCode(), 4);
				line += "    ";
				line += alignRight("" + df3.format(a.getX()), 8);
				line += alignRight("" + df3.format(a.getY()), 8);
				line += alignRight("" + df3.format(a.getZ()), 8);
				// Occupancy and temperature factor are each 6 wide with 2 decimals.
				line += alignRight("" + df2.format(a.getOccupancy()), 6);
				line += alignRight("" + df2.format(a.getTempFactor()), 6);
				
                strBuilder.append(line + "\n");
            }

        }
        return strBuilder.toString();
    }
    
	/**
	 * Pads on the left to len characters. A longer input keeps only its last len characters: "12"
	 * with 5 gives "   12", and "123456" with 5 gives "23456".
	 */
	private String alignRight(String in, int len) {
		String out = "";

		int spaces = len - in.length();

		for (int i = len; i > 0; i--) {
			if(i <= spaces) {
				out = " " + out;
			}
			else {
				out = in.charAt(in.length() - len + i - 1) + out;
			}
		}

		return out;
	}
    
	/*
	 * Methods below here are needed to ensure that classes from which we extend
	 * are Serializable.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	    // Convert to PDB string so that it remains Serializable. The standard writer is used, as
	    // it keeps the chain IDs and the models that toPDB() leaves out.
	    pdb = super.toPDB();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		
		// Re-create the structure from PDB string
		PDBFileParser pp = new PDBFileParser();
		// pdb is non-null here only because writeObject filled it before writing.
		StringReader sr = new StringReader(pdb);
		Structure structure = pp.parsePDBFile(new BufferedReader(sr));
		fromStructure(structure, false);
	}
}
