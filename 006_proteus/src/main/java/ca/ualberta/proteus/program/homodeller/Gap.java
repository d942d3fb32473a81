package ca.ualberta.proteus.program.homodeller;

import ca.ualberta.proteus.util.ProteusTools;

import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.symbol.SymbolList;

/**
 * A class that describes one gap in the alignment
 * 
 */
public class Gap {
  /** Gap type */
  enum TYPE {
    INSERTION, DELETION
  };

  /** Gap type */
  private TYPE type;
  /**
   * Start positions of the gap on the query sequence. That is, the index of the first gap character. Note: it means
   * that start positions are viewed without respect to gaps! There are also special methods to get preOnQuery and
   * postOnQuery (surrounding the gap) that take into account both the start of this gap and also the positions of all
   * other gaps.
   */
  private int start;
  /** Gap length */
  private int length;
  /** Is this gap a result of gap merging during InDelGapMethod? */
  private boolean isMergedGap;
  /** N-terminal sub-gap length */
  private int NterminalSubgapLength;
  /** C-terminal sub-gap length */
  private int CterminalSubgapLength;
  /**
   * Gapped views of the same alignment. pre/post positions are alignment (view) positions; the
   * OnQuery and OnDatabase getters convert them to ungapped residue positions.
   */
  private GappedSequence databaseSeq;
  private GappedSequence querySeq;

  /**
   * Preceding position on alignment is the position that is gapSizeBeforeInsertion/2 positions before this gap.
   */
  private int preOnAlignment;
  /**
   * Following position on alignment is the position that is gapSizeBeforeInsertion/2 positions after this gap.
   */
  private int postOnAlignment;
  /**
   * Cache flag for pre/post. setStart and setLength clear it, so the window is recomputed on the
   * next read.
   */
  private boolean preAndPostCalculated; // are pre and post already calculated?
  /**
   * Constructor
   */
  public Gap(GappedSequence databaseSeq, GappedSequence querySeq) {
    this.databaseSeq = databaseSeq;
    this.querySeq = querySeq;
    preAndPostCalculated = false;
    isMergedGap = false;
  }

  public void setStart(int start) {
    this.start = start;
    preAndPostCalculated = false;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    // One past the exclusive end. For example, start 10 and length 3 give end 14.
    return start + length + 1;
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    // Only checked when assertions are enabled (-ea); otherwise any length is stored.
    assert (length > 0) : "Length must be larger than 0";
    this.length = length;
    preAndPostCalculated = false;
  }

  public void setType(TYPE type) {
    this.type = type;
  }

  public TYPE getType() {
    return type;
  }

  public int getPreOnAlignment() {
    if (!preAndPostCalculated) {
      calculatePreAndPost();
    }
    return preOnAlignment;
  }

  public int getPostOnAlignment() {
    if (!preAndPostCalculated) {
      calculatePreAndPost();
    }
    return postOnAlignment;
  }

  public int getPreOnQuery() {
    return querySeq.viewToSource(getPreOnAlignment());
  }

  public int getPostOnQuery() {

    return querySeq.viewToSource(getPostOnAlignment());
  }

  public int getPreOnDatabase() {
    return databaseSeq.viewToSource(getPreOnAlignment());
  }

  public int getPostOnDatabase() {
    return databaseSeq.viewToSource(getPostOnAlignment());
  }

  /** Number of positions before or after this position. */
  private static final int GAP_SIZE_BEFORE_INSERTION = 5;
  private static final int MIN_GAP_LENGTH = 3;

  /** Fix positions preOnAlignment and postOnAlignment such that they are within [1,alignment.length] */
  private void calculatePreAndPost() {
    // Positions before and after
    int preIdeal = start - (int) Math.floor(GAP_SIZE_BEFORE_INSERTION / 2.0);
    int postIdeal = getEnd() + (int) Math.ceil(GAP_SIZE_BEFORE_INSERTION / 2.0);
    int gappedSeqLength = querySeq.length();
    System.out.println(preIdeal + ", " + postIdeal);
    // The window must lie in [1, querySeq.length()]. If both ends overflow, no shift can fit it.
    if (preIdeal < 1 && postIdeal > gappedSeqLength) {
      // this should never happen. Report an error
      throw new IllegalStateException(
          "Gap is too close to the beginning and to the end of the sequence simultaneously.");
    }
    if (preIdeal < 1) { // this should not happen in the most cases
      // move them to the right
      int pre = 1;
      // Shifts the whole window right by the underflow, keeping its width. For example, preIdeal
      // -1 gives pre 1 and moves post up by 2.
      int post = postIdeal + (pre - preIdeal);
      if (post > gappedSeqLength) {
        // this should never happen. Report an error
        throw new IllegalStateException(
            "Gap is too close to the beginning and to the end of the sequence simultaneously.");
      }
      preOnAlignment = pre;
      postOnAlignment = post;
    } else if (postIdeal > gappedSeqLength) {
      // this should not happen in the most cases
      // move them to the left
      int post = gappedSeqLength;
      // Shifts the whole window left by the overflow, keeping its width.
      int pre = preIdeal + (post - postIdeal);
      if (pre < 1) { // this should never happen. Report an error
        throw new IllegalStateException(
            "Gap is too close to the beginning and to the end of the sequence simultaneously.");
      }
      preOnAlignment = pre;
      postOnAlignment = post;
    } else { // There is enough room for all of them
      preOnAlignment = preIdeal;
      postOnAlignment = postIdeal;
    }
    preAndPostCalculated = true;

  }

