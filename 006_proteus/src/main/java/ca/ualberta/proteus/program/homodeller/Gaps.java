package ca.ualberta.proteus.program.homodeller;

import ca.ualberta.proteus.util.ProteusTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.biojava.bio.seq.GappedSequence;

/**
 * A class that describes gaps in the alignment
 * 
 */
public class Gaps {
  /**
   * Both views come from one alignment and are read column by column at the same index, so they
   * must have equal length.
   */
  private GappedSequence querySequence;
  private GappedSequence databaseSequence;

  private static final int GAP_SIZE_BEFORE_INSERTION = 5;

  private int gapSizeBeforeInsertion;

  /**
   * Gap type
   * 
   */
  private enum Type {
    Insertion, Deletion
  };

  /**
   * A class that describes one gap in the alignment
   * 
   */
  private class Gap {
    /**
     * A 0-based alignment column. This nested Gap is separate from the package-level Gap class.
     */
    int start;
    int length;
    /**
     * Preceding position on alignment is the position that is gapSizeBeforeInsertion/2 positions before this gap.
     */
    int fixedNTerminalPosition;
    /**
     * Following position on alignment is the position that is gapSizeBeforeInsertion/2 positions after this gap.
     */
    int fixedCTerminalPosition;

    Type type;

    int getEnd() {
      return start + length + 1;
    }

    public void print() {
      System.out.println(type + ": " + start + "-" + getEnd() + " (" + fixedNTerminalPosition + "-"
          + fixedCTerminalPosition + ")");
    }
  }

  /**
   * Is this alignment valid, i.e. does no gap overlap a following one?
   */
  public boolean isValid() {
    for (int i = 0; i < gaps.size(); i++) {
      Gap currentGap = gaps.get(i);
      for (int j = i + 1; j < gaps.size(); j++) {
        Gap nextGap = gaps.get(j);
        // Gaps are stored in ascending start order. Because getEnd is start+length+1, a gap
        // starting at another gap's end counts as overlapping: start 2, length 2 gives end 5, so a
        // next gap starting at 5 makes the alignment invalid.
        if (currentGap.getEnd() >= nextGap.start) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Only for debugging
   */
  public void printGaps() {
    for (Gap g : gaps) {
      g.print();
    }
  }

  /**
   * Constructor
   * 
   * @param querySequence
   * @param databaseSequence
   */
  public Gaps(GappedSequence querySequence, GappedSequence databaseSequence, int gapSizeBeforeInsertion) {
    this.querySequence = querySequence;
    this.databaseSequence = databaseSequence;
    this.gapSizeBeforeInsertion = gapSizeBeforeInsertion;
    findGaps();
  }

  public Gaps(GappedSequence querySequence, GappedSequence databaseSequence) {
    this(querySequence, databaseSequence, GAP_SIZE_BEFORE_INSERTION);
  }

  private List<Gap> gaps = new ArrayList<Gap>();

  /**
   * Find all gaps in the alignment. After this method, gaps List is replenished with all gaps found.
   */
  public void findGaps() {
    gaps.clear();
    String query = querySequence.seqString();
    String database = databaseSequence.seqString();

    int queryLength = query.length();

    for (int i = 0; i < queryLength; i++) {
      Gap gap = null;
      char q = query.charAt(i);
      char d = database.charAt(i);
      if (ProteusTools.isGap(d) && ProteusTools.isGap(q)) {
        // A column gapped in both sequences is rejected outright.
        throw new IllegalStateException("wtf??");
      } else if (ProteusTools.isGap(d)) {
        gap = new Gap();
        gap.start = i;
        gap.type = Type.Insertion;
        int gapLength = 1;
        // find the first non gap character
        while (i + gapLength < database.length() && ProteusTools.isGap(database.charAt(i + gapLength))) {
          gapLength++;
        }
        // Jumps to the last gap column; the loop's i++ then moves to the first column after the
        // gap.
        i += gapLength - 1;
        gap.length = gapLength;
      } else if (ProteusTools.isGap(q)) {
        gap = new Gap();
        gap.start = i;
        gap.type = Type.Deletion;
        int gapLength = 1;
        // find the first non gap character
        while (i + gapLength < database.length() && ProteusTools.isGap(query.charAt(i + gapLength))) {
          gapLength++;
        }
        i += gapLength - 1;
        gap.length = gapLength;
      }
      if (gap != null) {
        // Same window rule as in Gap. With the default of 5 this gives 2 columns before start and
        // 3 after getEnd.
        gap.fixedNTerminalPosition = gap.start - (int) Math.floor(gapSizeBeforeInsertion / 2.0);
        gap.fixedCTerminalPosition = gap.getEnd() + (int) Math.ceil(gapSizeBeforeInsertion / 2.0);
        gaps.add(gap);
      }
    }
  }

  public void trimGaps() {
    // Delete "bad" positions
    Set<Gap> gapsToRemove = new HashSet<Gap>();
    for (Gap g : gaps) {
      // Tests the gap itself, not its window. This removes gaps starting at column 0 and gaps
      // whose end passes the query length.
      if (g.start < 1) {
        gapsToRemove.add(g);
      } else if (g.getEnd() > querySequence.length()) {
        gapsToRemove.add(g);
      }
    }
    // Removal is done in a second pass, because removing while iterating gaps would throw
    // ConcurrentModificationException.
    for (Gap g : gapsToRemove) {
      gaps.remove(g);
    }
  }
}
