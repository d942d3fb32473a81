package ca.ualberta.proteus.util;

import org.biojava.bio.seq.Sequence;

/**
 * What a BlastRunner searches: the query, the FASTA database, the kind of search and the e-value
 * cut-off.
 */
public class BlastSettings {

	/**
	 * BLASTP: one blastall -p blastp search. PSIBLAST: blastpgp, iterated. PROTEUS_BLASTPARSER_BLASTP:
	 * blastp, its query-anchored alignment read by MyBlastParser into aligned rows.
	 */
	public enum BLASTTYPE {
		BLASTP, PSIBLAST, PROTEUS_BLASTPARSER_BLASTP
	}

	/**
	 * How the alignment is laid out. Both are run as BLAST's flat query-anchored view (-m 4): the
	 * blunt-ended one (-m 6) is not supported by the blastall of NCBI BLAST+, and MyBlastParser
	 * extends every row to the whole query anyway.
	 */
	public enum ALIGNMENT_VIEW {
		FLAT_QUERY_ANCHORED, BLUNT_ENDS
	}

	private Sequence sequence;
	private String database;
	private BLASTTYPE blastType = BLASTTYPE.BLASTP;
	private Double evalue;
	private ALIGNMENT_VIEW alignmentView = ALIGNMENT_VIEW.FLAT_QUERY_ANCHORED;
	private boolean keepOutput;

	public Sequence getSequence() {
		return sequence;
	}

	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public BLASTTYPE getBlastType() {
		return blastType;
	}

	public void setBlastType(BLASTTYPE blastType) {
		this.blastType = blastType;
	}

	/** The e-value cut-off; null for the configuration's blast.evalue. */
	public Double getEvalue() {
		return evalue;
	}

	public void setEvalue(double evalue) {
		this.evalue = evalue;
	}

	public ALIGNMENT_VIEW getAlignmentView() {
		return alignmentView;
	}

	public void setAlignmentView(ALIGNMENT_VIEW alignmentView) {
		this.alignmentView = alignmentView;
	}

	/** Whether BLAST's report is kept after cleanupTempFiles. */
	public boolean isKeepOutput() {
		return keepOutput;
	}

	public void setKeepOutput(boolean keepOutput) {
		this.keepOutput = keepOutput;
	}
}
