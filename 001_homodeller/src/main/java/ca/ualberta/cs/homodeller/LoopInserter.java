package ca.ualberta.cs.homodeller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBParseException;

/**
 * 
 * Does the loop building to get from a template structure to a structure 
 * corresponding to the query sequence.
 * 
 */
public class LoopInserter {

	private static final Logger logger = Logger.getLogger(LoopInserter.class);
	
	/** Structure for new PDB file structure
	 */
	private Structure newStructure;
	
	/** PDB template file structure
	 */
	private Structure template;
	
	/** alignment of Query sequence(to go into the PDB)
	 */
	private GappedSequence querySequence;
	
	/** Alignment of template
	 */
	private GappedSequence templateSequence;
	
	/**
	 * Phi/Psi angles from template 
	 */
	private Map<Integer, Angle> chiAngles;
	
	/**
	 * List of the gaps that could not be filled.
	 */
	private List<Gap> unfilled = new ArrayList<Gap>();
	
	public LoopInserter(final Structure template, final GappedSequence querySequence, final GappedSequence templateSequence) {
		this.template = template;
		this.querySequence = querySequence;
		this.templateSequence = templateSequence;
	}

	/** 
	 * Determines if debugging mode is enabled.
	 */
	private static final boolean isDebug() {
		// True when this logger's level is below INFO, e.g. DEBUG. Intermediate PDB files are then
		// written under "debug".
		return !logger.getEffectiveLevel().isGreaterOrEqual(Level.INFO);
	}
	
	/**
	 * Returns the list of all gaps that could not be filled.
	 */
	public List<Gap> getUnfilledGaps() {
		return unfilled;
	}
	
	/**
	 * Inserts loops for gaps, mutates the template residues to the query
	 * sequence and returns the resulting structure.
	 */
	public Structure run() throws LoopException {
		
		assert template.size() == 1 : "Template has too many chains";

		// All edits go to the clone; the template is only read.
		newStructure = (Structure) template.clone();
		
		// clean up template.
		Chain newChain = newStructure.getChain(0);
		HomodellerUtils.removeHetatoms(newChain);

		// Angles are taken after hetero atoms are removed and before gaps are inserted, so they
		// are keyed by template positions.
		chiAngles = HomodellerUtils.getAngles(newChain);
		
		assert(newChain.getSequence().equals(templateSequence.getSourceSymbolList().seqString())) : 
			"The database structure and template structure do not match";
		
		// After this the chain has one group per query residue.
		insertTemporaryGaps();
		
		int lastIndex=0;
		unfilled = new ArrayList<Gap>();
		Gap gap;
		// Gaps are visited left to right, and each search resumes at the end of the previous gap.
		while ((gap = findGap(lastIndex)) != null) {
			try {
				fillGap(gap);
			} catch (IOException e) {
				logger.error(e.getMessage(),e);
				// A DB read failure aborts the whole run with null. A missing loop only marks the
				// gap unfilled.
				return null;
			} catch (LoopNotFoundException e) {
				unfilled.add(gap);
			}
			lastIndex = gap.getEnd();
		}
		
		modifyResidues();
		
		assert(querySequence.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length());

		logger.debug("\n   Writing newStructure_mod.pdb after modifyResidues()...");
		
		if (isDebug()) {
			LoopUtil.writeChainToFile("debug" +File.separator+ querySequence.getName() +
				"_FROM_"+templateSequence.getName() + "_newStructure_mod.pdb",
				newStructure.getChain(0));
		}
		
		new ChainCleanup(chiAngles).process(newStructure);

		logger.debug("\n   Writing newStructure_clean.pdb after cleanupChain()...");
		if (isDebug()) {
			LoopUtil.writeChainToFile("debug" + File.separator + 
				querySequence.getName() + "_FROM_"+templateSequence.getName() + "_newStructure_clean.pdb",
				newStructure.getChain(0));
		}
		
		Structure newStruct = new StructureImpl();
		Chain newChain2 = newStructure.getChain(0);
		int chainIndex = 1;
		int startIndex = 0;
		Gap lastGap = null;
		// The chain is split at each unfilled gap into pieces named "1", "2" and so on. Each piece
		// starts and ends at the source position of a gap's start.
		for (Gap gg : unfilled) {
			if (lastGap != null) {
				startIndex = querySequence.viewToSource(lastGap.getStart());
			}
			ChainImpl newHomodellerChain = new ChainImpl();

			newHomodellerChain.setName((chainIndex++)+"");
			for (int j = startIndex; j < querySequence.viewToSource(gg.getStart()); j++) {
				newHomodellerChain.addGroup(newChain2.getGroup(j));
			}
			logger.debug(newHomodellerChain.getSequence());
			lastGap = gg;
			newStruct.addChain(newHomodellerChain);
		}

		if (!unfilled.isEmpty()) {
			logger.debug(unfilled.get(unfilled.size()-1).getEnd()-1);
			// With no unfilled gaps, startIndex stays 0 and the whole chain becomes chain "1".
			startIndex = querySequence.viewToSource(unfilled.get(unfilled.size()-1).getStart());
		}
		    
		logger.debug("Start = "+startIndex);

		ChainImpl lastChain = new ChainImpl();
		lastChain.setName((chainIndex)+"");
		for (int j = startIndex; j < newChain2.getLength(); j++) {
			lastChain.addGroup(newChain2.getGroup(j));
		}
		logger.debug("Last chain: "+lastChain.getSequence());
		newStruct.addChain(lastChain);

		// These steps and the bump check act on the split structure newStruct.
		new BoundaryGapRemover().process(newStruct);
		new InteriorGapsRemover().process(newStruct);

		logger.debug("\n   Writing newStructure_rug.pdb after removeAllUnFilledGaps()...");

		if (isDebug()) {
		LoopUtil.writeChainToFile("debug" + File.separator +
			querySequence.getName() + "_FROM_"+templateSequence.getName() + "_newStructure_rug.pdb",
			newStructure.getChain(0));
		}
	        
		BumpChecker bumpChecker = new BumpChecker(chiAngles);
		bumpChecker.process(newStruct);
		
		return newStruct;
	}

