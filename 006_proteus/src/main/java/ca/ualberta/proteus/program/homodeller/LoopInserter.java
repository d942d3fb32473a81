package ca.ualberta.proteus.program.homodeller;

import ca.ualberta.proteus.program.minimization.PepmakeRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBParseException;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * @brief Finds loops from the database and inserts them 
 * @brief as appropriate in the query structure.
 */
public class LoopInserter {
	private Structure newStructure;
	private Structure template;
	private GappedSequence databaseSeq;
	private GappedSequence querySeq;
	private Map<Integer, Angle> chiAngles;
	
	private static boolean debug = Config.getConfig().getBooleanValue("debug");
	private static boolean debugSideChains = Config.getConfig().getBooleanValue("debugSideChains");
	
	// counts the loops inserted so far; used to number the debug output files
	private static int debugLoopNum = -1;

	private static final int MERGE_GAPS_THRESHOLD = 0;
	
	final int MINIMIZATION_MAX_TRIES = 5;
	/**
	 * In Å. This is the junction limit in minimizeDistances and the N–O limit after moving a
	 * terminal fragment.
	 */
	private static final double MINIMIZATION_DISTANCE = 1.5;
	/**
	 * In Å. checkBumps moves an O closer than this to the next residue's N.
	 */
	private static final double N_O_MAX_DISTANCE = 2.2;
	private static Logger logger = Logger.getLogger(LoopInserter.class);
	
	/**
	 * @param template
	 * @param querySeq
	 * @param templateSequence
	 */
	public LoopInserter(Structure template, GappedSequence querySeq, GappedSequence templateSequence){
			this.querySeq = querySeq;
			this.databaseSeq = templateSequence;
			this.template = template;	
	}
	
	/**
	 * Does all the work of the loop insertion class
	 * @return The new query structure
	 */
	public Structure run(){		
		// clone the template so that the original is not modified
		try {
			// Assertions only run with -ea. Without it, a multi-chain template goes ahead using
			// chain 0 alone.
			assert template.size() == 1 : "Template has too many chains";
			newStructure = (Structure) template.clone();
			HomodellerUtils.removeHetatoms(newStructure.getChain(0));
			
			// Determine chi angles ourselves
			chiAngles = HomodellerUtils.getAngles(newStructure.getChain(0));
			
			// The ungapped database sequence must be the template chain's own sequence, so
			// alignment columns map onto template residues.
			assert newStructure.getChain(0).getSequence().equals(databaseSeq.getSourceSymbolList().seqString())
					: "The database structure and template structure do not match";
			// Order matters here. The chi angles were read before placeholders change the chain,
			// so they stay keyed by template position. After this call the chain has one group per
			// query residue, and insertLoops and modifyResidues depend on that.
			insertTemporaryGaps();
			assert querySeq.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length();
			
			if(debug){
				String pdbText = newStructure.toPDB();
				File tempFile = new File("newStructure.pdb");
				PrintWriter w = new PrintWriter(tempFile);
				w.print(pdbText);
				w.close();
			}

		
			insertLoops();
			assert querySeq.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length();
			modifyResidues();
			
			writeChainToFile("newStructure_mod.pdb", newStructure.getChain(0));
			removeBeginningAndEndGaps();
			// There shouldn't be any interior gaps, assuming that the two have 
			// the same sequence. Just to be safe, though, remove them.
			removeInteriorGaps();
			
			// This renumbers and completes residues once all groups are in place, and checkBumps
			// then runs on the final chain.
			cleanupChain();
			writeChainToFile("newStructure_clean.pdb", newStructure.getChain(0));
			
			writeChainToFile("newStructure_rug.pdb", newStructure.getChain(0));
			
			checkBumps();
			
		
		} catch (IOException e) {
			// Only the debug PDB write throws IOException here. It is printed, and the partly
			// built structure is still returned.
			e.printStackTrace();
		}
		
	    return newStructure;
		
		
	}

