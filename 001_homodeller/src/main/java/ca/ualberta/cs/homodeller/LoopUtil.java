package ca.ualberta.cs.homodeller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;

public class LoopUtil {

	private static Logger logger = Logger.getLogger(LoopUtil.class);

	public static boolean isBeginning(Gap gap) {
		return (gap.getStart() == 0);
	}

	public static boolean isEnd(Sequence seq, Gap gap) {
		return (gap.getEnd() >= seq.length());
	}

	/**
	 * Swap the elements of list indexed by a and b.
	 * 
	 * @param list
	 * @param a
	 * @param b
	 */
	public static void swap(List<Group> list, int a, int b) {
		Group tmp = list.get(a);
		list.set(a, list.get(b));
		list.set(b, tmp);
	}

	/**
	 * Writes a chain to a file in PDB format.
	 * 
	 * @param fileName
	 * @param chain
	 */
	public static void writeChainToFile(String fileName, Chain chain) {
		// Errors are logged, not thrown, so a caller cannot tell whether the file was written.
		try {
			StructureImpl loopStructure = new StructureImpl();

			loopStructure.addChain(chain);

			File file = new File(fileName);
			PrintWriter pw;
			try {
				pw = new PrintWriter(file);
				pw.print(loopStructure.toPDB());
				pw.close();
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Superimpose a side chain with another residue.
	 * 
	 * @param reference
	 *            the residue to be used as the reference.
	 * @param sideChain
	 *            side chain to be moved.
	 */
	public static void superImposeResidue(Group reference, SideChain sideChain) {
		try {
			double[][] refCoords = SideChain.getReferenceCoordinates(reference);
			double[][] movCoords = SideChain.getReferenceCoordinates(sideChain);

			// The fit maps the side chain's N, CA and C onto the reference's. movCoords is read
			// once before any atom moves, so moving those backbone atoms does not change the fit.
			for (Atom a : (List<Atom>) (List) sideChain.getAtoms()) {
				double[] newCoord = Superpose.superpose(refCoords, movCoords,
						a.getX(), a.getY(), a.getZ());

				a.setX(newCoord[0]);
				a.setY(newCoord[1]);
				a.setZ(newCoord[2]);
			}
		} catch (StructureException e) {
			logger.error("Error getting atom", e);
		}
	}

	/**
	 * Moves every atom of the chain by the transform that maps end's N, CA and C onto start's. The
	 * same chain instance is changed and returned.
	 */
	public static Chain superImposeLoop(Group start, Group end, Chain chain) {
		// An empty chain has no loop to superimpose.
		if (chain.getGroups().size() == 0) {
			return chain;
		}

		try {
			// Both reference sets are read before any atom moves. A missing backbone atom is
			// logged, and the chain is returned unchanged.
			double[][] refCoords = SideChain.getReferenceCoordinates(start);
			double[][] movCoords = SideChain.getReferenceCoordinates(end);

			for (Group group : (List<Group>) (List) chain.getGroups()) {
				for (Atom a : (List<Atom>) (List) group.getAtoms()) {
					double[] newCoord = Superpose.superpose(refCoords,
							movCoords, a.getX(), a.getY(), a.getZ());

					a.setX(newCoord[0]);
					a.setY(newCoord[1]);
					a.setZ(newCoord[2]);
				}
			}
		} catch (StructureException e) {
			logger.error("Error getting atom", e);
		}

		return chain;
	}

	/**
	 * Will update fixedNTerminalPosition and fixedCTerminalPosition in gap such
	 * that they will represent real positions in the sequence (not affected by
	 * gaps). See the comment below for details.
	 * 
	 * @param seq
	 *            The target sequence of the alignment we are constructing.
	 * @param gap
	 */
	public static void setFixedPositions(String seq, SimpleGap gap) {
		// We usually fix 6 residues neighbouring the gap, half on either
		// side, but if the gap is a deletion a longer length of residues on
		// either side of the gap may be fixed.
		int fixedPositionLength = 6;
		if (gap.getType() == Gap.Type.Deletion) {
			// The fixed length for a deletion is the gap length times 1.3, truncated, and never
			// below 6. For example, a length of 10 gives 13.
			fixedPositionLength = Math
					.max((int) (gap.getLength() * 1.3),
							fixedPositionLength);
		}
		// With the default length of 6, nPos = start - 3 and cPos = end + 3. For odd lengths the
		// extra residue goes to the C side: a length of 9 gives start - 4 and end + 5.
		int nPos = (int) (gap.getStart() - Math.floor(fixedPositionLength / 2d));
		int cPos = (int) (gap.getEnd() + Math.ceil(fixedPositionLength / 2d));
		logger.debug("nPos = " + nPos + "," + "cPos = " + cPos);

		// If either fixed position falls within a gap we include more distant
		// neighbouring residues until the loop length criterion is met.
		if (!isBeginning(gap)) {
			// Moves nPos toward cPos while nPos is negative or the residue just before it is a
			// gap. When nPos is negative, short-circuiting skips charAt. The loop stops once nPos
			// meets cPos or cPos reaches the last index.
			while ((nPos < 0 || (nPos > 0 && nPos + 1 < seq.length() && HomodellerUtils.isGap(seq
					.charAt(nPos - 1)))) && nPos < cPos
					&& cPos < seq.length() - 1) {
				nPos++;
				// If the c-terminal is not a gap, we will raise it as well;
				// otherwise we want to lower the n-terminal,
				// so don't do anything here.
				if (!HomodellerUtils.isGap(seq.charAt(cPos + 1))) {
					cPos++;
				}
			}
		}
		if (gap.getEnd() < seq.length()) {
			// This mirrors the N-side loop. cPos moves down while it is past the end or follows a
			// gap, and the loop stops when cPos meets nPos or nPos reaches 0.
			while ((cPos >= seq.length() || (cPos - 1 >= 0 && HomodellerUtils.isGap(seq
					.charAt(cPos - 1)))) && cPos > nPos && nPos > 0) {
				// If the n-terminal is not a gap, we will lower it as well;
				// otherwise we want to raise the c-terminal,
				// so don't do anything here.
				if (nPos < 2 || !HomodellerUtils.isGap(seq.charAt(nPos - 2))) {
					nPos--;
				}
				cPos--;
			}
		}
		gap.setFixedNTerminalPosition(nPos);
		gap.setFixedCTerminalPosition(cPos);
	}

	public static void setFixedPositions(GappedSequence fullAlign,
			MergedGap mergedGap) {
		// mergedGap may contain sub gaps and coil residues.
		String seq = fullAlign.seqString();

		int fixedPositionLength = 6;
		// The more coil residues the merged gap contains, the fewer
		// neighbouring residues are fixed, but never fewer than 2.
		fixedPositionLength = Math.max(2,
				(fixedPositionLength - mergedGap.getLoopCoilLength(fullAlign)));

		if (mergedGap.getType() == Gap.Type.Deletion) {
			fixedPositionLength = Math
					.max((int) (mergedGap.getLength() * 1.3),
							fixedPositionLength);
		}
		int nPos = (int) (mergedGap.getStart() - Math
				.floor(fixedPositionLength / 2d));
		int cPos = (int) (mergedGap.getEnd() + Math
				.ceil(fixedPositionLength / 2d));

		logger.debug("nPos = " + nPos + "," + "cPos = " + cPos);

		// If either fixed position falls within a gap we include more distant
		// neighbouring residues until the loop length criterion is met.
		if (!isBeginning(mergedGap)) {
			while ((nPos < 0 || (nPos > 0 && nPos + 1 < seq.length() && HomodellerUtils.isGap(seq
					.charAt(nPos - 1)))) && nPos < cPos
					&& cPos < seq.length() - 1) {
				nPos++;
				// If the c-terminal is not a gap, we will raise it as well;
				// otherwise we want to lower the n-terminal,
				// so don't do anything here.
				if (!HomodellerUtils.isGap(seq.charAt(cPos + 1))) {
					cPos++;
				}
			}
		}
		if (mergedGap.getEnd() < seq.length()) {
			while ((cPos >= seq.length() || (cPos - 1 >= 0 && HomodellerUtils.isGap(seq
					.charAt(cPos - 1)))) && cPos > nPos && nPos > 0) {
				// If the n-terminal is not a gap, we will lower it as well;
				// otherwise we want to raise the c-terminal,
				// so don't do anything here.
				if (nPos < 2 || !HomodellerUtils.isGap(seq.charAt(nPos - 2))) {
					nPos--;
				}
				cPos--;
			}
		}

		// nPos is stored on the leftmost simple gap and cPos on the rightmost. MergedGap's getters
		// read these values back from the same leaves. Both leaves must be SimpleGap, or the cast
		// throws.
		Gap first = mergedGap.getFirst();
		while (first instanceof MergedGap) {
			first = ((MergedGap) first).getFirst();
		}
		((SimpleGap) first).setFixedNTerminalPosition(nPos);

		Gap second = mergedGap.getSecond();
		while (second instanceof MergedGap) {
			second = ((MergedGap) second).getSecond();
		}
		((SimpleGap) second).setFixedCTerminalPosition(cPos);
	}
}
