package ca.ualberta.proteus.util;

/**
 * The cache of XAlign alignments of query sequences with their homologs.
 */
public class XAlignDB extends AlignmentDB {
	private static final XAlignDB instance = new XAlignDB();

	public static XAlignDB getInstance() {
		return instance;
	}
}
