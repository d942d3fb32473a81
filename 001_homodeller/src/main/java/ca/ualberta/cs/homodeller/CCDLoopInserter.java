/*
 * Fills one alignment gap in a built structure. insert asks CCDLoopFinder for the best-scoring
 * loop and superimposes its first group onto the N-terminal anchor residue. It then splices the
 * loop into the chain and hands the result to Pepmake through temporary PDB files. Pepmake is
 * tried with gradient tolerances 1.0e-6, then 1.0e-4, then 0.1. The first run that throws neither
 * IOException nor PepmakeException supplies the returned structure, and null means all three
 * failed. Debug files are written only when isDebug holds.
 */
package ca.ualberta.cs.homodeller;

import ca.ualberta.cs.pepmake.Pepmake;
import ca.ualberta.cs.pepmake.PepmakeException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileReader;

/**
 *  Inserts alignment gaps by fitting loops of varying lengths into the target 3D sequence
 *  
 */

public class CCDLoopInserter {
	private static final Logger logger = Logger.getLogger(CCDLoopInserter.class); 
    
	private GappedSequence querySequence;
	private GappedSequence templateSequence;
	private Map<Integer, Angle> chiAngles;
	
	private Gap gap;
	private Group preResidue;
	private Group postResidue;
	
	private LoopDB db;
	private List<Loop> loops;
	
	public CCDLoopInserter(
			GappedSequence querySequence, 
			GappedSequence templateSequence, 
			Map<Integer, Angle> chiAngles, 
			Gap gap, 
			Group preResidue, 
			Group postResidue, 
			LoopDB db, 
			List<Loop> loops) {
		
		this.querySequence = querySequence;
		this.templateSequence = templateSequence;
		this.chiAngles = chiAngles;
		
		this.gap = gap;
		this.preResidue = preResidue;
		this.postResidue = postResidue;
		
		this.db = db;
		this.loops = loops;
	}
	