  /** Total number of all non-gap characters between pre and post */
  public int getLoopCoilLength() {
    // Counts non-gap query characters strictly between pre and post. charAt(i - 1) converts the
    // 1-based alignment position to a 0-based string index.
    int loopCoilLength = 0;
    // for insertions pre/post do not take gaps into account.
    // So there are no differences between beginning and end of the gap is the gap is an insertion.
    int pre = getPreOnAlignment();
    int post = getPostOnAlignment();
    for (int i = pre + 1; i < post; i++) {
      if (!ProteusTools.isGap(querySeq.seqString().charAt(i - 1))) {
        loopCoilLength++;
      }
    }
    return loopCoilLength;
  }

  /**
   * Does this gap occur at the end of the sequence?
   */
  public boolean isEnd() {
    // Compared against the gapped database view length, not the ungapped residue count.
    return (start + length) >= databaseSeq.length();
  }

  /**
   * Does this gap occur at the beginning of the sequence?
   */
  public boolean isBeginning() {
    return (start == 0);
  }

  /** N-terminal sub-gap length */
  public int getNterminalSubgapLength() {
    // For a simple gap, both sub-gap lengths equal the whole gap length.
    if (isMergedGap) {
      return NterminalSubgapLength;
    } else {
      return getLength();
    }
  }

  /** C-terminal sub-gap length */
  public int getCterminalSubgapLength() {
    if (isMergedGap) {
      return CterminalSubgapLength;
    } else {
      return getLength();
    }
  }

  /** Set N-terminal sub-gap length */
  public void setNterminalSubgapLength(int NterminalSubgapLength) {
    if (isMergedGap) {
      assert (NterminalSubgapLength > 0);
      // The total length moves by the change in this sub-gap. For example, length 7 with
      // N-terminal part 3: setting 5 gives length 9. The pre/post cache is cleared here.
      length += NterminalSubgapLength - this.NterminalSubgapLength;
      preAndPostCalculated = false;
      assert (length > 0);
      this.NterminalSubgapLength = NterminalSubgapLength;
    } else {
      // Sub-gap lengths can only be changed after setAsMergedGap.
      throw new IllegalStateException("Call setAsMergedGap() instead.");
    }
  }

  /** Set C-terminal sub-gap length */
  public void setCterminalSubgapLength(int CterminalSubgapLength) {
    if (isMergedGap) {
      assert (CterminalSubgapLength > 0);
      length += CterminalSubgapLength - this.CterminalSubgapLength;
      preAndPostCalculated = false;
      assert (length > 0);
      this.CterminalSubgapLength = CterminalSubgapLength;
    } else {
      throw new IllegalStateException("Call setAsMergedGap() instead.");
    }
  }

  /** Is this gap a merged gap? */
  public boolean isMergedGap() {
    return isMergedGap;
  }

  /** Mark this gap as a merged gap with the given sub-gap lengths */
  public void setAsMergedGap(int NterminalSubgapLength, int CterminalSubgapLength) {
    // The stored length is left as is, and the sub-gap lengths are not checked against it.
    isMergedGap = true;
    this.NterminalSubgapLength = NterminalSubgapLength;
    this.CterminalSubgapLength = CterminalSubgapLength;
  }

  /**
   * Stored sub-gap lengths are kept, but the getters ignore them until the gap is marked merged
   * again.
   */
  public void setAsSimpleGap() {
    isMergedGap = false;
  }

  public String toString() {
    return "type = " + type + ", start = " + start + ", end = " + getEnd() + ", length = " + length;
  }

  /** Get a copied part of the query sequence corresponding to this gap */
  public SymbolList getQueryGapSequence() {
    // With no residues between pre and post there is nothing to copy. Otherwise BioJava's 1-based
    // inclusive subList takes the residues strictly between pre and post.
    if (getLoopCoilLength() == 0) {
      return SymbolList.EMPTY_LIST;
    }
    return querySeq.getSourceSymbolList().subList(getPreOnQuery() + 1, getPostOnQuery() - 1);
  }
}
