/*
 * Loop is a chain of loop residues carrying metadata: variation number, loop length, loop number,
 * a file position and extended loop data. Every group accessor throws IllegalStateException until
 * setInitialized(true), so a Loop can hold its metadata before its groups are filled in. The coil
 * helpers cast each group to LoopResidueGroup and find the residues typed "C". They also reach the
 * one flanking residue on each side of that run. Callers must fill the groups and mark the loop
 * initialized before calling any of them.
 */
package ca.ualberta.cs.homodeller;

import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;

/**
 * Extends ChainImpl for lists of lightweight loop residues.
 */
public class Loop extends ChainImpl
{
	private int variationNumber;
	private int loopLength;
	private int loopNumber;
	/**
	 * Set through setFileIndex.
	 */
	private long filePointer;
	
	// True once the loop holds complete groups
	private boolean initialized;
	
	private ExtendedLoopData loopData;

	public int getVariationNumber()
	{
		return variationNumber;
	}

	public void setVariationNumber(int variationNumber)
	{
		this.variationNumber = variationNumber;
	}

	public int getLoopLength()
	{
		return loopLength;
	}
	public void setLoopLength( int length )
	{
		this.loopLength = length;
	}
	public int getLoopNumber()
	{
		return loopNumber;
	}
	public void setLoopNumber( int number )
	{
		loopNumber = number;
	}	
	public long getFilePointer()
	{
		return filePointer;
	}	
	public void setFileIndex( long filepointer )
	{
		this.filePointer = filepointer;
	}
	/**
	 * Returns a string that represents the loop data
	 */	 	
	public String toString()
	{
		String ret = "Chain >";
		
		// Only calls getLength when initialized, because getLength would otherwise throw.
		ret += getName() + "< " + "total length:" + (getInitialized() ? String.valueOf(getLength()) : "?")  + " residues";
		ret += ", loop length = "+loopLength+"\n";
		if(getInitialized())
		{
			for(int y=0;y< getGroups().size();y++)
			{
				Group g = (Group)getGroups().get(y);
				ret += g.toString() + "\n";
			}
		}
		else
		{
			ret += "Not Initialized";
		}
		return ret;
	}
	@Override
	public Group getGroup(int i)
	{
		ensureInitialized();
		return super.getGroup(i);
	}
	@Override
	public ArrayList<Group> getGroups(String hetID)
	{
		ensureInitialized();
		return super.getGroups(hetID);
	}
	@Override
	public ArrayList<Group> getGroups()
	{
		ensureInitialized();
		return super.getGroups();
	}
	@Override
	public int getLength()
	{
		ensureInitialized();
		return super.getLength();
	}
	@Override
	public int getLengthAminos()
	{
		ensureInitialized();
		return super.getLengthAminos();
	}
	@Override
	public String getSequence()
	{
		ensureInitialized();
		return super.getSequence();
	}

