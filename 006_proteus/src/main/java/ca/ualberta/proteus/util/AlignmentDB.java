package ca.ualberta.proteus.util;

import java.util.HashMap;
import java.util.Map;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.Sequence;

/**
 * In-memory cache of the alignments computed for query sequences, keyed by the residues.
 */
public class AlignmentDB {
	private static final AlignmentDB instance = new AlignmentDB();

	private final Map<String, Alignment> alignments = new HashMap<String, Alignment>();

	protected AlignmentDB() {
	}

	public static AlignmentDB getInstance() {
		return instance;
	}

	public synchronized boolean contains(Sequence query) {
		return alignments.containsKey(query.seqString());
	}

	/** @return the cached alignment, or null */
	public synchronized Alignment get(Sequence query) {
		return alignments.get(query.seqString());
	}

	/** A null alignment is not cached. */
	public synchronized void add(Sequence query, Alignment alignment) {
		if (query != null && alignment != null)
			alignments.put(query.seqString(), alignment);
	}
}
