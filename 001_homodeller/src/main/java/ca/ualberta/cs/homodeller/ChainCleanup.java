package ca.ualberta.cs.homodeller;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;

/**
* Ensures that side chains have no missing atoms and over atoms than this
 * application doesn't output
* 
*/
public class ChainCleanup {
	private static final Logger logger = Logger.getLogger(ChainCleanup.class);
	private Map<Integer, Angle> chiAngles;
	public ChainCleanup(Map<Integer, Angle> chiAngles) {
		this.chiAngles = chiAngles;
	}
	
	/**
	 * Only chain 0 is processed. Every group is cast to AminoAcid, so any other kind of group in
	 * the chain throws ClassCastException.
	 */
	public void process(Structure structure) {
		List<Group> groups = structure.getChain(0).getGroups();
		SideDB sideDB = SideDB.getInstance();
		
		// Serials continue across residues, so the whole chain is numbered 1, 2, 3 and so on, with
		// no repeats.
		int atomCount = 1;
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			group.getPDBCode();
			Character aaCode = ((AminoAcid) group).getAminoType();
	
			List<SideChain> sideChains = sideDB.getSideChains(aaCode);
			if (sideChains.size() > 0) {
				List<Atom> templateAtoms = sideChains.get(0).getAtoms();
				// a residue with fewer atoms than the template is incomplete
				boolean sideChainStructureComplete = templateAtoms.size() <= group.getAtoms().size();
				if (sideChainStructureComplete) {
					for (Atom anAtom : templateAtoms) {
						Atom existingAtom = null;
						try {
							existingAtom = group.getAtom(anAtom.getName());
						} catch (StructureException e) {
							e.printStackTrace();
						}
						// One absent template atom marks the whole side chain incomplete, and the
						// remaining atoms are not checked.
						if (existingAtom == null) {
							// whoops, 'scuse me while I go fix that
							logger.warn("Residue is missing atom " + anAtom.getName());
							sideChainStructureComplete = false;
							break;
						}
					}
				}
				
				// The logic here is tricky, so?
				// basically, if we got this far, we need to make sure we
				// replace the side chain with an example that's the correct
				// type. However we don't need to make sure that glycine
				// is the input type - we can assume the input file is
				// wrong. (Not nice, but should work...)
				if (!sideChainStructureComplete &&
						!"GLY".equals(group.getPDBName())) {
					// Chi angles are keyed by the 0-based group index. With no entry for that
					// index, 999 is passed on instead.
					Angle angle = this.chiAngles.get(i);
					double chi = 999;
					if (angle != null) {
						chi = angle.getChi();
					} 
					SideChain newResidue = HomodellerUtils.getSideChain(aaCode, chi);
					LoopUtil.superImposeResidue(group, newResidue);
					groups.set(i, newResidue);
					
					// Re-read the list so the renumbering below applies to the replacement
					// residue, not the discarded group.
					group = groups.get(i);
				}
			} else {
				// who cares if glycine?
				if (aaCode != 'G') {
					logger.warn("Could not get example side chain for residue " + aaCode);
				}
			}
			
			// renumber the atoms
			for (Atom anAtom : group.getAtoms()) {
				anAtom.setPDBserial(atomCount++);
			}
			// Residue codes become 1-based positions, for example the third group gets "3",
			// replacing the input numbering.
			group.setPDBCode(String.valueOf(i + 1));
			
		}
	}
}
