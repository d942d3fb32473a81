/*
 * Removes EmptyResidue placeholders from the start and end of every chain, leaving interior ones
 * in place.
 */
package ca.ualberta.cs.homodeller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 *  resolve empty residue along the boundary or termini of the query sequence
 *   
 */

public class BoundaryGapRemover {
	public void process(Structure newStruc) {		
		for (int i = 0; i < newStruc.size(); i++) {
			List<Group> groups = newStruc.getChain(i).getGroups();

			List<Integer> gaps = new ArrayList<Integer>();
			boolean inN = true;
			for (int j = 0; j < groups.size() && inN; j++) {
				if (groups.get(j) instanceof EmptyResidue) gaps.add(j);
				else inN = false;
			}
			boolean inC = true;
			for (int j = groups.size() - 1; j >= 0 && inC; j--) {
				if (groups.get(j) instanceof EmptyResidue) gaps.add(j);
				else inC = false;
			}

			// An all-empty chain lists each index twice; removing from the highest index down
			// keeps lower indices valid, and the size check skips the repeat.
			Collections.sort(gaps);
			for (int j = gaps.size() - 1; j >= 0; j--) {
				int k = gaps.get(j);				
				if (k < groups.size()) {
					groups.remove(k);
				}
			}
		}		
	}
}
