/*
 * Provides shared behaviour for gaps whose start and end are boundary positions in a gapped
 * alignment view: ordering, equality, hashing, length, and finding the residues at the fixed N-
 * and C-terminal anchor positions in a built structure. Each anchor lookup turns a 1-based view
 * position into a source position with viewToSource, then reads the group at that position minus
 * one from chain 0. Along the way it logs space-padded marker lines so the position can be lined
 * up under the printed sequences. The loop coil length counts the non-gap query characters that
 * lie strictly between the two anchors.
 */
package ca.ualberta.cs.homodeller;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 *  Abstract base class for a gap in a protein sequence.
 *  
 */

public abstract class AbstractGap implements Gap {
	private Logger logger = Logger.getLogger(SimpleGap.class);
	private Gap.Type type;
	
	
	/**
	 * Orders by start and then by end; a larger start, or an equal start with a larger end, gives
	 * 1, so (3,7) sorts before (3,9), which sorts before (4,5).
	 */
	public int compareTo(Gap o) {
		if (getStart() < o.getStart()) return -1;
		else if (getStart() == o.getStart()) {
			if (getEnd() < o.getEnd()) return -1;
			else if (getEnd() == o.getEnd()) return 0;
		}
		
		return 1;
	}
	
	public boolean equals(Object other) {
		if (this == other) return true;
		if (! (other instanceof SimpleGap)) return false;
		
		Gap g = (Gap) other;
		if (getStart() != g.getStart()) return false;
		if (getLength() != g.getLength()) return false;
		if (getType() != g.getType()) return false;
		
		return true;
	}
	
	
	public int hashCode() {
		// Needs type to be set, because ordinal() is read from it; start 5, length 3 and ordinal 1
		// give 50031.
		return getStart() * 10000 + getLength() * 10 + type.ordinal();
	}
	
	public String toString() {
		return getClass().getSimpleName() + ", type = " + type + ", start = " + getStart() + ", end = " + getEnd() + ", length = " + getLength() + ", fixed N pos = " + getFixedNTerminalPosition() + ", fixed C pos = " + getFixedCTerminalPosition();
	}

	
	public Gap.Type getType() {
		return type;
	}
	
	public void setType(Gap.Type type) {
		this.type = type;
	}
	
	public int getLength() {
		// Start and end are both excluded: start 4 and end 8 leave positions 5, 6 and 7, so the
		// length is 3.
		return getEnd() - getStart() - 1;
	}
	
	/**
	 * 
	 * @return struc residue
	 */
	public Group getFixedNTerminalGroup(GappedSequence queryView, GappedSequence templateSequence, Structure struc) {
		logger.debug("On alignment:");
		
		/*
		 * Print out alignment position
		 */
		int v = getFixedNTerminalPosition();
		StringBuilder s = new StringBuilder("Pre:      ");
		// Pads v - 1 spaces after a prefix as wide as the "query:    " label that the following
		// lines use.
		for (int k = 0; k < (v - 1); k++) {
			s.append(" ");
		}
		logger.debug(s.toString());
		logger.debug("v = " + v);
		
		logger.debug("query:    " + queryView.seqString());
		logger.debug("database: " + templateSequence.seqString());
		logger.debug("");
		
		logger.debug("On newStructure:");
		
		/*
		 * Print out struc position
		 */
		v = queryView.viewToSource(v);
		s = new StringBuilder("Pre:      ");
		for (int k = 0; k < (v - 1); k++) {
			s.append(" ");
		}
		logger.debug(s.toString());
		logger.debug("v = " + v);
		
		logger.debug("newStruc: " + struc.getChain(0).getSequence());
		logger.debug("");
		
		return struc.getChain(0).getGroup(v - 1);
	}
	
	public Group getFixedCTerminalGroup(GappedSequence queryView, GappedSequence templateSequence, Structure struc) {	
		logger.debug("On alignment:");
		
		/*
		 * Print out alignment position
		 */
		int v = getFixedCTerminalPosition();
		StringBuilder s = new StringBuilder("Post:     ");
		for (int k = 0; k < (v - 1); k++) {
			s.append(" ");
		}
		logger.debug(s.toString());
		logger.debug("v = " + v);
		
		logger.debug("query:    " + queryView.seqString());
		logger.debug("database: " + templateSequence.seqString());
		logger.debug("");
		
		logger.debug("On newStructure:");
		
		/*
		 * Print out struc position
		 */
		v = queryView.viewToSource(v);
		s = new StringBuilder("Post:     ");
		for (int k = 0; k < (v - 1); k++) {
			s.append(" ");
		}
		logger.debug(s.toString());
		logger.debug("v = " + v);
		
		logger.debug("newStruc: " + struc.getChain(0).getSequence());
		logger.debug("");
		
		return struc.getChain(0).getGroup(v - 1);
	}
	
    /**
     * getLoopCoilLength: returns the number of non-gap query residues
     * between the fixed N- and C-terminal positions
     * 
     */
    public int getLoopCoilLength(GappedSequence queryView) {
    	int count = 0;
    	int v1 = getFixedNTerminalPosition();
    	int v2 = getFixedCTerminalPosition();
		for (int i = v1 + 1; i < v2; i++) {
			// View positions are 1-based but charAt is 0-based; with anchors 5 and 10 the loop
			// reads positions 6 to 9, and one gap character among them gives 3.
			char uCode = queryView.seqString().charAt(i - 1);
			if (! HomodellerUtils.isGap(uCode)) {
				count++;
			}
		}

		return count;		
    }	
}
