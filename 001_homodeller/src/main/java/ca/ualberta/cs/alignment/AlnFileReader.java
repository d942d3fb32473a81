package ca.ualberta.cs.alignment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

/**
 * Reads a ClustalW .aln file: each label maps to its gapped protein sequence, labels in file
 * order. Looking up a label that is not in the file throws NoSuchElementException.
 */
public class AlnFileReader {

	public Alignment parseAlignment(File alnFile) throws ClustalWException {
		Map<String, StringBuilder> rows = new LinkedHashMap<String, StringBuilder>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(alnFile));
			try {
				String line = in.readLine();
				if (line == null || !line.startsWith("CLUSTAL")) {
					throw new ClustalWException("'" + alnFile + "' is not a ClustalW alignment.");
				}
				while ((line = in.readLine()) != null) {
					// Blank lines separate blocks; lines starting with a space mark conservation.
					if (line.trim().length() == 0 || Character.isWhitespace(line.charAt(0))) {
						continue;
					}
					String[] fields = line.trim().split("\\s+");
					if (fields.length < 2) {
						throw new ClustalWException("Bad line in '" + alnFile + "': " + line);
					}
					StringBuilder row = rows.get(fields[0]);
					if (row == null) {
						row = new StringBuilder();
						rows.put(fields[0], row);
					}
					row.append(fields[1]);
				}
			} finally {
				in.close();
			}

			Map<String, SymbolList> sequences = new LinkedHashMap<String, SymbolList>();
			for (Map.Entry<String, StringBuilder> row : rows.entrySet()) {
				sequences.put(row.getKey(),
						ProteinTools.createGappedProteinSequence(row.getValue().toString(), row.getKey()));
			}
			return new SimpleAlignment(sequences);
		} catch (IOException e) {
			throw new ClustalWException("Could not read '" + alnFile + "'.", e);
		} catch (IllegalSymbolException e) {
			throw new ClustalWException("Bad residue in '" + alnFile + "'.", e);
		}
	}
}
