package ca.ualberta.proteus.program.homodeller.loop;

import ca.ualberta.proteus.program.homodeller.SideChain;
import ca.ualberta.proteus.program.homodeller.Superpose;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;

/**
 * Provides common utility methods used by the loop classes
 */
public class LoopUtil
{
	private static Logger logger = Logger.getLogger(LoopUtil.class);

	/**
	 * @param gap To test
	 * @return True if gap is at the beginning of the sequence, false otherwise.
	 */
	public static boolean isBeginning(final Gap gap)
	{
		// A start of 0 means no residue precedes the gap.
		return gap.getStart() == 0;
	}

	/**
	 * @param sequence The sequence containing the gap
	 * @param gap To test
	 * @return True if gap is at the end of the sequence, false otherwise.
	 */
	public static boolean isEnd(final Sequence sequence, final Gap gap)
	{
		// An end at or past the sequence length counts as the end.
		return gap.getEnd() >= sequence.length();
	}

	/**
	 * Convenience method to swap two elements in a list of groups.
	 * 
	 * @param groups list of groups
	 * @param pos1 index of first element
	 * @param pos2 index of second element
	 */
	public static void swap(final List<Group> groups, final int pos1, final int pos2)
	{
		Group temp = groups.get(pos1);
		groups.set(pos1, groups.get(pos2));
		groups.set(pos2, temp);
	}

	/**
	 * Writes a Chain object out to a file. DEBUG only.
	 * @param filename The filename to write to
	 * @param chain The chain object
	 */
	public static void writeChainToFile(final String filename, final Chain chain)
	{
		// Any failure is logged rather than thrown, so debug output never interrupts modelling.
		try {
			final StructureImpl tmp = new StructureImpl();
			tmp.addChain(chain);
			File tempFile = new File(filename);
			tempFile.getParentFile().mkdirs();
			try {
				PrintWriter w = new PrintWriter(tempFile);
				w.print(tmp.toPDB());
				w.close();
			}
			catch (FileNotFoundException e) {
				logger.error(e.getMessage(), e);
			}
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Superimpose a loop in the new structure onto a position
	 * of another loop in the target structure that matches the gap in the PDB database sequence.
	 * @param original The initial residue
	 * @param representativeNewResidue the residue that the chain will be appended to
	 * @param chain The entire synchronized chain
	 * @return the moved chain
	 */
	public static Chain superImposeLoop(final Group original, final Group representativeNewResidue, final Chain chain)
	{
		// An empty chain is returned untouched.
		if (chain.getGroups().size() == 0) {
			return chain;
		}

		try {
			// Builds reference frames from both residues and moves every atom of the chain in
			// place. The same chain object is returned.
			double[][] abc = SideChain.getReferenceCoordinates(original);
			double[][] pqr = SideChain.getReferenceCoordinates(representativeNewResidue);
			ArrayList<Group> groups = chain.getGroups();
			for (Group g : groups) {
				List<Atom> atoms = g.getAtoms();
				for (Atom a : atoms) {
					final double[] coordinates = Superpose.superpose(abc, pqr, a.getX(), a.getY(), a.getZ());
					a.setX(coordinates[0]);
					a.setY(coordinates[1]);
					a.setZ(coordinates[2]);
				}
			}
		}
		catch (StructureException e) {
			// A StructureException is logged and rethrown, since the chain cannot be placed.
			logger.error("Error getting atom", e);
			throw new IllegalStateException("Error getting atom", e);
		}
		return chain;
	}
}
