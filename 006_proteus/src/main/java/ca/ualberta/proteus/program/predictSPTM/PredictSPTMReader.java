/*
 * Parses predictSPTM's text output into a sequence paired with a per-residue signal annotation.
 * Lines before the first header starting with ">" are skipped. After the header, non-empty lines
 * come in pairs: a sequence line, then the signal line below it. A line starting with "//" ends
 * the record.
 */
package ca.ualberta.proteus.program.predictSPTM;

import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.io.BufferedReader;
import java.io.Reader;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class PredictSPTMReader {
	private Logger logger = Logger.getLogger(PredictSPTMReader.class);

	public StructureAnnotatedSequence parseSignalOutput(Reader reader) throws ParseException {
		try {
			BufferedReader br = new BufferedReader(reader);
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("//")) {
					break;
				}
				if (line.length() > 0 && line.startsWith(">")) {
					break;
				}
			}
			// A null result means no header was found: the input ended or hit "//" first.
			if (line == null || line.startsWith("//")) {
				return null;
			}

			String name = line.substring(1);

			StringBuilder sequence = new StringBuilder();
			StringBuilder signal = new StringBuilder();
			while ((line = br.readLine()) != null) {
				if (line.startsWith("//")) {
					break;
				}
				if (line.length() > 0) {
					sequence.append(line);
					// Reads the signal line belonging to the sequence line just appended, so the
					// two builders stay in step.
					signal.append(br.readLine());
				}
			}

			// Dashes become spaces: "SS--" is stored as "SS  " but logged as "SS--".
			String signalStr = signal.toString().replaceAll("-", " ");
			logger.info("PredictSPTM Prediction: " + signalStr.replace(" ", "-"));
			return new StructureAnnotatedSequence(sequence.toString(), signalStr, name);
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including I/O errors, is rethrown as a ParseException with error
			// offset 0.
			throw new ParseException("Error parsing predictSPTM signal peptide output file", 0);
		}
	}
}