	public Structure insert(Structure newStruc) throws LoopException, LoopNotFoundException {
		//Get best loop for CCD algorithm
		CCDLoopFinder loopFinder = new CCDLoopFinder(
				querySequence, 
				templateSequence, 
				chiAngles, 
				db, 
				loops, 
				preResidue, 
				postResidue, 
				gap);
		
		Loop bestLoop = loopFinder.getBestLoop();
		Loop ccdLoop = bestLoop.getCoilLoop();
		// Places the loop in the frame of the N-terminal anchor so that the spliced coordinates
		// join the existing chain.
		LoopUtil.superImposeLoop(preResidue, ccdLoop.getGroup(0), ccdLoop);
		
		if (isDebug()) LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_loop_CCD_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb", bestLoop.getCoilLoop());
		
		logger.debug("\n   Writing newStructure_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb before minimizeDistances()..."); 
		if (isDebug()) LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_newStructure_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb", newStruc.getChain(0));
		
		List<Group> groups2 = newStruc.getChain(0).getGroups();
		
		Structure newStruc2;

		// Retry with increasingly loose gradient tolerances
		newStruc2 = this.runPepmake(newStruc, gap, ccdLoop, groups2, 1.0e-6);
		if (newStruc2 != null) return newStruc2;
		
		newStruc2 = this.runPepmake(newStruc, gap, ccdLoop, groups2, 1.0e-4);
		if (newStruc2 != null) return newStruc2;

		newStruc2 = this.runPepmake(newStruc, gap, ccdLoop, groups2, 0.1);
		if (newStruc2 != null) return newStruc2;
		
		return null;
	}
	
	
	private static final boolean isDebug() {
		// True when the effective level is DEBUG or finer.
		if (Level.DEBUG.isGreaterOrEqual(CCDLoopInserter.logger.getEffectiveLevel())) return true;
		else return false;
	}
	
	
	private Structure runPepmake(Structure newStruc, Gap gap, Loop ccdLoop, List<Group> groups2, double gt) {
		logger.debug("Attempting loop insertion with PepMake...");	
		
		List<Group> pepmakeGroups = ccdLoop.getGroups();
		
		Chain pepmakeStruc = new ChainImpl();
		for (int k = 0; k < groups2.size(); k++) {
			pepmakeStruc.addGroup(groups2.get(k));
		}
		List<Group> pepmakeStrucGroups = pepmakeStruc.getGroups();
		
		int v1 = querySequence.viewToSource(gap.getFixedNTerminalPosition());
		int v2 = querySequence.viewToSource(gap.getFixedCTerminalPosition());
		// Skips the loop's first and last groups, which stand for the anchors, and writes interior
		// group k at index v1 + k - 1, just after the N anchor at index v1 - 1; v1 = 20 with a
		// six-group loop fills indices 20 to 23.
		for (int k = 1; k < pepmakeGroups.size() - 1; k++) {
			pepmakeStrucGroups.set(v1 + k - 1, pepmakeGroups.get(k));		
		}		
		// Renumbers every residue from 1 to n so the written PDB has consecutive residue numbers.
		for (int k = 0; k < pepmakeStrucGroups.size(); k++) {
			pepmakeStrucGroups.get(k).setPDBCode(String.valueOf(k + 1));
		}
		
		logger.debug("   Writing pepmakeInput_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb...");
		if (isDebug()) LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_pepmakeInput_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb", pepmakeStruc);	
		
		// nLost is minus the number of EmptyResidue groups at indices 0 to v1, and it shifts the
		// -g arguments to positions that leave those placeholders out.
		int nLost = 0;
		for (int k = 0; k < v1 + 1; k++) {
			if (pepmakeStrucGroups.get(k) instanceof EmptyResidue) nLost--;
		}
		
		File input = null;
		File output = null;
		try {
			input = File.createTempFile("pepmake", ".in");
			LoopUtil.writeChainToFile(input.getPath(), pepmakeStruc);
			output = File.createTempFile("pepmake", ".out");
			
			// With v1 = 20, v2 = 25 and two leading placeholders, -g gets 17 and 22, which are the
			// 0-based anchor indices 19 and 24 less 2.
			String[] args = new String[] {"-g", "" + (v1 - 1 + nLost), "" + (v2 - 1 + nLost), "-pdb", input.getPath(), "-o", output.getPath(), "-gt", "" + gt};
			for (String arg : args) {
				logger.debug(arg);
			}
			Pepmake.main(args);
			
			PDBFileReader reader = new PDBFileReader();
			Structure pepmakeOutput = reader.getStructure(output.getPath());
			
			List<Group> pepmakeOutputGroups = pepmakeOutput.getChain(0).getGroups();		
			// Putting the placeholders back at their original indices, in ascending order,
			// restores the index match with the input chain.
			for (int k = 0; k < pepmakeStrucGroups.size(); k++) {
				if (pepmakeStrucGroups.get(k) instanceof EmptyResidue) {
					pepmakeOutputGroups.add(k, pepmakeStrucGroups.get(k));
				}
			}
			logger.debug("Loop insertion with PepMake succeeded!\n");	
			
			logger.debug("   Writing pepmakeOutput_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb...");
			if (isDebug()) LoopUtil.writeChainToFile("debug" + File.separator + querySequence.getName() + "_FROM_" + templateSequence.getName() + "_pepmakeOutput_gap_" + gap.getStart() + "-" + gap.getEnd() + ".pdb", pepmakeOutput.getChain(0));										
			return pepmakeOutput;
		} catch (IOException e) {
			logger.debug("Loop insertion with PepMake FAILED.", e);
		} catch (PepmakeException e) {
			logger.debug("Loop insertion with Pepmake FAILED.", e);
		} finally {
			// The temporary files are removed after both success and failure.
			if (input != null) input.delete();
			if (output != null) output.delete();
		}
		
		return null;
	}
}
