package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.db.DBType;
import ca.ualberta.proteus.util.db.PredictionDB;
import ca.ualberta.proteus.util.db.PredictionDBFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.seq.Sequence;

/**
 * Combines the methods' predictions with the consensus network (Config key finalModel), then
 * runs the added filters over the result.
 */
public class ConsensusPredictor {
	public static String TRAINING_SET_FILE = "consensus.train";
	public static String TRAINING_SET_META_FILE = "consensus.meta";

	/** The methods whose coil, helix and strand scores are the network's inputs, in this order. */
	public static final String[] METHODS = { "PSIPRED", "JNET", "PROTEUS" };

	private final List<PredictionFilter> filters = new ArrayList<PredictionFilter>();
	boolean useStoredNN = true;

	public void addFilter(PredictionFilter filter) {
		filters.add(filter);
	}

	/**
	 * @param predictions one per entry of METHODS, null where that method was not run
	 */
	public ScoreAnnotatedSequence predict(Sequence query, ScoreAnnotatedSequence[] predictions) throws Exception {
		NeuralNetwork net = NeuralNetwork.load(Config.getConfig().getStringValue("finalModel"), useStoredNN);
		ScoreAnnotatedSequence result = NeuralNetwork.toPrediction(query,
				net.predict(inputs(query.length(), predictions)));
		for (PredictionFilter filter : filters)
			result = filter.filter(result);
		return result;
	}

	private static double[][] inputs(int length, ScoreAnnotatedSequence[] predictions) {
		double[][] in = new double[length][3 * METHODS.length];
		for (int m = 0; m < predictions.length; m++) {
			if (predictions[m] == null)
				continue;
			for (int i = 0; i < length; i++) {
				PredictionScore s = predictions[m].getScore(i + 1);
				in[i][3 * m] = s.getCoil();
				in[i][3 * m + 1] = s.getHelix();
				in[i][3 * m + 2] = s.getStrand();
			}
		}
		return in;
	}

	/**
	 * Predicts every sequence of known structure with all methods and makes an instance of each
	 * residue: the methods' scores and the observed state (h, g, i as H; e, b as E; else C).
	 * Writes the set to TRAINING_SET_FILE and the sequences' PSSMs to TRAINING_SET_META_FILE.
	 */
	public ConsensusTrainingSet buildTrainingSet(List<StructureAnnotatedSequence> sequences) throws IOException {
		ConsensusTrainingSet set = new ConsensusTrainingSet();
		PredictionDB db = PredictionDBFactory.getDB(DBType.XML);
		for (StructureAnnotatedSequence sequence : sequences) {
			MainPredictor predictor = new MainPredictor(new RuntimeCatalog(), MethodSettings.ALL);
			predictor.testing = true;
			predictor.predict(sequence);
			if (predictor.getPssm() == null)
				continue;
			set.addPssm(sequence.getName(), predictor.getPssm());
			ScoreAnnotatedSequence[] predictions = new ScoreAnnotatedSequence[METHODS.length];
			for (int m = 0; m < METHODS.length; m++)
				predictions[m] = db.get(sequence, METHODS[m]);
			double[][] in = inputs(sequence.length(), predictions);
			String observed = sequence.getStructureAnnotation().seqString().toLowerCase();
			for (int i = 0; i < in.length; i++) {
				char c = observed.charAt(i);
				set.addInstance(in[i], "hgi".indexOf(c) >= 0 ? 'H' : "eb".indexOf(c) >= 0 ? 'E' : 'C');
			}
		}
		OutputStream out = new FileOutputStream(TRAINING_SET_FILE);
		try {
			set.writeToStream(out);
		} finally {
			out.close();
		}
		set.writeMetaDataToFile(TRAINING_SET_META_FILE);
		return set;
	}
}