	/**
	 * Inserts empty residues where the template has gaps and removes residues
	 * where the query has gaps, so the chain follows the query alignment.
	 */
	private void insertTemporaryGaps() {
		String queryStr = querySequence.seqString();
		String templStr = templateSequence.seqString();

		Chain newChain = newStructure.getChain(0);
		List<Group> groups = newChain.getGroups();
		
		// i walks alignment columns and j walks chain groups. E.g. query "A-C" against template
		// "ABC" removes B without advancing j. A template gap inserts an EmptyResidue at j.
		for (int i = 0, j = 0; i < queryStr.length(); i++) {
			char queryChar = queryStr.charAt(i);
			char templChar = templStr.charAt(i);
		
			if (HomodellerUtils.isGap(templChar) && HomodellerUtils.isGap(queryChar)) {
				continue;
			} 
		
			if (HomodellerUtils.isGap(templChar)) {
				groups.add(j, new EmptyResidue());
				j++;
				continue;
			}
			
			if (HomodellerUtils.isGap(queryChar)) {
				groups.remove(j);
				continue;
			}
			
			j++;
		}
		
		assert querySequence.getSourceSymbolList().length() == newChain.getSequence().length() : "insertTemporaryGaps(): Sequence lengths don't match";
	}
	
	/**
	 * Finds the next gap in the query string.
	 */
	private Gap findGap(int start) {
		String querySeq = querySequence.seqString();
		String templSeq = templateSequence.seqString();
		
		int i = start;
		int length = querySeq.length();
		
		while (i < length) {
			SimpleGap gap = null;
			char queryChar = querySeq.charAt(i);
			char templChar = templSeq.charAt(i);
			String seq = "";
			
			if (HomodellerUtils.isGap(templChar) && HomodellerUtils.isGap(queryChar)) {
				// A column gapped in both rows is treated as an impossible state here.
				throw new IllegalStateException("wtf??");
			}
			
			if (HomodellerUtils.isGap(templChar)) {
				gap = new SimpleGap();
				gap.setStart(i);
				gap.setType(Gap.Type.Insertion);
				// Insertions follow template gaps and deletions follow query gaps. seq is the row
				// whose gap run is measured.
				seq = templSeq;
			} else if (HomodellerUtils.isGap(queryChar)) {
				gap = new SimpleGap();
				gap.setStart(i);
				gap.setType(Gap.Type.Deletion);
				seq = querySeq;
			} else {
				i++;
				continue;
			}
			 
			int j = 1;
			// E.g. a run of 3 gaps starting at i=10 leaves i=13 and sets the end to 14.
			while (i + j < templSeq.length() && HomodellerUtils.isGap(seq.charAt(i + j))) {
				j++;
			}
			i += j;
			
			logger.debug("Gap length = "+j + " (i=" +i+")");
			gap.setEnd(i + 1);
			
			// Gaps at either terminus are never filled.
			if (LoopUtil.isBeginning(gap) || LoopUtil.isEnd(querySequence, gap)) {
				continue;
			}
			
			int minimumLoopLength = 6; // this is the minimum loop length that will be considered.

			// Figure out the template residues that won't be changed. This is 
			// a window of 6 residues split across both sides of the gap, or if
			// the gap is a deletion gap, 1.3 times the length of the gap (at
			// least 6).
			int multFactor = minimumLoopLength;
			if (gap.getType() == Gap.Type.Deletion) {
				// E.g. a deletion of length 10 gives a window of 13, with 6 columns before the
				// start and 7 after the end. Insertions always use 6, split 3 and 3.
				multFactor = Math.max((int) (gap.getLength() * 1.3), minimumLoopLength);
			}
			int nPos = gap.getStart() - (int) Math.floor(multFactor / 2.0);
			int cPos = gap.getEnd() + (int) Math.ceil(multFactor / 2.0);

			logger.debug("nPos = "+nPos +"," + "cPos = "+cPos);
			
			// A window that starts before column 0 or beside a gap slides toward the C-terminus.
			// cPos grows only when the next column is not a gap.
			if (nPos < 0 || (nPos > 0 && nPos + 1 < seq.length() && HomodellerUtils.isGap(seq.charAt(nPos - 1)))) {
				while ((nPos < 0 || (nPos > 0 && HomodellerUtils.isGap(seq.charAt(nPos - 1))))
					&& nPos < cPos && cPos < seq.length() - 1) {
					// shift the window towards the C-terminus
					nPos++;
					if (!HomodellerUtils.isGap(seq.charAt(cPos + 1))) {
						cPos++;
					}
				}
			}
			// A window that ends past the sequence or beside a gap slides toward the N-terminus.
			// nPos moves only onto non-gap columns.
			if (gap.getEnd() < seq.length() && (cPos >= seq.length() || (cPos - 1 >=0 && HomodellerUtils.isGap(seq.charAt(cPos - 1))))) {
				while ((cPos >= seq.length() || HomodellerUtils.isGap(seq.charAt(cPos - 1))) && cPos > nPos
					&& nPos > 0) {
					// shift the window towards the N-terminus
					
					if (nPos < 2 || !HomodellerUtils.isGap(seq.charAt(nPos-2))) {
						nPos--;
					}
					cPos--;
				}
			}
			gap.setFixedNTerminalPosition(nPos);
			gap.setFixedCTerminalPosition(cPos);
			
			return gap;
		}
		return null;
	}

