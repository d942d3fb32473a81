package ca.ualberta.proteus.program.transsec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.biojava.bio.alignment.SubstitutionMatrix;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolTokenization;

/**
 * A position-specific scoring matrix: for every residue of the query, a score for each of the 20
 * amino acids, as PSI-BLAST writes it with blastpgp -Q.
 */
public class PSSM implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The amino acids in the column order of PSI-BLAST's matrix. */
	public static final String AMINO_ACIDS = "ARNDCQEGHILKMFPSTWYV";

	private final String residues;
	private final int[][] scores;

	/** Reads the text matrix of blastpgp -Q. */
	public PSSM(Reader in) throws IOException {
		StringBuilder r = new StringBuilder();
		List<int[]> rows = new ArrayList<int[]>();
		BufferedReader reader = new BufferedReader(in);
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.trim().split("\\s+");
			// "  12 K   -1  2 ..." : position, residue, then the 20 scores
			if (f.length < 22 || !f[0].matches("\\d+") || f[1].length() != 1)
				continue;
			int[] row = new int[20];
			for (int i = 0; i < 20; i++)
				row[i] = Integer.parseInt(f[i + 2]);
			r.append(f[1]);
			rows.add(row);
		}
		if (rows.isEmpty())
			throw new IOException("No scoring matrix in the PSI-BLAST output");
		residues = r.toString();
		scores = rows.toArray(new int[rows.size()][]);
	}

	/**
	 * The matrix of a sequence without homologs: each position scores the amino acids by the
	 * BLOSUM62 row of its residue, as PSI-BLAST's first round does.
	 */
	public PSSM(Sequence sequence) throws Exception {
		SubstitutionMatrix blosum = SubstitutionMatrix.getBlosum62();
		SymbolTokenization tokens = ProteinTools.getAlphabet().getTokenization("token");
		residues = sequence.seqString().toUpperCase();
		scores = new int[residues.length()][20];
		for (int p = 0; p < residues.length(); p++) {
			for (int a = 0; a < 20; a++) {
				scores[p][a] = blosum.getValueAt(sequence.symbolAt(p + 1),
						tokens.parseToken(String.valueOf(AMINO_ACIDS.charAt(a))));
			}
		}
	}

	public int length() {
		return residues.length();
	}

	public String getResidues() {
		return residues;
	}

	/**
	 * @param position from 0
	 * @param aminoAcid index into AMINO_ACIDS
	 */
	public int getScore(int position, int aminoAcid) {
		return scores[position][aminoAcid];
	}

	/** Writes the matrix in the text form it is read from. */
	public void write(Writer out) {
		PrintWriter w = new PrintWriter(out);
		w.println();
		w.println("Last position-specific scoring matrix computed");
		StringBuilder header = new StringBuilder("         ");
		for (char a : AMINO_ACIDS.toCharArray())
			header.append("  ").append(a);
		w.println(header);
		for (int p = 0; p < scores.length; p++) {
			StringBuilder row = new StringBuilder(String.format("%5d %c  ", p + 1, residues.charAt(p)));
			for (int s : scores[p])
				row.append(String.format("%3d", s));
			w.println(row);
		}
		w.println();
		w.flush();
	}

	public boolean equals(Object o) {
		return o instanceof PSSM && residues.equals(((PSSM) o).residues)
				&& Arrays.deepEquals(scores, ((PSSM) o).scores);
	}

	public int hashCode() {
		return residues.hashCode() * 31 + Arrays.deepHashCode(scores);
	}
}
