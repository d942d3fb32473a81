/*
 * Runs JNet as a separate process on the files given by setParams and turns its output into a
 * prediction for querySequence, which must be set before run. run clears finished and prediction
 * first and sets finished again in finally. A non-zero exit, missing or wrongly sized lines, or a
 * parse error is logged and leaves prediction null, so callers should check getPrediction for null
 * once finished is set.
 */
package ca.ualberta.proteus.program.proteus;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;

/**
 * Runs JNet (Config key jnet.command, called as "jnet alignment.fa profile.pssm") on the query's
 * alignment and PSSM, and reads its comma-separated output lines: jnetpred (H, E or -) and the
 * state probabilities JNETPROPC, JNETPROPH, JNETPROPE.
 */
public class JNetRunner extends SecondaryStructurePredictorRunner {
	private static Logger logger = Logger.getLogger(JNetRunner.class);

	public Sequence querySequence;
	private String alignmentFile;
	private String pssmFile;
	private ScoreAnnotatedSequence prediction;

	/**
	 * @param alignmentFile the aligned sequences as FASTA, the query first
	 * @param pssmFile the query's PSSM as blastpgp -Q writes it
	 */
	public void setParams(String alignmentFile, String pssmFile) {
		this.alignmentFile = alignmentFile;
		this.pssmFile = pssmFile;
	}

	@Override
	public void run() {
		finished = false;
		prediction = null;
		try {
			String cmd = Config.getConfig().getStringValue("jnet.command") + " " + alignmentFile + " " + pssmFile;
			Process proc = Runtime.getRuntime().exec(cmd);
			// Both streams are drained on their own threads, so a full pipe cannot stall the
			// process before waitFor returns.
			StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR");
			StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT");
			errorReader.start();
			outputReader.start();
			if (proc.waitFor() != 0) {
				logger.error("JNet failed " + errorReader.getInputString());
				return;
			}
			// waitFor only means the process has ended; the output reader may still be copying, so
			// it is polled until done.
			while (!outputReader.isFinished())
				Thread.sleep(10);
			Map<String, String[]> lines = new HashMap<String, String[]>();
			BufferedReader reader = new BufferedReader(new StringReader(outputReader.getInputString()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line "name: v1,v2,..." is keyed by the text before its first colon. Lines
				// with no colon, or one at the start, are skipped, and a repeated name keeps its
				// last line.
				int colon = line.indexOf(':');
				if (colon > 0)
					lines.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim().split(","));
			}
			String[] states = lines.get("jnetpred");
			String[] c = lines.get("JNETPROPC"), h = lines.get("JNETPROPH"), e = lines.get("JNETPROPE");
			// Only the state line is checked against the query's length; a shorter probability
			// line makes the loop below throw, and that is caught and logged.
			if (states == null || c == null || h == null || e == null || states.length != querySequence.length())
				throw new IllegalStateException("JNet bad output: " + outputReader.getInputString());
			StringBuilder structure = new StringBuilder();
			PredictionScore[] scores = new PredictionScore[states.length];
			for (int i = 0; i < states.length; i++) {
				// JNet's "-" is stored as coil, so the states H,-,E give "HCE"; each score takes
				// coil, helix and strand in that order.
				structure.append(states[i].equals("-") ? "C" : states[i]);
				scores[i] = new PredictionScore(Double.parseDouble(c[i]), Double.parseDouble(h[i]),
						Double.parseDouble(e[i]));
			}
			prediction = new ScoreAnnotatedSequence(querySequence.seqString(), structure.toString(),
					querySequence.getName(), scores);
		} catch (Exception e) {
			logger.error("JNet failed", e);
		} finally {
			finished = true;
		}
	}

	@Override
	public ScoreAnnotatedSequence getPrediction() {
		return prediction;
	}
}
