package ca.ualberta.proteus.program.hmmpfam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;

import org.biojava.bio.seq.Sequence;

/**
 * Reads the text report of hmmpfam (HMMER 2) for the signal-peptide models.
 */
public class HMMPFamReader {

	/**
	 * @return the last residue (seq-t) of the first domain under "Parsed for domains:", the end of
	 *         the signal peptide; null when there is no hit
	 * @throws ParseException when the report has no domain section or a domain line is unreadable
	 */
	public Integer parseSignalOutput(Sequence sequence, Reader output) throws ParseException {
		BufferedReader reader = new BufferedReader(output);
		int lineNumber = 0;
		try {
			String line;
			boolean inDomains = false;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (line.startsWith("Parsed for domains:")) {
					inDomains = true;
					continue;
				}
				if (!inDomains || line.startsWith("Model") || line.startsWith("--------"))
					continue;
				if (line.contains("[no hits above thresholds]") || line.trim().length() == 0)
					return null;
				// Model  Domain  seq-f seq-t  hmm-f hmm-t  score  E-value
				String[] fields = line.trim().split("\\s+");
				return Integer.valueOf(fields[3]);
			}
		} catch (IOException e) {
			throw new ParseException(e.getMessage(), lineNumber);
		} catch (RuntimeException e) {
			throw new ParseException("Unreadable domain line", lineNumber);
		}
		throw new ParseException("No domain section in the hmmpfam output", lineNumber);
	}
}