	private void checkBumps() {
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();
		// Each residue's O is checked against the next residue's N. A missing atom is logged and
		// that pair is skipped.
		for (int i = 0; i < groups.size()-1; i++) {
			Group N_Group = groups.get(i+1);
			Group C_Group = groups.get(i);
			try {
				Atom N_atom = N_Group.getAtom("N");
				Atom O_atom = C_Group.getAtom("O");
				Atom C_atom = C_Group.getAtom("C");
				Atom CA_atom = C_Group.getAtom("CA");
				
				double N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);

				if (N_O_dist < N_O_MAX_DISTANCE){
					// move the O atom away from the next N, along the line from
					// the CA/N midpoint through C
					double C_O_dist = HomodellerUtils.getDistance(C_atom, O_atom);
					double[] CA_coords = CA_atom.getCoords();
					double[] N_coords = N_atom.getCoords();
					double[] C_coords = C_atom.getCoords();
					double[] point = new double[3];
					point[0] = (CA_coords[0]+ N_coords[0])/2;
					point[1] = (CA_coords[1]+ N_coords[1])/2;
					point[2] = (CA_coords[2]+ N_coords[2])/2;
					
					double[] line = new double[3];
					line[0] = C_coords[0] - point[0];
					line[1] = C_coords[1] - point[1];
					line[2] = C_coords[2] - point[2];
					
					// The direction is rescaled to the current C–O distance, so only the direction
					// of the bond changes, not its length.
					double multiplier = C_O_dist/Superpose.normalize(line);
					
					line[0] *= multiplier;
					line[1] *= multiplier;
					line[2] *= multiplier;
					
					double[] O_coords = O_atom.getCoords();
					O_coords[0] = C_coords[0] + line[0];
					O_coords[1] = C_coords[1] + line[1];
					O_coords[2] = C_coords[2] + line[2];
					
					N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);
					if(N_O_dist < N_O_MAX_DISTANCE){
						// still too close: take the O position from a superimposed side chain
						Angle angle = chiAngles.get(i);
						double chi = angle != null ? angle.getChi() : 999.0;
						
						Character aminoType = ((AminoAcid)C_Group).getAminoType();
						SideChain newSideChain = HomodellerUtils.getSideChain(aminoType, chi);
						superImposeResidue(C_Group, newSideChain);
						Atom O = newSideChain.getAtom("O");
						O_atom.setCoords(O.getCoords());			
					}
					
				}
			}catch (StructureException e){
				logger.error("Error",e);
			}

		}
	}

	private void removeBeginningAndEndGaps() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();
		
		List<Integer> groupsToRemove = new ArrayList<Integer>();
		
		boolean inBeginningGap = true;
		// Leading placeholders are collected first, then trailing ones. If every group is a
		// placeholder, both loops collect every index.
		for (int i = 0; i < groups.size() && inBeginningGap; i++){
			if (groups.get(i) instanceof EmptyResidue){
				groupsToRemove.add(i);
			}else{
				//done with beginning gap
				inBeginningGap = false;
			}
		}
		
		boolean inEndGap = true;
		for (int i = groups.size()-1; i >= 0 && inEndGap; i--){
			if (groups.get(i) instanceof EmptyResidue){
				groupsToRemove.add(i);
			}else{
				//we hit a real residue, all done
				inEndGap = false;
			}
		}
		
		Collections.sort(groupsToRemove);
		// Removal runs from the highest index down so lower indices stay valid, and the bounds
		// check drops repeats. Three placeholders give [0,0,1,1,2,2]: 2, 1 and 0 are each removed
		// once, and each second copy is then out of range.
		for(int i = groupsToRemove.size() -1; i >= 0; i--){
			// removeIndex is an int, so remove(int) by position is called, not remove(Object).
			int removeIndex = groupsToRemove.get(i);
			if(removeIndex < groups.size()){
				groups.remove(removeIndex);
			}
		}
	}

	private void removeInteriorGaps() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();
		
		int firstRealResIndex = -1;
		boolean inBeginningGap = true;
		for (int i = 0; i < groups.size() && inBeginningGap; i++){
			if (groups.get(i) instanceof EmptyResidue){
				// do nothing
			}else{
				firstRealResIndex = i;
				inBeginningGap = false;
			}
		}
		
		if(firstRealResIndex == -1){
			throw new IllegalStateException("No non-empty residues in structure.");
		}
		
		boolean inEndGap = true;
		// The group at the end is never removed, even if it is a placeholder. Trailing
		// placeholders must already be gone, which is why run() calls removeBeginningAndEndGaps
		// first.
		for (int i = groups.size()-1; i >= firstRealResIndex; i--){
			if (!inEndGap && groups.get(i) instanceof EmptyResidue){
				groups.remove(i);
			}else{
				inEndGap = false;
			}
		}
		
	}

	private void cleanupChain() {
		Chain chain = newStructure.getChain(0);
		ArrayList<Group> groups = chain.getGroups();
		
		SideDB db = SideDB.getInstance();
		
		int atomNum = 1;
		
		for(int i = 0; i < groups.size(); i++){
			Group g = groups.get(i);
			
			g.getPDBCode();
			
			Character aminoType = ((AminoAcid) g).getAminoType();
			
			// 1. Make sure we have all the correct atoms
			List<SideChain> sideChains = db.getSideChains(aminoType);
			// A residue counts as complete only if it has as many atoms as the first library entry
			// for its type and every one of that entry's atom names is found. Otherwise it is
			// replaced by a library side chain superimposed on it, using the chi at index i, or
			// 999.0 when none is recorded.
			if(sideChains.size() > 0){
				SideChain example = sideChains.get(0);
				List<Atom> atoms = example.getAtoms();
				boolean allAtomsPresent = atoms.size() == g.getAtoms().size();
				
				if(allAtomsPresent){
					for(Atom a : atoms){
						Atom atom = null;
						try {
							atom = g.getAtom(a.getName());
						} catch (StructureException e) {
							e.printStackTrace();
						}
						if(atom == null){
							allAtomsPresent = false;
							logger.warn("Residue is missing atom " + a.getName());
							break;
						}
					}
				}
				
				if(!allAtomsPresent){
					Angle angle = chiAngles.get(i);
					double chi = angle != null ? angle.getChi() : 999.0;
					
					SideChain newSideChain = HomodellerUtils.getSideChain(aminoType, chi);
					superImposeResidue(g, newSideChain);
					groups.set(i, newSideChain);
					g = groups.get(i); // update the new residue in case we need it later
				}
				
				
			}else{
				String wtf = ((AminoAcid)g).getAminoType().toString();
				
				// A missing library entry is expected for 'G' and is not logged.
				if(wtf.compareTo("G") != 0){
					logger.warn("Could not get example side chain for residue " + wtf);
				}
			}
			
			// 2. correct the atom numbers
			List<Atom> atoms = g.getAtoms();
			// Serial numbers run on across the whole chain from 1, and residues are numbered 1..n
			// in chain order. This must therefore run after all groups are in their final places.
			for(Atom a : atoms){
				a.setPDBserial(atomNum++);
			}
			
			// 3. renumber the residues sequentially
			g.setPDBCode(String.valueOf(i+1));
		}
	}

	/**
	 * Insert loops where necessary.
	 * Finds the sections of the alignment which constitute gaps, merges
	 * overlapping ones and fills each interior gap with a loop from the
	 * loop database.
	 */
	public void insertLoops() {
		
		// Extract all the gaps from the sequence (ie, where the loops go) 
		List<Gap> gaps = findGaps();
		
		// Deletions close to the beginning or end of the sequence are
		// handled by moving the fragment into place instead of inserting a loop
		gaps = removeEndGaps(gaps);
		
		System.err.println("Before merging gaps:");
		System.err.println("query: " + querySeq.seqString());
		System.err.println("datab: " + databaseSeq.seqString());
		
		gaps = mergeGaps(gaps);
		System.err.println("After merging gaps:");
		System.err.println("query: " + querySeq.seqString());
		System.err.println("datab: " + databaseSeq.seqString());
		
		
		for(Gap gap : gaps){ 
			
			logger.debug("Gap: " + gap);
			
			try {
				// Only interior gaps get a loop. A failed fill is logged, and the remaining gaps
				// are still tried.
				if (!gap.isBeginning() && !gap.isEnd()){
						try{
							fillGap(gap);
						} catch(HomodellerException e){
							logger.error("Could not fill loop at " + gap.getStart() + "-" + gap.getEnd());
						}
						
						if(debug){ 
							
							// In debug mode the chain is renumbered after each loop so the
							// intermediate file is readable.
							cleanupChain();
							writeChainToFile("final.pdb", newStructure.getChain(0));
						}
				}
				
			} catch (StructureException e) {
				e.printStackTrace();
			}
		}
	}

	
	
	private List<Gap> removeEndGaps(List<Gap> gaps) {
		Chain chain = newStructure.getChain(0);
		// This walks backward so that gaps.remove(i) does not shift gaps still to be visited.
		for(int i = gaps.size()-1; i >= 0; i--){
			Gap gap = gaps.get(i);
			
			if(gap.getType() == Gap.TYPE.DELETION && !gap.isBeginning() && !gap.isEnd()){
				int start = gap.getPreOnQuery();
				int end = gap.getPostOnQuery();
				int length = querySeq.getSourceSymbolList().length();
				
				// The cutoff is 20% of the query length but at least 20 residues. Length 150 gives
				// 30 and cutoffEnd 120; length 60 gives 20 and 40. Deletions ending at or before
				// cutoffStart, or starting at or after cutoffEnd, are moved as fragments instead
				// of getting a loop.
				int cutoffStart = (int) Math.max(20, length*.2);
				int cutoffEnd = length - cutoffStart;
				
				Chain fragment = null;
				Atom N_atom = null;
				Atom C_atom = null;
				Atom O_atom = null;
				Group referenceGroup = null;
				
				// We're too close to the beginning or end -- might as well make
				// it the beginning or end
				if(end <= cutoffStart){
					if(debug) writeChainToFile("before_transposed.pdb", chain);
					
					// Pick out the sub-sequence that is supposed to go here
					fragment = new ChainImpl();
					AminoAcid group;
					// This starts at the residue just before the gap in source numbering and walks
					// backward until a group whose amino type is '-', or the chain start. Each
					// group is inserted at the front, so the fragment keeps chain order. The
					// fragment holds the chain's own group objects, not copies.
					for(int k = (Math.abs(querySeq.viewToSource(gap.getStart()))) - 1; k >= 0 && !(group = (AminoAcid) chain.getGroup(k)).getAminoType().equals('-'); k--){
						fragment.getGroups().add(0, group);
					}
								
					try {
						// In order to move the deletion into position, the C
						// and N of the adjoining residues need to line up
						N_atom = fragment.getGroup(fragment.getGroups().size()-1).getAtom("N");
						referenceGroup = chain.getGroup(gap.getPreOnQuery() + 1);
						C_atom = referenceGroup.getAtom("C");
						O_atom = referenceGroup.getAtom("O");
						
						
					} catch (StructureException e) {
						e.printStackTrace();
					} 
				}
				// If both tests hold on a short query, this end-side fragment replaces the one
				// built above.
				if(start >= cutoffEnd){
					if(debug) writeChainToFile("before_transposed.pdb", chain);

					// Pick out the sub-sequence that is supposed to go here
					fragment = new ChainImpl();
					AminoAcid group;
					for(int k = (Math.abs(querySeq.viewToSource(gap.getEnd()))) - 1; k < chain.getLength() && !(group = (AminoAcid) chain.getGroup(k)).getAminoType().equals('-'); k++){
						fragment.addGroup(group);
					}
					
					
					try {
						// In order to move the deletion into position, the C
						// and N of the adjoining residues need to line up
						N_atom = fragment.getGroup(0).getAtom("N");
						referenceGroup = chain.getGroup(start);
						C_atom = referenceGroup.getAtom("C");
						O_atom = referenceGroup.getAtom("O");
					} catch (StructureException e) {
						e.printStackTrace();
					} 

					
				}
				if(fragment != null){
					assert N_atom != null && C_atom != null : "N or C atom is null";
					
					// translate the fragment (no rotation)
					double N_C_DISTANCE = 1.45;
					double[] C_coords = C_atom.getCoords();
					double[] N_coords = N_atom.getCoords();
					
					double[] transpose = new double[3];
					//In order to make sure the C and N atoms are just over 1.45
					//angstrom apart, I divide an arbitrary vec length by sqrt(3)
					double offset = N_C_DISTANCE/Math.sqrt(3.0);

					// offset is 1.45/1.732, about 0.837. Translating N by this vector puts it at C
					// minus 0.837 on each axis, which is a distance of 0.837*sqrt(3) = 1.45 Å from
					// C.
					for(int k = 0; k < N_coords.length; k++){
						transpose[k] = C_coords[k] - N_coords[k] - offset;
					}
					
					for (Group g : fragment.getGroups()){
						for(Atom a : g.getAtoms()){
							double[] coords = a.getCoords();
							Superpose.translate(coords, transpose);
						}
					}
					
					// Now that the deletion is in a reasonable place, we need
					// to move the O atom back into position if it is too close
					
					if(debug) writeChainToFile("transposed.pdb", chain);
					
					double N_O_dist = HomodellerUtils.getDistance(N_atom, O_atom);
					if (N_O_dist < MINIMIZATION_DISTANCE){
						Atom CA_atom = null;
						try {
							CA_atom = referenceGroup.getAtom("CA");
						} catch (StructureException e) {
							e.printStackTrace();
						}
						double C_O_dist = HomodellerUtils.getDistance(C_atom, O_atom);
						
						assert CA_atom != null : "CA Atom is null";
						
						double[] CA_coords = CA_atom.getCoords();
						double[] point = new double[3];
						point[0] = (CA_coords[0]+ N_coords[0])/2;
						point[1] = (CA_coords[1]+ N_coords[1])/2;
						point[2] = (CA_coords[2]+ N_coords[2])/2;
						
						double[] line = new double[3];
						line[0] = C_coords[0] - point[0];
						line[1] = C_coords[1] - point[1];
						line[2] = C_coords[2] - point[2];
						
						double multiplier = C_O_dist/Superpose.normalize(line);
						
						line[0] *= multiplier;
						line[1] *= multiplier;
						line[2] *= multiplier;
						
						double[] O_coords = O_atom.getCoords();
						O_coords[0] = C_coords[0] + line[0];
						O_coords[1] = C_coords[1] + line[1];
						O_coords[2] = C_coords[2] + line[2];										
					}
					
					if(debug) writeChainToFile("transposed_fixed.pdb", chain);
					
					// now get rid of that gap
					gaps.remove(i);
				}
			}
		}
		return gaps;
	}
	
	public List<Gap> mergeGaps(List<Gap> gaps){
		
		// Each merge restarts the scan from the first pair through recursion, because positions
		// and lengths of later gaps may have changed. An empty or single-gap list returns at once.
		for(int i = 0; i < gaps.size() - 1; i++){	
			Gap gap = gaps.get(i);
			Gap next = gaps.get(i+1);
			
			// A negative diff means the next gap's pre anchor lies before this gap's post anchor,
			// so the two overlap.
			int diff = next.getPreOnAlignment() - gap.getPostOnAlignment();
			
			if(diff < 0){
				// We have a nesting (need to merge these gaps)
				
				if (gap.getType() == next.getType()){
					// easy case
					if(gap.isBeginning() || next.isEnd()){ // extra defensive coding to catch gaps that slipped through
						//signals that we should return
						return gaps;
					}
					// extend the length of the first gap
					gap.setLength(next.getStart() + next.getLength() - gap.getStart());
					
					// The first gap now reaches the end of the second. For example, start 10
					// length 4 with next start 12 length 5 gives length 12+5-10 = 7.
					logger.debug("Merging gap (" + gap + ") and (" + next + "): " + gap);
					
					// remove the second gap
					gaps.remove(next);
				}else{
					// hard case: gaps of different types overlap
					
					int shiftAmount = -1;
					
					try{
						// Condense the gaps if possible
						int shortestGapLength = Math.min(gap.getCterminalSubgapLength(), next.getNterminalSubgapLength());
						// shiftAmount is the most that can be squeezed out at once. It is capped
						// by the first gap's C-terminal subgap, the second gap's N-terminal
						// subgap, and the overlap. Subgaps 3 and 2 with an overlap of 4 give 2.
						shiftAmount = Math.min(shortestGapLength, gap.getPostOnAlignment() - next.getPreOnAlignment());
						
						List<Gap> gapPair = new ArrayList<Gap>();
						gapPair.add(gap);
						gapPair.add(next);
						
						for (int j = 0; j < gapPair.size(); j++){
							Gap currentGap = gapPair.get(j);
							
							GappedSequence sequenceToAlter;
							// Insertion gaps are gap characters in the database sequence and
							// deletion gaps are in the query, so each gap is shortened in the
							// sequence that holds its gap characters.
							if (currentGap.getType() == Gap.TYPE.INSERTION){
								sequenceToAlter = databaseSeq;
							} else if (currentGap.getType() == Gap.TYPE.DELETION){
								sequenceToAlter = querySeq;	
							} else{
								sequenceToAlter = null;
								assert false;
							}
							
							if(j == 0){
								// The first gap loses columns at its C-terminal end and the second
								// at its N-terminal end, which is where the two overlap.
								sequenceToAlter.removeGaps(currentGap.getEnd() - shiftAmount, shiftAmount);
							} else{
								sequenceToAlter.removeGaps(currentGap.getStart() + 1, shiftAmount);
							}
							
							if (!currentGap.isMergedGap()){
								if (currentGap.getLength() == shiftAmount){
									gaps.remove(currentGap);
								} else{
									currentGap.setLength(currentGap.getLength() - shiftAmount);
									if(j == 1) {
										// The second gap was trimmed at its front, so its start
										// moves left as well.
										currentGap.setStart(currentGap.getStart() - shiftAmount);
									}
								}
								
							}else{
								// mergedGap is true
								if(j == 0){
									// this is the first gap of the pair
									if(currentGap.getCterminalSubgapLength() == shiftAmount){
										// case A: the C-terminal subgap is used up,
										// so recalculate the gap
										
										int scanStart = currentGap.getStart();
										int scanEnd = currentGap.getEnd() - shiftAmount;
										
										recalculateMergedGapCoords(currentGap, sequenceToAlter, scanStart, scanEnd);
										
									} else{
										// case A2: still a merged gap
										currentGap.setCterminalSubgapLength(currentGap.getCterminalSubgapLength() - shiftAmount);
									}	
								} else{
									// this is the second gap of the pair
									if(currentGap.getNterminalSubgapLength() == shiftAmount){
										// case B: the N-terminal subgap is used up,
										// so recalculate the gap
										
										int scanStart = currentGap.getStart();
										int scanEnd = currentGap.getEnd() - shiftAmount;
										
										recalculateMergedGapCoords(currentGap, sequenceToAlter, scanStart, scanEnd);
										
									} else{
										// case B2: still a merged gap
										currentGap.setNterminalSubgapLength(currentGap.getNterminalSubgapLength() - shiftAmount);	
										currentGap.setStart(currentGap.getStart() - shiftAmount);
									}
								}
							}
						}

						// adjust all positions later in the alignment accordingly
						int secondGapStart = next.getStart();
						// Gaps starting after the second gap move left by shiftAmount, the number
						// of columns removed ahead of them.
						for(int j = 0; j < gaps.size(); j++){
							Gap currentGap = gaps.get(j);
							if (currentGap.getStart() > secondGapStart){
								currentGap.setStart(currentGap.getStart() - shiftAmount);
							}
						}
						
					} catch(IllegalSymbolException e){
						e.printStackTrace();
						// An IllegalSymbolException from the sequence edit ends the whole program.
						System.exit(1);
					}
				}
				// now call the method again in case there were other problems
				return mergeGaps(gaps);
			}
		}
	
		// base case -- everything is merged now
		return gaps;
	}

	private void recalculateMergedGapCoords(Gap gap, GappedSequence sequenceWithGaps, int scanStart,
			int scanEnd) {
		
		// Go through the alignment, mark the beginning and ending of the regions
		// that have gaps, and gather information that will allow us to determine
		// whether we need to keep the gap subgaps or simplify into a single gap
		
		int newGapStart = -1;
		int newGapEnd = -1;
		boolean prevCharWasGap = false;
		int numberOfGapChars = 0;
		int NterminalSubgapLength = 0;
		int CterminalSubgapLength = 0;
		int mostRecentSubgapLength = 0;
		boolean inNterminalGap = false;
		
		String sequenceString = sequenceWithGaps.seqString();
		
		// scanStart and scanEnd are 1-based, hence charAt(k-1). newGapStart is stored 0-based, and
		// newGapEnd is the 1-based position of the first non-gap after a run. So end - start - 1
		// spans from the first gap to the last.
		for(int k = scanStart; k <= scanEnd; k++){
			char c = sequenceString.charAt(k-1);
			
			if(ProteusTools.isGap(c)){
				// mark start
				if(newGapStart == -1){
					newGapStart = k-1;
					inNterminalGap = true;
				}
				if(!prevCharWasGap){
					mostRecentSubgapLength = 1;
				} else{
					mostRecentSubgapLength++;
				}
				
				if(inNterminalGap){
					NterminalSubgapLength++;
				}
				
				numberOfGapChars++;
				prevCharWasGap = true;
			}else{
				// mark end
				if(prevCharWasGap){
					// Only a gap run followed by a non-gap inside the scan records an end.
					newGapEnd = k;
				}
				inNterminalGap = false;
				prevCharWasGap = false;
			}

		}
		
		CterminalSubgapLength = mostRecentSubgapLength;
		
		if(newGapStart == -1){
			throw new IllegalStateException("No gap characters found where expected.");
		}
		
		if(newGapEnd == -1){
			throw new IllegalStateException("No gap end found where expected.");
		}
		
		// now, based on all of this information, determine whether we need 
		// a merged gap or we can just break it up into a simple gap
		
		int newGapLength = newGapEnd - newGapStart - 1;
		
		// Example on "AB--C-D": the gaps are at positions 3, 4 and 6, start is 2 and end is 7.
		// That gives length 4 with 3 gap characters, so the gap stays merged with N-terminal
		// subgap 2 and C-terminal subgap 1. "AB--C" gives length 2 from 2 gap characters, a simple
		// gap.
		if(newGapLength == numberOfGapChars){
			gap.setAsSimpleGap();
			gap.setStart(newGapStart);
			gap.setLength(newGapLength);
		}else{
			gap.setAsMergedGap(NterminalSubgapLength, CterminalSubgapLength);
			gap.setStart(newGapStart);
			gap.setLength(newGapLength);
		}
		
	}

	private void fillGap(Gap gap) throws StructureException, HomodellerException {

		Group preResidue = null;
		Group postResidue = null;

		LoopDB db = LoopDB.getInstance();
		
		List<Loop> loops = db.getLoopsBySize(gap.getLoopCoilLength());

		
		
		// debugLoopNum is static and starts at -1. The first loop is therefore numbered 0, and
		// numbering carries on across instances.
		debugLoopNum++;
		
		System.err.println();
		System.err.println("**************************");
		System.err.println("Inserting loop " + debugLoopNum + " (size " + gap.getLoopCoilLength() + ")" );
		if(gap.isBeginning()){
			System.err.println("This is a beginning gap");
		}else if(gap.isEnd()){
			System.err.println("This is an end gap");
		}
		System.err.println("**************************");
		System.err.println();
		
		if(!gap.isBeginning()){
			System.err.println("On alignment:");
			int preOnAlignment = gap.getPreOnAlignment();
			System.err.print("Pre:      ");
			for(int i = 0; i < preOnAlignment-1; i++){
				System.err.print(" ");
			}
			System.err.println("v = " + preOnAlignment);
			System.err.println("query:    " + querySeq.seqString());
			System.err.println("database: " + databaseSeq.seqString());
			System.err.println();
			
			System.err.println("On newStructure:");
			int preOnQuery = gap.getPreOnQuery();
			System.err.print("Pre:      ");
			for(int i = 0; i < preOnQuery-1; i++){
				System.err.print(" ");
			}
			System.err.println("v = " + preOnQuery);
			System.err.println("newStruc: " + newStructure.getChain(0).getSequence());
			System.err.println();
			
			// Pre and post positions are 1-based, hence the -1 to get the group index.
			preResidue = newStructure.getChain(0).getGroup(gap.getPreOnQuery() - 1);
		}
		
		if(!gap.isEnd()){
			System.err.println("On alignment:");
			int postOnAlignment = gap.getPostOnAlignment();
			System.err.print("Post:     ");
			for(int i = 0; i < postOnAlignment-1; i++){
				System.err.print(" ");
			}
			System.err.println("v = " + postOnAlignment);
			System.err.println("query:    " + querySeq.seqString());
			System.err.println("database: " + databaseSeq.seqString());
			System.err.println();
			
			System.err.println("On newStructure:");
			int postOnQuery = gap.getPostOnQuery();
			System.err.print("Post:     ");
			for(int i = 0; i < postOnQuery-1; i++){
				System.err.print(" ");
			}
			System.err.println("v = " + postOnQuery);
			System.err.println("newStruc: " + newStructure.getChain(0).getSequence());	
			System.err.println();
			
			postResidue = newStructure.getChain(0).getGroup(gap.getPostOnQuery() - 1);
		}
		
		Loop bestLoop = getBestLoopForCCD(db, loops,preResidue, postResidue, gap);
		
		Loop coilLoop = bestLoop.getCoilLoop();
		
		if (preResidue != null){
			// Fitting the loop's first group onto the real pre residue carries the whole loop
			// along. For a beginning gap, the last group is fitted to the post residue instead.
			superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
		} else{
			assert gap.isBeginning() : "Pre residue is null, not a loop at beginning";
			superImposeLoop(postResidue, coilLoop.getGroup(coilLoop.getGroups().size() - 1), coilLoop);
		}
		
		writeChainToFile("loop_CCD_" + debugLoopNum + ".pdb", bestLoop.getCoilLoop());
		
		System.err.println("\n   Writing newStructure_" + debugLoopNum + ".pdb before minimizeDistances()...");
		writeChainToFile("newStructure_"+debugLoopNum+".pdb",newStructure.getChain(0));
		
		if(!gap.isEnd() && !gap.isBeginning()){
			
			
			System.err.println("Attempting loop insertion with PepMake...");
			
			boolean pepmakeSucceeded = false;
			
			ArrayList<Group> coilLoopGroups = coilLoop.getGroups();

			Structure pepmakeInputStructure = new StructureImpl();
			Chain pepmakeInputChain = new ChainImpl();
			pepmakeInputStructure.addChain(pepmakeInputChain);
			ArrayList<Group> groups = newStructure.getChain(0).getGroups();
			// The PepMake input chain gets its own group list holding the same group objects. The
			// set calls below change only that list, so newStructure's list is untouched if
			// PepMake fails.
			for (int i = 0; i < groups.size(); i++){
				pepmakeInputChain.addGroup(groups.get(i));
			}
			ArrayList<Group> pepmakeGroups = pepmakeInputChain.getGroups();
			
			// copy coilLoop groups into pepmakeInputChain, skipping the anchor residues at both ends
			for(int i = 1; i < coilLoopGroups.size()-1; i++){
				// The anchors at both ends of the loop are skipped, and loop group 1 goes just
				// after the pre anchor, which sits at index preOnQuery-1.
				pepmakeGroups.set(gap.getPreOnQuery() + i - 1, coilLoopGroups.get(i));
			}
			
			for(int i = 0; i < pepmakeGroups.size(); i++){
				Group currentGroup = pepmakeGroups.get(i);
				// renumber the residues sequentially
				currentGroup.setPDBCode(String.valueOf(i+1));
			}
			
			System.err.println("   Writing pepmakeInput_" + debugLoopNum + ".pdb...");
			writeChainToFile("pepmakeInput_" + debugLoopNum + ".pdb", pepmakeInputStructure.getChain(0));
			
			PepmakeRunner.Options options;
			
			// empty residues before the anchor shift the anchor indices
			int anchorOffset = 0;
			// Indices are 0-based, and each placeholder at or before the pre anchor lowers both
			// anchor indices by one.
			for(int i = 0; i < gap.getPreOnQuery() + 1; i++){
				if(pepmakeGroups.get(i) instanceof EmptyResidue){
					anchorOffset--;
				}
			}	
			
			options = new PepmakeRunner.Options();
			options.closeGap = true;
			options.res_index_N = (gap.getPreOnQuery() - 1) + anchorOffset;
			options.res_index_C = (gap.getPostOnQuery() - 1) + anchorOffset;
			PepmakeRunner pepmakeRunner  = new PepmakeRunner(pepmakeInputStructure, options);
			Structure pepmakeOutputStructure = pepmakeRunner.runPepmake();
			
			
			if(pepmakeOutputStructure != null){
				ArrayList<Group> pepmakeOutputGroups = pepmakeOutputStructure.getChain(0).getGroups();
				for(int i = 0; i < pepmakeGroups.size(); i++){
					// Placeholders are put back at their original indices in ascending order. Each
					// insertion therefore sees the earlier ones already in place, and the chain
					// again lines up position for position with the query.
					if(pepmakeGroups.get(i) instanceof EmptyResidue){
						pepmakeOutputGroups.add(i,pepmakeGroups.get(i));
					}
				}
			
				// From here on newStructure is the PepMake output, so every later gap in
				// insertLoops works on this new chain.
				newStructure = pepmakeOutputStructure;
				pepmakeSucceeded = true;
				
				System.err.println("Loop insertion with PepMake succeeded!\n");
				System.err.println("   Writing pepmakeOutput_" + debugLoopNum + ".pdb...");
				writeChainToFile("pepmakeOutput_" + debugLoopNum + ".pdb", pepmakeOutputStructure.getChain(0));

			}else{
				System.err.println("Loop insertion with PepMake FAILED.\n");
			}

			
			
			// Try the simplex algorithm if PepMake failed
			if(!pepmakeSucceeded){
				System.err.println("Inserting loop with Simplex...");
				
				bestLoop = getBestLoopForSimplex(db, loops,preResidue, postResidue, gap);
				
				coilLoop = bestLoop.getCoilLoop();
				
				if (preResidue != null){
					superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
				} else{
					assert gap.isBeginning() : "Pre residue is null, not a loop at beginning";
					superImposeLoop(postResidue, coilLoop.getGroup(coilLoop.getGroups().size() - 1), coilLoop);
				}
				
				writeChainToFile("loop_simplex_" + debugLoopNum + ".pdb", bestLoop.getCoilLoop());
				
				Chain rotatedLoop;
				
				// If we are at the beginning or end, and the end
				// is gap or junk, we can't align the atoms to the
				// ATOM records in the PDB, so we'll need to leave it as is
				if(!gap.isEnd() && !gap.isBeginning() && !(postResidue instanceof EmptyResidue) && !(preResidue instanceof EmptyResidue)){
					rotatedLoop = insertLoopInGap(preResidue, postResidue, bestLoop.getCoilLoop());
				}else{
					rotatedLoop = coilLoop;
				}
			
				writeChainToFile("rotatedLoop_" + debugLoopNum + ".pdb", rotatedLoop);
				
				Chain finalLoop = rotatedLoop;
				
				// move the loop until its ends are close enough to the anchor residues
				finalLoop = minimizeDistances(preResidue, postResidue, rotatedLoop);
				
				
				// now just copy the loop into place
				ArrayList<Group> loopGroups = finalLoop.getGroups();
						
				// now let's copy the contents of the loopGroups into the newStructure
				
				for(int i = 1; i < loopGroups.size() - 1; i++){ // -1 because this is the right boundary
					// groups is still newStructure's list from above, since newStructure is only
					// replaced when PepMake succeeds. Loop group i lands at index preOnQuery+i-1.
					// With preOnQuery 10 and a five-group loop, groups 1..3 fill indices 10..12,
					// between the anchors at 9 and 13.
					groups.set(gap.getPreOnQuery() + i - 1, loopGroups.get(i));
				}
				
			}
		} else{
			// For a beginning or end gap the loop is copied as superimposed, with no closure step.
			ArrayList<Group> groups = newStructure.getChain(0).getGroups();
			Chain finalLoop = bestLoop.getCoilLoop();
			
			// now just copy the loop into place
			ArrayList<Group> loopGroups = finalLoop.getGroups();
					
			// now let's copy the contents of the loopGroups into the newStructure
			for(int i = 1; i < loopGroups.size() - 1; i++){ // -1 because this is the right boundary
				groups.set(gap.getPreOnQuery() + i - 1, loopGroups.get(i));
			}
		}
		
		System.err.println("   Writing newStructure_min_" + debugLoopNum + ".pdb after minimizeDistances()...");
		writeChainToFile("newStructure_min_"+debugLoopNum+".pdb",newStructure.getChain(0));
		
	}

	private Loop getBestLoopForSimplex(LoopDB db, List<Loop> loops,
			Group preResidue, Group postResidue, Gap gap) throws StructureException, HomodellerException {
		Atom preCA_Atom;
		
		double prePhi = 0;
		double prePsi = 0;
		double postPhi = 0;
		double postPsi = 0;
	
		preCA_Atom = null;
		Atom postCA_Atom = null;
		double CA_CAdist = 0;
		
		if(!gap.isBeginning()){
			// chiAngles was built from the template before placeholders were added, so it is keyed
			// by database position, not by position in newStructure.
			Angle preGapAngles = chiAngles.get(gap.getPreOnDatabase());
			prePhi = preGapAngles.getPhi();
			prePsi = preGapAngles.getPsi();
			
			if (!(preResidue instanceof EmptyResidue)){
				preCA_Atom = preResidue.getAtom("CA");
			}
		}

		if(!gap.isEnd()){
			Angle postGapAngles = chiAngles.get(gap.getPostOnDatabase());
			postPhi = postGapAngles.getPhi();
			postPsi = postGapAngles.getPsi();

			if (!(postResidue instanceof EmptyResidue)){
				postCA_Atom = postResidue.getAtom("CA");
			}
		}
		
		// CA_CAdist stays 0 when either anchor is absent or a placeholder. The CA–CA term then
		// equals the loop's own CA–CA distance.
		if(preCA_Atom != null && postCA_Atom != null){
			CA_CAdist = HomodellerUtils.getDistance(preCA_Atom, postCA_Atom);	
		}
		
		Map<Loop, SimplexLoopScore> scores = new HashMap<Loop, SimplexLoopScore>();
		double maxScore = 0.0;
		
		Loop bestLoop = null;

		String querySequence = gap.getQueryGapSequence().seqString();

		for(Loop loop : loops){
			
			if(!loop.getInitialized()){
				db.fillInLoopInfo(loop);
			}
			
			double loopCA_CAdist = loop.getCA_CADist();
			
			String loopSequence = loop.getCoilSequence();
			
			TreeMap<Integer,Angle> loopAngles = HomodellerUtils.getAngles(loop.getCoilLoop());
		
			// These keys sit one residue in from each end of the coil loop, just inside the
			// anchors. Loops lacking either angle are skipped.
			Angle firstLoopResidueAngle = loopAngles.get(loopAngles.firstKey()+1);
			Angle lastLoopResidueAngle = loopAngles.get(loopAngles.lastKey()-1);
			
			if (firstLoopResidueAngle == null || lastLoopResidueAngle == null){
				System.err.println("Phipsi failed - Skipping loop " + loop.getLoopNumber());
				continue;
			}
			
			double loopPrePhi = firstLoopResidueAngle.getPhi();
			double loopPrePsi = firstLoopResidueAngle.getPsi();
			double loopPostPhi = lastLoopResidueAngle.getPhi();
			double loopPostPsi = lastLoopResidueAngle.getPsi();
			
			SimplexLoopScore score = new SimplexLoopScore();
			
			// Phi and psi on the database loop
			if(!gap.isBeginning()){
				
				// these values have been SET, so they better
				// not be 0.
				assert prePsi != 0;
				assert prePhi != 0;
				
				score.pre_phi_delta = HomodellerUtils.angleDist(prePhi, loopPrePhi);
				score.pre_psi_delta = HomodellerUtils.angleDist(prePsi, loopPrePsi);
			}
			
			if(!gap.isEnd()){
				
				// these values have been SET, so they better
				// not be 0.
				assert postPsi != 0;
				assert postPhi != 0;
				
				score.post_phi_delta = HomodellerUtils.angleDist(postPhi, loopPostPhi);
				score.post_psi_delta = HomodellerUtils.angleDist(postPsi, loopPostPsi);
			}
			
			score.CA_CA_dist_delta = Math.abs(CA_CAdist - loopCA_CAdist);
			
			score.similarityScore = HomodellerUtils.getSequenceSimilarity(loopSequence, querySequence);
			
			// Put the loop in the map
			scores.put(loop, score);
			
			// maxScore starts at 0, so only a positive score can be chosen, and bestLoop stays
			// null when none is.
			if(score.getScore() > maxScore){
				maxScore = score.getScore();
				bestLoop = loop;
			}
		}
		
		if(debug){
			if (bestLoop == null){
				throw new HomodellerException("No optimal loop selected");
			}
			writeChainToFile("loop.pdb", bestLoop.getCoilLoop());
		}

		logger.debug("Highest score = " + maxScore);
		SimplexLoopScore bestScore = scores.get(bestLoop);
		logger.debug("Best pre phi delta = " + bestScore.pre_phi_delta);
		logger.debug("Best pre psi delta= " + bestScore.pre_psi_delta);

		assert bestLoop != null : "No optimal loop selected";
		
		return bestLoop;
		
	}

	private Loop getBestLoopForCCD(LoopDB db, List<Loop> loops,
			Group preResidue, Group postResidue, Gap gap) throws StructureException, HomodellerException {

		Atom preCA_Atom;
			
		double prePhi = 0;
		double prePsi = 0;
		double postPhi = 0;
		double postPsi = 0;
	
		preCA_Atom = null;
		Atom postCA_Atom = null;
		double CA_CAdist = 0;
		
		if(!gap.isBeginning()){
			Angle preGapAngles = chiAngles.get(gap.getPreOnDatabase());
			prePhi = preGapAngles.getPhi();
			prePsi = preGapAngles.getPsi();
			
			if (!(preResidue instanceof EmptyResidue)){
				preCA_Atom = preResidue.getAtom("CA");
			}
		}
		
		if(!gap.isEnd()){
			Angle postGapAngles = chiAngles.get(gap.getPostOnDatabase());
			postPhi = postGapAngles.getPhi();
			postPsi = postGapAngles.getPsi();

			if (!(postResidue instanceof EmptyResidue)){
				postCA_Atom = postResidue.getAtom("CA");
			}
		}
		
	
		
		if(preCA_Atom != null && postCA_Atom != null){
			CA_CAdist = HomodellerUtils.getDistance(preCA_Atom, postCA_Atom);	
		}
		
		Map<Loop, CCDLoopScore> scores = new HashMap<Loop, CCDLoopScore>();
		double maxScore = 0.0;
		
		Loop bestLoop = null;

		String querySequence = gap.getQueryGapSequence().seqString();

		for(Loop loop : loops){

			if(!loop.getInitialized()){
				db.fillInLoopInfo(loop);
			}
			
			double loopCA_CAdist = loop.getCA_CADist();
			
			String loopSequence = loop.getCoilSequence();

			TreeMap<Integer,Angle> loopAngles = HomodellerUtils.getAngles(loop.getCoilLoop());
		
			Angle firstLoopResidueAngle = loopAngles.get(loopAngles.firstKey()+1);
			Angle lastLoopResidueAngle = loopAngles.get(loopAngles.lastKey()-1);
			
			if (firstLoopResidueAngle == null || lastLoopResidueAngle == null){
				System.err.println("Phipsi failed - Skipping loop " + loop.getLoopNumber());
				continue;
			}
			
			double loopPrePhi = firstLoopResidueAngle.getPhi();
			double loopPrePsi = firstLoopResidueAngle.getPsi();
			double loopPostPhi = lastLoopResidueAngle.getPhi();
			double loopPostPsi = lastLoopResidueAngle.getPsi();
			
			CCDLoopScore score = new CCDLoopScore();
			
			// Phi and psi on the database loop
			if(!gap.isBeginning()){
				
				// these values have been SET, so they better
				// not be 0.
				assert prePsi != 0;
				assert prePhi != 0;
				
				score.pre_phi_delta = HomodellerUtils.angleDist(prePhi, loopPrePhi);
				score.pre_psi_delta = HomodellerUtils.angleDist(prePsi, loopPrePsi);
			}
			
			if(!gap.isEnd()){
				
				// these values have been SET, so they better
				// not be 0.
				assert postPsi != 0;
				assert postPhi != 0;
				
				score.post_phi_delta = HomodellerUtils.angleDist(postPhi, loopPostPhi);
				score.post_psi_delta = HomodellerUtils.angleDist(postPsi, loopPostPsi);
			}
			
			score.CA_CA_dist_delta = Math.abs(CA_CAdist - loopCA_CAdist);

			score.similarityScore = HomodellerUtils.getSequenceSimilarity(loopSequence, querySequence);
			
			Loop coilLoop = loop.getCoilLoop();
				
			// superimpose the loop on the pre residue and measure how close its
			// last residue comes to the post residue
			if(preResidue != null && postResidue != null) {
				// This moves each candidate's coil loop onto the pre residue; fillGap superimposes
				// the chosen loop again.
				superImposeLoop(preResidue, coilLoop.getGroup(0), coilLoop);
				Group loopPostResidue = coilLoop.getGroup(coilLoop.getGroups().size() - 1);
				Atom loopPostCA_Atom = loopPostResidue.getAtom("CA");
				postCA_Atom = postResidue.getAtom("CA");
				
				if(loopPostCA_Atom != null && postCA_Atom != null){
					score.post_PostDist = HomodellerUtils.getDistance(loopPostCA_Atom, postCA_Atom);
				}
			}
			
			// Put the loop in the map
			scores.put(loop, score);
			
			// This uses the same selection rule as the Simplex scorer: only a score above 0 can
			// win.
			if(score.getScore() > maxScore){
				maxScore = score.getScore();
				bestLoop = loop;
			}
		}
		
		if (bestLoop == null){
			throw new HomodellerException("No optimal loop selected");
		}
		if(debug){
			writeChainToFile("loop.pdb", bestLoop.getCoilLoop());
		}

		logger.debug("Highest score = " + maxScore);
		CCDLoopScore bestScore = scores.get(bestLoop);
		logger.debug("Best pre phi delta = " + bestScore.pre_phi_delta);
		logger.debug("Best pre psi delta= " + bestScore.pre_psi_delta);

		assert bestLoop != null : "No optimal loop selected";

		return bestLoop;
	}

	private Chain minimizeDistances(Group preResidue, Group postResidue, Chain loop){
		SimplexRunner runner = new SimplexRunner(preResidue, postResidue, loop);
		Chain chainToMinimize;
		
		Group preLoopResidue = loop.getGroup(1);
		Group postLoopResidue = loop.getGroup(loop.getGroups().size() - 2);
		chainToMinimize = loop;
		
		try {
			
			// The gap counts as closed when both junctions are within MINIMIZATION_DISTANCE. The
			// first is the pre anchor's C to the first inner residue's N; the second is the last
			// inner residue's C to the post anchor's N.
			double NC_dist = HomodellerUtils.getDistance(preResidue.getAtom("C"), preLoopResidue.getAtom("N"));
			double CN_dist = HomodellerUtils.getDistance(postResidue.getAtom("N"), postLoopResidue.getAtom("C"));
			int num_tries = 0;

			// There are at most MINIMIZATION_MAX_TRIES Simplex runs, each followed by refitting
			// onto both anchors. Because && short-circuits, num_tries only counts while a junction
			// is still too long.
			while((NC_dist > MINIMIZATION_DISTANCE || CN_dist > MINIMIZATION_DISTANCE) && num_tries++ < MINIMIZATION_MAX_TRIES){
				runner.setLoop(chainToMinimize);
				chainToMinimize = runner.runSimplex();
				chainToMinimize = insertLoopInGap(preResidue, postResidue, chainToMinimize);

				if(chainToMinimize != null){	
					preLoopResidue = chainToMinimize.getGroup(1);
					postLoopResidue = chainToMinimize.getGroup(chainToMinimize.getGroups().size() - 2);
					
					// The two names are swapped relative to their first assignment. The loop test
					// checks both against the same limit, so the order does not affect it.
					CN_dist = HomodellerUtils.getDistance(preResidue.getAtom("C"), preLoopResidue.getAtom("N"));
					NC_dist = HomodellerUtils.getDistance(postResidue.getAtom("N"), postLoopResidue.getAtom("C"));
					
					logger.info(num_tries + ": CN_dist = " + CN_dist + ", NC_dist = " + NC_dist);
					
					if (debug){
						writeChainToFile("rotatedLoop.pdb", chainToMinimize);
					}
				}
			}
			
			return chainToMinimize;
		} catch (StructureException e) {
			logger.error(e);
		}
		return chainToMinimize;
	}
	
	
	private class SimplexLoopScore{
		double pre_phi_delta;
		double pre_psi_delta;
		double post_phi_delta;
		double post_psi_delta;
		double similarityScore;
		public double CA_CA_dist_delta;
		
		
		double getScore(){
			
			// The denominator adds the pre phi and psi deltas, each divided by 360, to the CA–CA
			// length difference. Deltas 36 and 72 with 0.7 Å give 0.1+0.2+0.7 = 1.0, so the score
			// is similarity + 1. A zero denominator scores Double.MAX_VALUE, whatever the
			// similarity.
			double denominator = pre_phi_delta/360 + pre_psi_delta/360 + CA_CA_dist_delta;
			
			double score;
			
			if(denominator == 0){
				score = Double.MAX_VALUE;
			}else{
				score = similarityScore + (1/denominator);
			}
			
			return score; 
		}
	}
	