	/**
	 * Fills a gap in the loop.
	 */
	private void fillGap(Gap gap) throws LoopException, LoopNotFoundException, IOException {
		
		LoopDB db = LoopDB.getInstance();
		// Candidates are chosen only by the coil length of the gap in the query.
		List<Loop> loopsBySize = db.getLoopsBySize(gap.getLoopCoilLength(querySequence));

		logger.debug("");
		logger.debug("**************************");
		logger.debug("Inserting loop between " + gap.getStart() + " and "
			+ gap.getEnd() + " (size " + gap.getLoopCoilLength(querySequence) + ")");
		if (LoopUtil.isBeginning(gap)) {
			logger.debug("This is a beginning gap");
		} else if (LoopUtil.isEnd(querySequence, gap)) {
			logger.debug("This is an end gap");
		}
		logger.debug("**************************");
		logger.debug("");

		// A fixed position on a gap column of either row (an insertion next to a deletion) has no
		// residue to anchor a loop on, so the gap stays unfilled.
		for (int v : new int[] {gap.getFixedNTerminalPosition(), gap.getFixedCTerminalPosition()}) {
			if (querySequence.viewToSource(v) < 1 || templateSequence.viewToSource(v) < 1) {
				throw new LoopNotFoundException("Fixed position " + v + " is a gap.");
			}
		}
		Group fixedNTerminalGroup = gap.getFixedNTerminalGroup(querySequence,templateSequence,newStructure);
		Group fixedCTerminalGroup = gap.getFixedCTerminalGroup(querySequence,templateSequence,newStructure);
		
		// first, we try to insert using CCD
		Structure mutated = new CCDLoopInserter(querySequence, templateSequence, chiAngles, 
			gap, 
			fixedNTerminalGroup, fixedCTerminalGroup, db, loopsBySize)
			.insert(newStructure);
		// A null result from CCD means no loop fitted, so the simplex inserter is tried.
		if (mutated == null) {
			// no dice, do it the old way.
			mutated = new SimplexLoopInserter(querySequence, templateSequence, chiAngles, 
				gap, 
				fixedNTerminalGroup, fixedCTerminalGroup, db, loopsBySize)
				.insert(newStructure);
		}
		// A failed simplex run leaves the gap unfilled.
		if (mutated == null) {
			throw new LoopNotFoundException("No loop could be inserted.");
		}
		// Later gaps are filled on the structure that already holds earlier loops.
		newStructure = mutated;
		
		logger.debug("   Writing newStructure_min_gap" + gap.getStart() + "-"
			+ gap.getEnd() + ".pdb after minimizeDistances()...");
		if (isDebug()) {
		LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_"
			+ "FROM_"+templateSequence.getName() + "_newStructure_min_gap"
			+ gap.getStart() + "-" + gap.getEnd() + ".pdb", newStructure
			.getChain(0));
		}
	}

	
	/**
	 * changes residues where necessary  
	 * ALA to LYS, etc
	 *
	 */
	private void modifyResidues() {
		assert(querySequence.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length());
		assert(chiAngles != null) : "Chi angles from Phipsi are null";
		
		String queryStr = querySequence.getSourceSymbolList().seqString();
		String templStr = newStructure.getChain(0).getSequence(); 
		
		List<Group> groups = newStructure.getChain(0).getGroups();
		
		char currentChar;
		for (int i = 0; i < queryStr.length(); i++) {
			currentChar = queryStr.charAt(i);
			char templateChar = templStr.charAt(i);
			if (currentChar != templateChar) {
				
				// Glycine keeps only the backbone atoms N, CA, C and O, with no side chain
				// superposition.
				if (currentChar == 'G') {
					Group selected = ((Group) groups.get(i));
					List<Atom> s_atoms = new ArrayList<Atom>();
					for (Atom atom : (List<Atom>) selected.getAtoms()) {
						String name = atom.getName();
						if (name.equals("CA") || name.equals("C") || name.equals("O")
								|| name.equals("N"))
							continue;
						s_atoms.add(atom);
					}
					for (Atom atom : s_atoms) {
						selected.getAtoms().remove(atom);
					}
					try {
						selected.setPDBName("GLY");
						((AminoAcid) selected).setAminoType('G');
					} catch (PDBParseException e) {
						e.printStackTrace();
					}
				} else {
					int index = templateSequence.viewToSource(querySequence.sourceToView(i+1));
					Angle chi_i = (Angle) chiAngles.get(Math.abs(index));
					SideChain sideChain = HomodellerUtils.getSideChain(currentChar, chi_i != null ? chi_i.getChi() : 999.0);
					assert(sideChain != null) : "Can't find side chain for residue " + i + " " +currentChar;
					// EmptyResidue placeholders stay as they are. Other groups are replaced by a
					// clone of the superimposed side chain.
					if (!(groups.get(i) instanceof EmptyResidue)) {			
						LoopUtil.superImposeResidue((Group) groups.get(i), sideChain);
						groups.set(i, (Group) sideChain.clone());
					}
					if (isDebug()) {
					logger.debug("Debugging side chains... (this should be off by default)");
					new ChainCleanup(chiAngles).process(newStructure); 
					LoopUtil.writeChainToFile("debug"+
							File.separator + querySequence.getName()
								+ "_FROM_"+templateSequence.getName() + "_finalModified.pdb",
							newStructure.getChain(0));
					}
				}
			}	
			
		}
		
		templStr = newStructure.getChain(0).getSequence();
		queryStr =  querySequence.getSourceSymbolList().seqString();
		
		// Every non-gap position must now match the query, or the run fails.
		for (int i = 0; i < templStr.length(); i++) {
			if (templStr.charAt(i) != queryStr.charAt(i) && !HomodellerUtils.isGap(templStr
						.charAt(i))) {
				logger.debug(templStr);
				logger.debug(queryStr);
				throw new IllegalStateException(
						"Wasn't able to modify the side chains to fit");
					}
		}	
	}
	
}
