package ca.ualberta.proteus.util;

import ca.ualberta.cs.homodeller.Homodeller;
import ca.ualberta.proteus.logging.RuntimeCatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.symbol.GappedSymbolList;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleGappedSymbolList;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Helpers for sequences and structure annotations. Structures are strings over BioJava's
 * STRUCTURE alphabet (c, h, g, i, e, b, t, s and ' ' for no annotation), read in either case;
 * '-' and '~' are gaps.
 */
public class ProteusTools {

	private static final StructureTools structureTools = new StructureTools();
	private static final SymbolTokenization structureTokens;

	static {
		try {
			structureTokens = structureTools.getStructure().getTokenization("token");
		} catch (BioException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Reads every record of a FASTA file: the name is the header's first word, the rest of the
	 * header the "description" annotation, and the residues are cleaned (see cleanSequence). Bare
	 * residues without a header are one sequence named SEQ.
	 * 
	 * @throws BioException when it holds a residue that is not a protein's
	 */
	public static List<Sequence> parseFasta(File file) throws BioException, IOException {
		Reader reader = new FileReader(file);
		try {
			return parseFasta(reader);
		} finally {
			reader.close();
		}
	}

	public static List<Sequence> parseFasta(Reader reader) throws BioException, IOException {
		BufferedReader in = new BufferedReader(reader);
		List<Sequence> sequences = new ArrayList<Sequence>();
		String header = null;
		StringBuilder residues = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			if (line.startsWith(">")) {
				if (header != null) {
					sequences.add(sequence(header, residues));
				}
				header = line.substring(1).trim();
				residues.setLength(0);
			} else {
				residues.append(line);
			}
		}
		if (header != null) {
			sequences.add(sequence(header, residues));
		} else if (residues.toString().trim().length() > 0) {
			// residues without a header: one sequence, named SEQ
			sequences.add(sequence("", residues));
		}
		return sequences;
	}

	private static Sequence sequence(String header, CharSequence residues) throws BioException {
		String[] parts = header.split("\\s+", 2);
		String name = parts[0].length() > 0 ? parts[0] : "SEQ";
		Sequence sequence = ProteinTools.createProteinSequence(cleanSequence(residues.toString()), name);
		if (parts.length > 1) {
			sequence.getAnnotation().setProperty("description", parts[1]);
		}
		return sequence;
	}

	/** The residue letters of a string, upper case: white space, digits, '*', '-' and the like go. */
	public static String cleanSequence(String sequence) {
		return sequence.replaceAll("[^A-Za-z]", "").toUpperCase();
	}

	/**
	 * @throws IllegalArgumentException for a character that is not a structure symbol
	 */
	public static SimpleSymbolList createStructure(String structure) {
		try {
			return new SimpleSymbolList(structureTokens, structure);
		} catch (IllegalSymbolException e) {
			throw new IllegalArgumentException("Not a structure: " + structure, e);
		}
	}

	/** A structure whose '-' and '~' are the gaps of a gapped list. */
	public static GappedSymbolList createGappedStructure(String structure) {
		SimpleGappedSymbolList gapped = new SimpleGappedSymbolList(createStructure(structure.replaceAll("[-~]", "")));
		for (int i = 0; i < structure.length(); i++) {
			if (isGap(structure.charAt(i)) && structure.charAt(i) != ' ') {
				gapped.addGapInView(i + 1);
			}
		}
		return gapped;
	}

	/** True for a gap and for the "no annotation" symbol ' '. */
	public static boolean isGap(Symbol symbol) {
		if (symbol == structureTools.get_() || symbol == structureTools.getStructure().getGapSymbol()) {
			return true;
		}
		try {
			return isGap(structureTokens.tokenizeSymbol(symbol).charAt(0));
		} catch (IllegalSymbolException e) {
			return symbol.getName().equals("gap");
		}
	}

	/** True for '-', '~' and ' '. */
	public static boolean isGap(char c) {
		return c == '-' || c == '~' || c == ' ';
	}

	public static char convertStructureToChar(Symbol symbol) {
		try {
			return structureTokens.tokenizeSymbol(symbol).charAt(0);
		} catch (IllegalSymbolException e) {
			throw new IllegalArgumentException("Not a structure symbol: " + symbol.getName(), e);
		}
	}

	/**
	 * The models of a run: the energy-minimized ones if the minimizer gave every model back, else
	 * the homology models.
	 */
	@SuppressWarnings("unchecked")
	public static List<Structure> getFinishedModels(RuntimeCatalog logger) {
		List<Structure> minimized = (List<Structure>) logger.getLogObject(Consts.MINIMIZED_STRUCTURE);
		if (minimized != null && !minimized.contains(null)) {
			return minimized;
		}
		List<Structure> models = new ArrayList<Structure>();
		List<Homodeller.Result> results = (List<Homodeller.Result>) logger.getLogObject(Consts.HOMODELLER_RESULTS);
		if (results != null) {
			for (Homodeller.Result result : results) {
				models.add(result.model);
			}
		}
		return models;
	}

	/** A structure in three states: H (h, g, i), E (e) and C (the rest). */
	private static String threeStates(SymbolList structure) {
		String s = structure.seqString().toLowerCase();
		StringBuilder states = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			states.append(c == 'h' || c == 'g' || c == 'i' ? 'H' : c == 'e' ? 'E' : 'C');
		}
		return states.toString();
	}