private class CCDLoopScore{
		
		double pre_phi_delta;
		double pre_psi_delta;
		double post_phi_delta;
		double post_psi_delta;
		double similarityScore;
		public double CA_CA_dist_delta;
		double post_PostDist = -1; 
		
		
		
		double getScore(){
			
			double denominator = pre_phi_delta/360 + pre_psi_delta/360 + CA_CA_dist_delta;
			
			double score;
			
			if(denominator == 0){
				score = Double.MAX_VALUE;
			}else{
				score = similarityScore + (1/denominator);
				// post_PostDist stays -1 when the loop end was not measured, and then adds
				// nothing. Otherwise a closer end adds more: 2.5 Å adds 5/2.5 = 2.
				if(post_PostDist != -1){
					if(post_PostDist == 0){
						score += Double.MAX_VALUE;
					}else{
						score += 5*(1/post_PostDist);
					}
				}
			}
			
			return score; 
		}
	}
	
	
	private void writeChainToFile(String filename, Chain chain){
		try {
			// The chain is wrapped in a new structure only to print it. Any failure is printed and
			// swallowed, so a failed write never stops modelling.
			StructureImpl tmp = new StructureImpl();
			tmp.addChain(chain);
			String pdbText = tmp.toPDB();
			File tempFile = new File(filename);
			PrintWriter w;
			try {
				w = new PrintWriter(tempFile);
				w.print(pdbText);
				w.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Finds the insertions and deletions in the alignment of the query and
	 * database sequences.
	 * @return a list of gaps in the alignment
	 */
	public List<Gap> findGaps(){
		String query = querySeq.seqString();
		String database = databaseSeq.seqString();
		
		List<Gap> gaps = new ArrayList<Gap>();
		
		// An insertion is a gap in the database row and a deletion is a gap in the query row; both
		// rows must have equal length. The start is the 0-based column, so "AB--CD" in the
		// database row gives an insertion at 2 of length 2.
		for (int i=0; i<query.length(); i++){
			char q = query.charAt(i);
			char d = database.charAt(i);
			
			
			// find a place with a gap in it
			if(ProteusTools.isGap(d)){
				// Insertion
				Gap gap = new Gap(databaseSeq, querySeq);

				gap.setStart(i);
				gap.setType(Gap.TYPE.INSERTION);
				
				// Find the length of the gap
				int gapLength = 0;
				
				for(; i < database.length() && ProteusTools.isGap(database.charAt(i)); i++){
					gapLength++;
				}
				// Step back one, because the inner loop stops on the first non-gap column and the
				// outer i++ would skip it.
				i--;
				gap.setLength(gapLength);
				gaps.add(gap);
				
			} else if(ProteusTools.isGap(q)){
				Gap gap = new Gap(databaseSeq, querySeq);
				// Deletion
				gap.setStart(i);
				gap.setType(Gap.TYPE.DELETION);
				
				// Find the length of the gap
				int gapLength = 0;
				
				for(; i < database.length() && ProteusTools.isGap(query.charAt(i)); i++){
					gapLength++;
				}
				i--;
				gap.setLength(gapLength);
				gaps.add(gap);
			}else if(ProteusTools.isGap(d) && ProteusTools.isGap(q)){
				throw new IllegalStateException("wtf??");
			}
		}
		
		return gaps;
	}
	
		
	/**
	 * Go through and change all the residues which don't match the query sequence.
	 */
	public void modifyResidues(){
		
		assert querySeq.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length();
		
		assert chiAngles != null : "Chi angles from Phipsi are null";
		
		String query = querySeq.getSourceSymbolList().seqString();
		String database = newStructure.getChain(0).getSequence();
	
		
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();
		
		for (int i=0; i<query.length(); i++){
			char q = query.charAt(i);
			char d = database.charAt(i);
			
			// This assumes the chain has one group per query residue in query order. Positions
			// that already match keep their atoms.
			if(q!=d){				
				if(q == 'G'){
					// Gly has no side chain: remove all the atoms but N, CA, C and O
					Group group = groups.get(i);
					List<Atom> removals = new ArrayList<Atom>();
					for(Atom a : group.getAtoms()){
						String name = a.getName();
						if(!(name.equals("CA") || name.equals("C") || name.equals("O") || name.equals("N"))){
							removals.add(a);
						}
					}
					
					for(Atom a : removals){
						group.getAtoms().remove(a);
					}
					
					try {
						group.setPDBName("GLY");
						((AminoAcid)group).setAminoType('G');
					} catch (PDBParseException e) {
						e.printStackTrace();
					}
				}else{

					// map the alignment position to the database sequence
					int index = Math.abs(databaseSeq.viewToSource(querySeq.sourceToView(i+1)));
					
					Angle angle = this.chiAngles.get(index);
					double chi = angle != null ? angle.getChi() : 999.0;
	
					SideChain newSideChain = HomodellerUtils.getSideChain(q, chi);
					assert newSideChain != null : "Can't find side chain for residue " + i + " " + q;
				
					// superimpose the new side chain on the existing residue and replace it
					if(!(groups.get(i) instanceof EmptyResidue)){
						superImposeResidue(groups.get(i),newSideChain);
						groups.set(i, (Group)newSideChain.clone());
					}
					
					if(debugSideChains){
						logger.debug("Debugging side chains... (this should be off by default)");
						cleanupChain();
						writeChainToFile("finalModified.pdb", newStructure.getChain(0));
					}
				}
			}
		}
		
		String sequence = newStructure.getChain(0).getSequence();
		String querySequence = querySeq.getSourceSymbolList().seqString();
		// tests to make sure the sequence is now the same (except gap positions)
		for(int i = 0; i < sequence.length(); i++){
			char s = sequence.charAt(i);
			char q = querySequence.charAt(i);
			if(s != q && !ProteusTools.isGap(s)){
				System.err.println(sequence);
				System.err.println(querySequence);
				throw new IllegalStateException("Wasn't able to modify the side chains to fit");
			}
		}

	}
	
	private void superImposeResidue(Group original, SideChain newSideChain){
		try {
			double[][] abc = SideChain.getReferenceCoordinates(original);
			double[][] pqr = SideChain.getReferenceCoordinates(newSideChain);
			
			List<Atom> atoms = newSideChain.getAtoms();
			for(Atom a : atoms){
				double coordinates[] = Superpose.superpose(abc,pqr,a.getX(),a.getY(),a.getZ());
				a.setX(coordinates[0]);
				a.setY(coordinates[1]);
				a.setZ(coordinates[2]);
			}
		} catch (StructureException e) {
			logger.error("Error getting atom",e);
		}
	
	}
	
	
	
	private Chain superImposeLoop(Group original, Group representativeNewResidue, Chain chain){
		// An empty chain is returned as is.
		if(chain.getGroups().size() == 0){
			return chain;
		}
		
		try {
			double[][] abc = SideChain.getReferenceCoordinates(original);
			
			double[][] pqr = SideChain.getReferenceCoordinates(representativeNewResidue);
			
			ArrayList<Group> groups = chain.getGroups();
			// Every atom of the chain is moved by the one fit that maps representativeNewResidue
			// onto original.
			for(Group g : groups ){
				List<Atom> atoms = g.getAtoms();
				for(Atom a : atoms){
					double coordinates[] = Superpose.superpose(abc,pqr,a.getX(),a.getY(),a.getZ());
					a.setX(coordinates[0]);
					a.setY(coordinates[1]);
					a.setZ(coordinates[2]);
				}
			}
			
		} catch (StructureException e) {
			logger.error("Error getting atom",e);
		}
		
		return chain;
	}
	
	
	private Chain insertLoopInGap(Group preResidue,
			Group postResidue, Chain loop) {
		
		if(loop.getGroups().size() == 0){
			throw new IllegalArgumentException("Why are you sending me an empty loop?");
		}
		
		Atom original[] = new Atom[6];
		Atom target[] = new Atom[6];
		try {
			
			target[0] = preResidue.getAtom("N");
			target[1] = preResidue.getAtom("CA");
			target[2] = preResidue.getAtom("C");
			
			target[3] = postResidue.getAtom("N");
			target[4] = postResidue.getAtom("CA");
			target[5] = postResidue.getAtom("C");

			
			// Now, for the loop, superimpose it such that these atoms are in the same place
			ArrayList<Group> groups = loop.getGroups();
			// The loop's first and last groups stand for the anchors. Their N, CA and C are fitted
			// onto the same atoms of the real anchors, six pairs in all. On a missing atom the
			// error is logged and the loop is returned unmoved.
			Group preLoop = groups.get(0);
			Group postLoop = groups.get(groups.size()-1);
			
			original[0] = preLoop.getAtom("N");
			original[1] = preLoop.getAtom("CA");
			original[2] = preLoop.getAtom("C");
			
			original[3] = postLoop.getAtom("N");
			original[4] = postLoop.getAtom("CA");
			original[5] = postLoop.getAtom("C");
		    
			Superpose.superpose(original, target, loop);
		
		} catch (StructureException e) {

			logger.error("Error getting atom",e);
		}
		
		return loop;
	}
	
	public void insertTemporaryGaps() {

		String query = querySeq.seqString();
		String database = databaseSeq.seqString();
		
		ArrayList<Group> groups = newStructure.getChain(0).getGroups();
		
		// index walks the structure's groups while i walks the alignment. An insertion column adds
		// a placeholder and advances. A deletion column removes the residue and does not advance,
		// because the next residue slides into the same slot. Example: query "AKLE" against
		// database "A-LE" turns residues A,L,E into A,placeholder,L,E, which is four groups for
		// four query residues.
		int index = 0;
		for (int i=0; i<query.length(); i++){
			char q = query.charAt(i);
			char d = database.charAt(i);
			
			
			// find a place with a gap in it
			if(ProteusTools.isGap(d)){
				// Insertion: add a placeholder residue
				groups.add(index, new EmptyResidue());
				index++;
			}else if(ProteusTools.isGap(q)){
				// Deletion: remove the residue
				groups.remove(index);
			}else if(ProteusTools.isGap(d) && ProteusTools.isGap(q)){
				throw new IllegalStateException("wtf??");
			}else{
				index++;
			}
		}
		
		assert querySeq.getSourceSymbolList().length() == newStructure.getChain(0).getSequence().length() 
			: "insertTemporaryGaps(): Sequence lengths don't match";
	}
	
	/**
	 * Returns the newStructure (but can be null if things have gone wrong)
	 * @return
	 */
	public Structure getNewStructure() {
		// This is null until run() has been called.
		return newStructure;
	}

	/**
	 * @param query the query sequence to set
	 */
	public void setQuerySeq(GappedSequence query) {
		this.querySeq = query;
	}

	/**
	 * @param database the database sequence to set
	 */
	public void setDatabaseSeq(GappedSequence database) {
		this.databaseSeq = database;
	}

	/**
	 * @return the template
	 */
	public Structure getTemplate() {
		return template;
	}

	/**
	 * @return the query sequence
	 */
	public GappedSequence getQuerySeq() {
		return querySeq;
	}

	/**
	 * @return the database sequence
	 */
	public GappedSequence getDatabaseSeq() {
		return databaseSeq;
	}
	
	public static void main(String[] args){
		
		
	}
	
}
