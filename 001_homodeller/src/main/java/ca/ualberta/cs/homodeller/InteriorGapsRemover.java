package ca.ualberta.cs.homodeller;

import java.util.List;

import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;

/**
 * 
 * Will throw an IllegalStateException if there are no non-empty residues
 */
public class InteriorGapsRemover
{
	/**
	 * Remove empty residues after the first non-empty residue of each chain,
	 * keeping the last residue of the chain.
	 * 
	 * @param structure
	 */
	public void process(Structure structure)
	{
		// Each chain is processed on its own. A chain with no non-empty residue throws
		// IllegalStateException.
		for (int c = 0; c < structure.size(); c++)
		{
			// find the first non-empty residue of the chain
			Chain cn = structure.getChain(c);
			List<Group> groups = cn.getGroups();
			boolean remove = true;
			int index = -1;
			for (int i = 0; i < groups.size() && remove == true; i++)
			{
				if (!(groups.get(i) instanceof EmptyResidue))
				{
					remove = false;
					index = i;
				}
			}
			if (index == -1)
			{
	        	throw new IllegalStateException(
	        			"No non-empty residues in structure.");
			}

			remove = true;
			// Walks backward so that removals never shift indexes still to be visited. Empty
			// residues before index are left in place.
			for (int i = groups.size() - 1; i >= index ; i--)
			{
				// the last residue is skipped, empty ones before it are removed
				if (!remove && groups.get(i) instanceof EmptyResidue)
				{
					groups.remove(i);
				}
				else
				{
					remove = false;
				}
			}
		}		
	}
}
