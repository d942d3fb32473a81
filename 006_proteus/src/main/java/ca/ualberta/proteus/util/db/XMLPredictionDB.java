/*
 * Holds a prediction cache in memory as a map from residue string to PredictionRecord. The map is
 * read from an XML file when getInstance first runs, and the whole file is rewritten after each
 * add or remove that changes something. Every public method is synchronized on the single
 * instance, so map changes and file writes happen one at a time. If the file exists but cannot be
 * parsed, loadFailed blocks every later save, so the unreadable file is not overwritten with a
 * partial map. Scores are stored as three space-separated numbers per residue: coil, helix,
 * strand.
 */
package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The prediction cache kept in an XML file (Config key "predictionDB.xml", by default
 * predictions.xml in the working directory): for every query residue string, each method's
 * predicted structure and scores.
 */
public class XMLPredictionDB implements PredictionDB
{
	private static XMLPredictionDB instance;
	private static Logger logger = Logger.getLogger(XMLPredictionDB.class);

	private final File file;
	/**
	 * Keyed by residue string, so queries with the same residues but different names share one
	 * record, which keeps the name of the first query seen. LinkedHashMap keeps insertion order,
	 * so save writes records in the order they were added.
	 */
	private final Map<String, PredictionRecord> records = new LinkedHashMap<String, PredictionRecord>();
	/**
	 * Set only by load. Once true, save never writes for the life of this instance.
	 */
	private boolean loadFailed;

	private XMLPredictionDB(File file)
	{
		this.file = file;
		// A missing file means an empty cache; the file is created by the first save.
		if (file.exists())
			load();
	}

	public static synchronized XMLPredictionDB getInstance()
	{
		if (instance == null)
			instance = new XMLPredictionDB(new File(Config.getConfig().getStringValue("predictionDB.xml",
					"predictions.xml")));
		return instance;
	}

	public synchronized int size()
	{
		return records.size();
	}

	public synchronized Iterator<Sequence> iterator()
	{
		// Returns an iterator over a snapshot, so later adds do not affect an iteration in
		// progress.
		List<Sequence> sequences = new ArrayList<Sequence>();
		for (PredictionRecord record : records.values())
			sequences.add(record.getSequence());
		return sequences.iterator();
	}

	public synchronized PredictionRecord get(Sequence s)
	{
		return records.get(s.seqString());
	}

	public synchronized boolean contains(Sequence s)
	{
		return records.containsKey(s.seqString());
	}

	public synchronized boolean contains(Sequence s, String methodName)
	{
		PredictionRecord record = get(s);
		return record != null && record.contains(methodName);
	}

	public synchronized ScoreAnnotatedSequence get(Sequence s, String methodName)
	{
		PredictionRecord record = get(s);
		return record == null ? null : record.get(methodName);
	}

	public synchronized void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction)
	{
		PredictionRecord record = get(querySequence);
		if (record == null)
		{
			// Only the first query with these residues creates the record; later queries reuse it.
			record = new PredictionRecord(querySequence);
			records.put(querySequence.seqString(), record);
		}
		record.add(methodName, prediction);
		save();
	}

	public synchronized void remove(StructureAnnotatedSequence sequence, String methodName)
	{
		PredictionRecord record = get(sequence);
		// Nothing changes when there is no prediction for this method, so there is no save.
		if (record == null || !record.contains(methodName))
			return;
		// Builds a new record holding every method except the removed one, in the old record's
		// iteration order, and puts it under the same key.
		PredictionRecord kept = new PredictionRecord(record.getSequence());
		for (Iterator i = record.iterator(); i.hasNext();)
		{
			String method = (String) i.next();
			if (!method.equals(methodName))
				kept.add(method, record.get(method));
		}
		records.put(sequence.seqString(), kept);
		save();
	}

	private void load()
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList recordNodes = doc.getElementsByTagName("record");
			for (int i = 0; i < recordNodes.getLength(); i++)
			{
				Element r = (Element) recordNodes.item(i);
				Sequence query = ProteinTools.createProteinSequence(r.getAttribute("residues"), r.getAttribute("name"));
				PredictionRecord record = new PredictionRecord(query);
				NodeList predictions = r.getElementsByTagName("prediction");
				for (int j = 0; j < predictions.getLength(); j++)
				{
					Element p = (Element) predictions.item(j);
					// A trimmed empty attribute splits to one empty string, so the loop below does
					// not run and every score stays null.
					String[] values = p.getAttribute("scores").trim().split("\\s+");
					PredictionScore[] scores = new PredictionScore[query.length()];
					// Reads complete triples only, and no more triples than the query has
					// residues. With 5 residues and 16 values, k takes 0, 3, 6, 9 and 12 and fills
					// scores[0..4]; at k=15 there is no full triple, so the loop stops. Residues
					// with missing triples keep a null score, and extra values are ignored.
					for (int k = 0; k + 2 < values.length && k / 3 < scores.length; k += 3)
						scores[k / 3] = new PredictionScore(Double.parseDouble(values[k]),
								Double.parseDouble(values[k + 1]), Double.parseDouble(values[k + 2]));
					record.add(p.getAttribute("method"), new ScoreAnnotatedSequence(query.seqString(),
							p.getAttribute("structure"), p.getAttribute("name"), scores));
				}
				records.put(query.seqString(), record);
			}
		}
		catch (Exception e)
		{
			// Records parsed before the failure stay in the map, but loadFailed keeps them from
			// ever being saved.
			logger.error("Cannot read the prediction database " + file, e);
			loadFailed = true;
		}
	}

	private void save()
	{
		if (loadFailed)
		{
			logger.error("Not writing the prediction database " + file + " because it could not be read");
			return;
		}
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("predictions");
			doc.appendChild(root);
			for (PredictionRecord record : records.values())
			{
				Element r = doc.createElement("record");
				r.setAttribute("name", record.getSequence().getName());
				r.setAttribute("residues", record.getSequence().seqString());
				for (Iterator i = record.iterator(); i.hasNext();)
				{
					String method = (String) i.next();
					ScoreAnnotatedSequence prediction = record.get(method);
					// A method stored with a null prediction is not written, so it is gone after
					// the next load.
					if (prediction == null)
						continue;
					Element p = doc.createElement("prediction");
					p.setAttribute("method", method);
					p.setAttribute("name", prediction.getName());
					p.setAttribute("structure", prediction.getStructureAnnotation().seqString());
					StringBuilder scores = new StringBuilder();
					// getScore is called with 1-based positions, from 1 to the prediction's
					// length.
					for (int k = 1; k <= prediction.length(); k++)
					{
						PredictionScore score = prediction.getScore(k);
						scores.append(score.getCoil()).append(' ').append(score.getHelix()).append(' ')
								.append(score.getStrand()).append(' ');
					}
					// trim drops the space after the last triple, so load splits cleanly.
					p.setAttribute("scores", scores.toString().trim());
					r.appendChild(p);
				}
				root.appendChild(r);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			// Opening the stream truncates the file before transform writes, and the finally block
			// closes it even if transform fails.
			OutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
		}
		catch (Exception e)
		{
			// Write errors are only logged; the change stays in memory and is written by the next
			// successful save.
			logger.error("Cannot write the prediction database " + file, e);
		}
	}
}