	/**
	 * Shared guard for all the overridden group accessors above.
	 */
	private void ensureInitialized()
	{
		if(!getInitialized())
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * This flag is true only if the list has been filled with complete groups.
	 * Otherwise it is not possible to access groups through the getGroup*() methods
	 * 
	 * @return
	 */
	public boolean getInitialized()
	{
		return initialized;
	}
	public void setInitialized(boolean b)
	{
		this.initialized = b;
	}
	
	public void setLoopData(ExtendedLoopData loopData)
	{
		this.loopData = loopData;
	}

	public ExtendedLoopData getLoopData()
	{
		return loopData;
	}
		
	public double getCA_CADist() throws StructureException
	{
		 // Distance between the CA atoms of the residues just before and just after the coil run.
		 return HomodellerUtils.getDistance(getFlankingPreCoilGroup().getAtom("CA"), getFlankingPostCoilGroup().getAtom("CA"));
	}
	/**
	 * Returns a new loop that contains only the coil residues (including one flanking residue on each side).
	 * 
	 * @return
	 */
	public Loop getCoilLoop()
	{
		Loop newLoop = new Loop();

		// The copy takes the initialized flag and the naming and loop fields. Variation number,
		// file pointer and loop data are not copied.
		newLoop.setInitialized(getInitialized());
		newLoop.setName(this.getName());
		newLoop.setSwissprotId(this.getSwissprotId());
		newLoop.setLoopNumber(this.getLoopNumber());
		newLoop.setLoopLength(this.getLoopLength());

		List<Group> groups = getGroups();
		for (int i = 0; i < groups.size(); i++)
		{
			LoopResidueGroup pre = null;
			if (i > 0)
				pre = (LoopResidueGroup) groups.get(i - 1);
			LoopResidueGroup cur = (LoopResidueGroup) groups.get(i);
			LoopResidueGroup post = null;
			if (i < groups.size() - 1)
				post = (LoopResidueGroup) groups.get(i + 1);

			// A residue is kept if it or either neighbour is coil. For example, types E H C C H E
			// keep H C C H.
			if (((pre != null) && pre.getResidueType().equals("C"))
					|| cur.getResidueType().equals("C")
					|| ((post != null) && post.getResidueType().equals("C")))
			{
				// Groups are cloned so the new loop does not share residue objects with this one.
				newLoop.addGroup((Group) cur.clone());
			}

		}
		return newLoop;
	}
	public String getCoilSequence()
	{
		List<Group> groups = getGroups();
		StringBuffer coilSeq = new StringBuffer();
		for(Group group : groups)
		{
			LoopResidueGroup lrg = (LoopResidueGroup) group;
			if(lrg.getResidueType().equals("C"))
			{
				// Appends the amino type of each coil residue, in chain order.
				coilSeq.append(lrg.getAminoType());
			}
		}
		return coilSeq.toString();
	}
	
	public double getNCDist() throws StructureException
	{
		// Pre records the index of the first coil residue, and post advances once for each later
		// coil residue. With coil at indices 2, 3 and 4, pre is 2, post is 4 and the run length is
		// 3, which should equal loopLength.
		int pre = 0;
		int post  = 0;

		List<Group> groups = getGroups();
		for (int i = 0; i < groups.size(); i++)
		{
			LoopResidueGroup cur = (LoopResidueGroup) groups.get(i);

			if (cur.getResidueType().equals("C"))
			{
				if (pre == 0)
				{
					pre = i;
					post = i;
				}
				else post++;
			}
		}
		assert (post - pre + 1 == loopLength) : "Pre and post variables do not match loop length";
		// Measures from the N atom of the first coil residue to the C atom of the last one.
		return HomodellerUtils.getDistance(getGroup(pre).getAtom("N"), getGroup(post).getAtom("C"));
	}

	public Group getFlankingPostCoilGroup()
	{
		int pre = 0;
		int post  = 0;

		List<Group> groups = getGroups();
		for (int i = 0; i < groups.size(); i++)
		{
			LoopResidueGroup cur = (LoopResidueGroup) groups.get(i);

			if (cur.getResidueType().equals("C"))
			{
				if (pre == 0)
				{
					pre = i;
					post = i;
				}
				else post++;
			}
		}
		assert (post - pre + 1 == loopLength) : "Pre and post variables do not match loop length";
		// Returns the residue right after the last coil residue, found with the same pre/post scan
		// as getNCDist.
		return getGroup(post+1);		
	}
	public Group getFlankingPreCoilGroup()
	{
		int pre = 0;
		
		List<Group> groups = getGroups();
		for (int i = 0; i < groups.size(); i++)
		{
			LoopResidueGroup cur = (LoopResidueGroup) groups.get(i);

			if (cur.getResidueType().equals("C"))
			{
				if (pre == 0)
				{
					pre = i;
				}
			}
		}
		
		// Returns the residue right before the first coil residue.
		return getGroup(pre-1);
	}
}
