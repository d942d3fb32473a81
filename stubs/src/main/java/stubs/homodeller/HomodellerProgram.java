/*
 * Stand-in for the outside homodeller program, which can't be had. It aligns the query sequence
 * to the sequences of the template PDB files in pdb_dir (Needleman-Wunsch with BLOSUM62, from
 * biojava's alignment package) and writes the report that
 * ca.ualberta.cs.homodeller.Homodeller.readInfoFile reads, best hits first.
 */
package stubs.homodeller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.biojava.bio.alignment.AlignmentPair;
import org.biojava.bio.alignment.NeedlemanWunsch;
import org.biojava.bio.alignment.SubstitutionMatrix;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * homodeller input.in
 * <p>
 * The input holds the query sequence, in lines of any length. pdb_dir is read from the
 * config.properties on the class path; each *.pdb file there is a template, named by its file
 * name. Writes input.in.out: per template a "*(" line, a "Title:ID: ..." line and the alignment
 * in blocks of 50 columns, "Query Seq: " and "Database.: " rows with gaps as blanks.
 */
public class HomodellerProgram {

	private static class Hit {
		String id;
		String query;
		String template;
		double identity;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: homodeller input.in");
			System.exit(1);
		}
		String query = new String(Files.readAllBytes(new File(args[0]).toPath())).replaceAll("\\s", "").toUpperCase();
		Properties config = new Properties();
		InputStream in = HomodellerProgram.class.getClassLoader().getResourceAsStream("config.properties");
		config.load(in);
		in.close();
		File[] templates = new File(config.getProperty("pdb_dir")).listFiles();
		Arrays.sort(templates);

		NeedlemanWunsch aligner = new NeedlemanWunsch((short) 0, (short) 3, (short) 2, (short) 2, (short) 1,
				SubstitutionMatrix.getBlosum62());
		Sequence q = ProteinTools.createProteinSequence(query, "QUERY");
		List<Hit> hits = new ArrayList<Hit>();
		for (File f : templates) {
			if (!f.getName().endsWith(".pdb")) {
				continue;
			}
			Hit hit = new Hit();
			hit.id = f.getName().substring(0, f.getName().length() - 4).toUpperCase();
			String sequence = templateSequence(f);
			if (sequence.length() == 0) {
				continue;
			}
			AlignmentPair pair = aligner.pairwiseAlignment(q, ProteinTools.createProteinSequence(sequence, hit.id));
			hit.query = pair.symbolListForLabel("QUERY").seqString();
			hit.template = pair.symbolListForLabel(hit.id).seqString();
			hit.identity = pair.getNumIdenticals() / (double) query.length();
			hits.add(hit);
		}
		Collections.sort(hits, new Comparator<Hit>() {
			public int compare(Hit a, Hit b) {
				return Double.compare(b.identity, a.identity);
			}
		});

		PrintWriter out = new PrintWriter(args[0] + ".out");
		int rank = 1;
		for (Hit hit : hits) {
			out.printf("*(%d)\n", rank++);
			out.printf("Title:%s: identity %.2f\n", hit.id, hit.identity);
			for (int i = 0; i < hit.query.length(); i += 50) {
				out.println("Query Seq: " + block(hit.query, i));
				out.println("Database.: " + block(hit.template, i));
			}
		}
		out.close();
	}

	/** The amino acids of the first chain of the file's first model. */
	private static String templateSequence(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			Structure s = new PDBFileParser().parsePDBFile(in);
			return s.size() == 0 ? "" : s.getChain(0).getSequence().replace("x", "");
		} finally {
			in.close();
		}
	}

	/** Columns from..from+50 of a gapped row, gaps and the missing end as blanks. */
	private static String block(String row, int from) {
		String s = row.substring(from, Math.min(row.length(), from + 50)).replace('-', ' ').replace('~', ' ');
		return String.format("%-50s", s);
	}
}
