package ca.ualberta.proteus.sequence;

import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.Serializable;

import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.impl.SimpleGappedSequence;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * A row of an alignment (such as a BLAST hit) with a structure annotation over the same columns:
 * a gap where the row has one.
 */
public class GappedStructureAnnotatedSequence extends SimpleGappedSequence implements Serializable {

	private static final long serialVersionUID = 1L;

	private SymbolList structureAnnotation;

	/** The row with its name, annotation and gaps, and no structure yet. */
	public GappedStructureAnnotatedSequence(GappedSequence row) {
		super(new SimpleSequence(row.getSourceSymbolList(), row.getURN(), row.getName(), row.getAnnotation()));
		// BioJava's copy of a gapped row moves its gaps; they are put where the row has them
		String columns = row.seqString();
		for (int column = 1; column <= columns.length(); column++) {
			if (ProteusTools.isGap(columns.charAt(column - 1))) {
				addGapInView(column);
			}
		}
	}

	public SymbolList getStructureAnnotation() {
		return structureAnnotation;
	}

	public void setStructureAnnotation(SymbolList structureAnnotation) {
		this.structureAnnotation = structureAnnotation;
	}

	/**
	 * Gives this row the structure of the full sequence it was cut from: the row's residues are
	 * looked up in full ('X' matching any residue), and each residue column takes the structure
	 * of that residue.
	 */
	public void createGappedStructureToIncompleteSequence(StructureAnnotatedSequence full) {
		int offset = offset(getSourceSymbolList().seqString(), full.seqString());
		Symbol[] structure = new Symbol[length()];
		StructureTools st = new StructureTools();
		for (int column = 1; column <= length(); column++) {
			int source = viewToSource(column);
			int position = offset + source;
			if (isGap(column)) {
				structure[column - 1] = st.getStructure().getGapSymbol();
			} else if (position >= 1 && position <= full.length()) {
				structure[column - 1] = full.getStructureAnnotation().symbolAt(position);
			} else {
				structure[column - 1] = st.get_();
			}
		}
		structureAnnotation = list(structure);
	}

	/**
	 * Gives this row (the query) the structure of another row of the same alignment, column by
	 * column; where that row has no structure this row's residue gets a gap ("-"), which a signal
	 * peptide's post-processing fills.
	 */
	public void assignAlignedStructure(GappedStructureAnnotatedSequence homolog) {
		StructureTools st = new StructureTools();
		SymbolList other = homolog.getStructureAnnotation();
		Symbol[] structure = new Symbol[length()];
		for (int column = 1; column <= length(); column++) {
			if (isGap(column)) {
				structure[column - 1] = st.getStructure().getGapSymbol();
			} else if (column <= other.length() && !ProteusTools.isGap(other.symbolAt(column))) {
				structure[column - 1] = other.symbolAt(column);
			} else {
				structure[column - 1] = st.getStructure().getGapSymbol();
			}
		}
		structureAnnotation = list(structure);
	}

	/** The row without its gap columns: its residues with their structure. */
	public StructureAnnotatedSequence getUngappedSequence() {
		Symbol[] structure = new Symbol[getSourceSymbolList().length()];
		int i = 0;
		for (int column = 1; column <= length(); column++) {
			if (!isGap(column)) {
				structure[i++] = structureAnnotation.symbolAt(column);
			}
		}
		StructureAnnotatedSequence ungapped = new StructureAnnotatedSequence(
				new SimpleSequence(getSourceSymbolList(), "", getName(), getAnnotation()));
		ungapped.setStructureAnnotation(list(structure));
		return ungapped;
	}

	/**
	 * The query with the structure and scores of a result that is laid out on the query's
	 * alignment row: the result's gap columns are dropped. Query residues the row does not cover
	 * keep the query's own structure and score.
	 */
	public static ScoreAnnotatedSequence createUngappedStructure(ScoreAnnotatedSequence query,
			ScoreAnnotatedSequence gappedResult) {
		String residues = gappedResult.seqString();
		int offset = offset(residues.replaceAll("[-~]", ""), query.seqString());

		ScoreAnnotatedSequence result = query.clone();
		Symbol[] structure = new Symbol[query.length()];
		for (int i = 1; i <= query.length(); i++) {
			structure[i - 1] = query.getStructureAnnotation().symbolAt(i);
		}
		int position = offset;
		for (int column = 1; column <= gappedResult.length(); column++) {
			if (ProteusTools.isGap(residues.charAt(column - 1))) {
				continue;
			}
			position++;
			if (position >= 1 && position <= query.length()) {
				structure[position - 1] = gappedResult.getStructureAnnotation().symbolAt(column);
				PredictionScore score = gappedResult.getScore(column);
				result.setScore(position, score);
			}
		}
		result.setStructureAnnotation(list(structure));
		return result;
	}

	/**
	 * Where part starts in whole, from 0: the first offset where they agree at every residue ('X'
	 * agrees with anything), or else the one where they agree most.
	 */
	private static int offset(String part, String whole) {
		part = part.toUpperCase();
		whole = whole.toUpperCase();
		int best = 0;
		int bestMatches = -1;
		for (int o = 0; o + part.length() <= Math.max(whole.length(), part.length()); o++) {
			int matches = 0;
			for (int i = 0; i < part.length() && o + i < whole.length(); i++) {
				char a = part.charAt(i), b = whole.charAt(o + i);
				if (a == b || a == 'X' || b == 'X') {
					matches++;
				}
			}
			if (matches == part.length()) {
				return o;
			}
			if (matches > bestMatches) {
				bestMatches = matches;
				best = o;
			}
		}
		return best;
	}

	private boolean isGap(int column) {
		return ProteusTools.isGap(symbolAt(column));
	}

	private static SymbolList list(Symbol[] symbols) {
		return new SimpleSymbolList(symbols, symbols.length, new StructureTools().getStructure());
	}

	public String toString() {
		return "ID = " + getName() + "\nsequence  = " + seqString() + "\nstructure = "
				+ (structureAnnotation == null ? "" : structureAnnotation.seqString().toUpperCase());
	}
}
