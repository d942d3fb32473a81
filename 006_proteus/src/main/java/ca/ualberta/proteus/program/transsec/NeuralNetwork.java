package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.seq.Sequence;

/**
 * A trained single-layer network of the TRANSSEC predictor, read from a text file (Config keys
 * model1, model2, finalModel). It looks at a window of positions with a fixed number of inputs
 * each and gives one softmax output per state (coil, helix, strand). The file holds the lines
 * "window n", "inputs n", "outputs n", "bias b1 .. bn", then one line of output weights for each
 * input, window position by window position; lines starting with '#' are comments.
 */
public class NeuralNetwork {
	private static final Map<String, NeuralNetwork> stored = new HashMap<String, NeuralNetwork>();

	private int window;
	private int inputs;
	private double[] bias;
	private double[][] weights;

	/**
	 * @param useStored take the network read before from the same file, if any
	 */
	public static synchronized NeuralNetwork load(String path, boolean useStored) throws IOException {
		NeuralNetwork net = useStored ? stored.get(path) : null;
		if (net == null) {
			net = new NeuralNetwork(path);
			stored.put(path, net);
		}
		return net;
	}

	private NeuralNetwork(String path) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(path));
		List<double[]> rows = new ArrayList<double[]>();
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split("\\s+");
				if (f[0].equals("window"))
					window = Integer.parseInt(f[1]);
				else if (f[0].equals("inputs"))
					inputs = Integer.parseInt(f[1]);
				else if (f[0].equals("bias"))
					bias = numbers(f, 1);
				else if (!f[0].equals("outputs"))
					rows.add(numbers(f, 0));
			}
		} finally {
			in.close();
		}
		weights = rows.toArray(new double[rows.size()][]);
		if (bias == null || weights.length != window * inputs)
			throw new IOException(path + ": expected " + window * inputs + " weight lines and a bias");
	}

	private static double[] numbers(String[] f, int from) {
		double[] d = new double[f.length - from];
		for (int i = from; i < f.length; i++)
			d[i - from] = Double.parseDouble(f[i]);
		return d;
	}

	public int getInputs() {
		return inputs;
	}

	/**
	 * @param input one row of getInputs() values per sequence position; the window reads zeros
	 *        beyond the ends
	 * @return the outputs for every position, each row summing to 1
	 */
	public double[][] predict(double[][] input) {
		double[][] out = new double[input.length][];
		int half = window / 2;
		for (int p = 0; p < input.length; p++) {
			double[] sum = bias.clone();
			for (int k = -half; k <= half; k++) {
				if (p + k < 0 || p + k >= input.length)
					continue;
				for (int i = 0; i < inputs; i++) {
					double[] w = weights[(k + half) * inputs + i];
					for (int o = 0; o < sum.length; o++)
						sum[o] += w[o] * input[p + k][i];
				}
			}
			double max = Double.NEGATIVE_INFINITY, total = 0;
			for (double s : sum)
				max = Math.max(max, s);
			for (int o = 0; o < sum.length; o++)
				total += (sum[o] = Math.exp(sum[o] - max));
			for (int o = 0; o < sum.length; o++)
				sum[o] /= total;
			out[p] = sum;
		}
		return out;
	}

	/**
	 * The prediction that outputs of coil, helix and strand give: every residue takes its most
	 * probable state, coil on ties.
	 */
	public static ScoreAnnotatedSequence toPrediction(Sequence query, double[][] out) throws Exception {
		PredictionScore[] scores = new PredictionScore[out.length];
		StringBuilder structure = new StringBuilder();
		for (int i = 0; i < out.length; i++) {
			scores[i] = new PredictionScore(out[i][0], out[i][1], out[i][2]);
			structure.append(out[i][1] > out[i][0] && out[i][1] >= out[i][2] ? 'H'
					: out[i][2] > out[i][0] && out[i][2] > out[i][1] ? 'E' : 'C');
		}
		return new ScoreAnnotatedSequence(query.seqString(), structure.toString(), query.getName(), scores);
	}
}
