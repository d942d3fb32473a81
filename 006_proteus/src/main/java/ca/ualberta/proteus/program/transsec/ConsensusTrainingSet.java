package ca.ualberta.proteus.program.transsec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Training data of the consensus network: one instance per residue of known structure, its
 * inputs (the methods' scores) and its observed state (C, H or E); beside it, as metadata, the
 * PSSM of every sequence it came from.
 */
public class ConsensusTrainingSet {
	private final Map<String, PSSM> pssmList = new LinkedHashMap<String, PSSM>();
	private final List<double[]> instances = new ArrayList<double[]>();
	private final List<Character> states = new ArrayList<Character>();
	private int numInputs;

	void addInstance(double[] inputs, char state) {
		numInputs = inputs.length;
		instances.add(inputs);
		states.add(state);
	}

	void addPssm(String name, PSSM pssm) {
		pssmList.put(name, pssm);
	}

	/** The PSSMs by sequence name, in the order they were added. */
	public Map<String, PSSM> getPssmList() {
		return pssmList;
	}

	public int getNumInputs() {
		return numInputs;
	}

	public int numInstances() {
		return instances.size();
	}

	/** One line per instance: the observed state, then the inputs. */
	public void writeToStream(OutputStream out) {
		PrintWriter w = new PrintWriter(out);
		for (int i = 0; i < instances.size(); i++) {
			StringBuilder line = new StringBuilder().append(states.get(i));
			for (double d : instances.get(i))
				line.append(' ').append(d);
			w.println(line);
		}
		w.flush();
	}

	public void readFromStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 2)
				continue;
			double[] inputs = new double[f.length - 1];
			for (int i = 1; i < f.length; i++)
				inputs[i - 1] = Double.parseDouble(f[i]);
			addInstance(inputs, f[0].charAt(0));
		}
	}

	/** Every PSSM under a line "&gt;name". */
	public void writeMetaDataToFile(String file) throws IOException {
		Writer w = new FileWriter(file);
		try {
			for (Map.Entry<String, PSSM> e : pssmList.entrySet()) {
				w.write(">" + e.getKey() + "\n");
				e.getValue().write(w);
			}
		} finally {
			w.close();
		}
	}

	public void readMetaDataFromFile(String file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String name = null;
			StringBuilder block = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null || name != null) {
				if (line == null || line.startsWith(">")) {
					if (name != null)
						addPssm(name, new PSSM(new StringReader(block.toString())));
					if (line == null)
						break;
					name = line.substring(1);
					block.setLength(0);
				} else {
					block.append(line).append('\n');
				}
			}
		} finally {
			reader.close();
		}
	}
}