	/** Per cent of residues whose three-state structure is predicted right. */
	public static double q3Score(SymbolList observed, SymbolList predicted) {
		String o = threeStates(observed);
		String p = threeStates(predicted);
		int n = Math.min(o.length(), p.length());
		int right = 0;
		for (int i = 0; i < n; i++) {
			if (o.charAt(i) == p.charAt(i)) {
				right++;
			}
		}
		return n == 0 ? 0 : 100.0 * right / n;
	}

	/**
	 * The segment overlap score (SOV, Zemla et al. 1999) of a three-state prediction, per cent.
	 */
	public static double sovScore(SymbolList observed, SymbolList predicted) {
		String o = threeStates(observed);
		String p = threeStates(predicted);
		int n = Math.min(o.length(), p.length());
		o = o.substring(0, n);
		p = p.substring(0, n);
		double sum = 0;
		int normalization = 0;
		for (char state : "HEC".toCharArray()) {
			List<int[]> observedSegments = segments(o, state);
			List<int[]> predictedSegments = segments(p, state);
			for (int[] s1 : observedSegments) {
				boolean overlapped = false;
				int len1 = s1[1] - s1[0] + 1;
				for (int[] s2 : predictedSegments) {
					int minov = Math.min(s1[1], s2[1]) - Math.max(s1[0], s2[0]) + 1;
					if (minov <= 0) {
						continue;
					}
					overlapped = true;
					int len2 = s2[1] - s2[0] + 1;
					int maxov = Math.max(s1[1], s2[1]) - Math.min(s1[0], s2[0]) + 1;
					int delta = Math.min(Math.min(maxov - minov, minov), Math.min(len1 / 2, len2 / 2));
					sum += (double) (minov + delta) / maxov * len1;
					normalization += len1;
				}
				if (!overlapped) {
					normalization += len1;
				}
			}
		}
		return normalization == 0 ? 0 : 100.0 * sum / normalization;
	}

	/** The runs of a state in a string, as {first, last} indexes. */
	private static List<int[]> segments(String s, char state) {
		List<int[]> segments = new ArrayList<int[]>();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == state && (i == 0 || s.charAt(i - 1) != state)) {
				int j = i;
				while (j + 1 < s.length() && s.charAt(j + 1) == state) {
					j++;
				}
				segments.add(new int[] { i, j });
			}
		}
		return segments;
	}
}
