package ca.ualberta.proteus.util;

import java.util.List;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.Sequence;

/**
 * Base class of the runners of multiple-alignment programs: they align a query with its
 * homologs, may answer from an alignment cache and may add their result to it.
 */
public abstract class AlignmentProgramRunner extends GenericProgramRunner {
	protected Sequence querySequence;
	protected List<Sequence> blastSequences;
	protected Alignment alignment;
	/** Answer from the cache when it holds an alignment for the query. */
	protected boolean useCache = true;
	/** Add the result to the cache. */
	protected boolean addToDB = true;
	/** Keep the program's input and output files. */
	protected boolean keepOutput = false;

	/** @return the alignment of the last run, or null */
	public Alignment getAlignment() {
		return alignment;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public void setAddToDB(boolean addToDB) {
		this.addToDB = addToDB;
	}

	public void setKeepOutput(boolean keepOutput) {
		this.keepOutput = keepOutput;
	}
}
