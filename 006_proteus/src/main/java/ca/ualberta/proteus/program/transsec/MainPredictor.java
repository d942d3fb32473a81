package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.proteus.JNetRunner;
import ca.ualberta.proteus.program.proteus.PsipredRunner;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.Consts;
import ca.ualberta.proteus.util.SimpleFilter;
import ca.ualberta.proteus.util.XAlignRunner;
import ca.ualberta.proteus.util.db.DBType;
import ca.ualberta.proteus.util.db.PredictionDB;
import ca.ualberta.proteus.util.db.PredictionDBFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;

/**
 * Predicts the secondary structure of a sequence with the methods of its MethodSettings:
 * PSI-BLAST of the query against the blast.dbname database gives the homologs and the PSSM,
 * XAlign aligns the homologs, then PSIPRED (on the PSSM), JNET (on the alignment and the PSSM)
 * and TRANSSEC (the networks model1 and model2 on the PSSM) predict, and the consensus network
 * combines them. Each method's prediction is stored in the XML prediction database under
 * "PSIPRED", "JNET" and "PROTEUS" and reused from there unless testing.
 */
public class MainPredictor {
	private static Logger log4j = Logger.getLogger(MainPredictor.class);

	/** Keep the networks in memory once read. */
	public boolean useStoredNN = false;
	/** Run every method again rather than take the stored predictions. */
	public boolean testing = false;

	private boolean evaluating = false;
	private final RuntimeCatalog logger;
	private final MethodSettings method;
	private PSSM pssm;

	public MainPredictor(RuntimeCatalog logger, MethodSettings method) {
		this.logger = logger;
		this.method = method;
	}

	/** When evaluating, the predictions are also stored in the evaluation (SQL) database. */
	public void setEvaluating(boolean evaluating) {
		this.evaluating = evaluating;
	}

	/** The PSSM of the last run, null when the stored predictions were used. */
	public PSSM getPssm() {
		return pssm;
	}

	/**
	 * @return the consensus for ALL and PSIPRED_JNET, else the named method's prediction; all
	 *         coil with zero scores when that method failed
	 */
	public ScoreAnnotatedSequence predict(Sequence query) {
		boolean all = method == MethodSettings.ALL;
		boolean consensus = all || method == MethodSettings.PSIPRED_JNET;
		boolean[] wanted = { consensus || method == MethodSettings.PSIPRED, consensus || method == MethodSettings.JNET,
				all || method == MethodSettings.TRANSSEC };
		String[] names = ConsensusPredictor.METHODS;
		PredictionDB db = PredictionDBFactory.getDB(DBType.XML);
		ScoreAnnotatedSequence[] predictions = new ScoreAnnotatedSequence[names.length];
		boolean missing = false;
		for (int m = 0; m < names.length; m++) {
			if (wanted[m] && !testing)
				predictions[m] = db.get(query, names[m]);
			missing |= wanted[m] && predictions[m] == null;
		}
		if (missing)
			runMethods(query, wanted, predictions);
		for (int m = 0; m < names.length; m++) {
			if (predictions[m] == null)
				continue;
			db.add(query, names[m], predictions[m]);
			if (evaluating)
				PredictionDBFactory.getRunTimeDB(true).add(query, names[m], predictions[m]);
		}
		logger.logObject(Consts.TRANSSEC, predictions[2]);

		ScoreAnnotatedSequence result = null;
		try {
			if (consensus) {
				ConsensusPredictor predictor = new ConsensusPredictor();
				predictor.useStoredNN = useStoredNN;
				predictor.addFilter(new PsiPass2Filter());
				predictor.addFilter(new SimpleFilter());
				result = predictor.predict(query, predictions);
			} else {
				result = predictions[method == MethodSettings.PSIPRED ? 0 : method == MethodSettings.JNET ? 1 : 2];
				result = result == null ? null : result.clone();
			}
		} catch (Exception e) {
			logger.error("Consensus failed: " + e);
		}
		if (result == null) {
			logger.error("No " + method + " prediction; every residue is given as coil");
			char[] coil = new char[query.length()];
			java.util.Arrays.fill(coil, 'C');
			try {
				result = new ScoreAnnotatedSequence(query.seqString(), new String(coil), query.getName(),
						new PredictionScore[query.length()]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

	private void runMethods(Sequence query, boolean[] wanted, ScoreAnnotatedSequence[] predictions) {
		Config config = Config.getConfig();
		BlastSettings settings = new BlastSettings();
		settings.setSequence(query);
		settings.setDatabase(config.getStringValue("blast.dbname"));
		settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
		BlastRunner blast = new BlastRunner(settings);
		File alignmentFile = null;
		try {
			blast.run();
			List<Sequence> hits = blast.getUnalignedResult();
			logger.logObject(Consts.BLAST_SEQUENCES, hits);
			File pssmFile = blast.getPssmFile();
			if (pssmFile.exists()) {
				pssm = new PSSM(new FileReader(pssmFile));
			} else {
				// no homologs: the profile of the query alone
				pssm = new PSSM(query);
				Writer w = new FileWriter(pssmFile);
				pssm.write(w);
				w.close();
			}
			logger.stepComplete(Consts.Steps.BLAST);

			Sequence namedQuery = new SimpleSequence(query, "", Consts.QUERY, null);
			List<Sequence> aligned = new ArrayList<Sequence>();
			aligned.add(namedQuery);
			Alignment alignment = runXAlign(namedQuery, hits);
			if (alignment != null) {
				aligned.clear();
				for (Iterator i = alignment.getLabels().iterator(); i.hasNext();) {
					String label = (String) i.next();
					Sequence row = new SimpleSequence(alignment.symbolListForLabel(label), "", label, null);
					aligned.add(label.equals(Consts.QUERY) ? 0 : aligned.size(), row);
				}
			}
			alignmentFile = new File(blast.getQueryFile().getPath() + ".aln.fa");
			Writer w = new FileWriter(alignmentFile);
			for (Sequence s : aligned)
				w.write(">" + s.getName() + "\n" + s.seqString() + "\n");
			w.close();
			logger.stepComplete(Consts.Steps.XALIGN);

			if (wanted[0] && predictions[0] == null) {
				PsipredRunner psipred = new PsipredRunner();
				psipred.querySequence = query;
				psipred.setParams(pssmFile.getPath(), pssmFile.getPath(), blast.getQueryFile().getPath());
				psipred.run();
				predictions[0] = psipred.getPrediction();
				// PsipredRunner copies its input files into the working directory
				new File(pssmFile.getName()).delete();
				new File(blast.getQueryFile().getName()).delete();
				logger.stepComplete(Consts.Steps.PSIPRED);
			}
			if (wanted[1] && predictions[1] == null) {
				JNetRunner jnet = new JNetRunner();
				jnet.querySequence = query;
				jnet.setParams(alignmentFile.getPath(), pssmFile.getPath());
				jnet.run();
				predictions[1] = jnet.getPrediction();
				logger.stepComplete(Consts.Steps.JNET);
			}
			if (wanted[2] && predictions[2] == null) {
				predictions[2] = runTranssec(query);
				logger.stepComplete(Consts.Steps.PROTEUS);
			}
		} catch (Exception e) {
			log4j.error("Prediction failed", e);
			logger.error("Prediction failed: " + e);
		} finally {
			blast.cleanupTempFiles();
			if (alignmentFile != null)
				alignmentFile.delete();
		}
	}

	/**
	 * Aligns the query with its distinct homologs, at most num_alignments of them; null when
	 * there are none or XAlign fails.
	 */
	private Alignment runXAlign(Sequence namedQuery, List<Sequence> hits) {
		int max = Integer.parseInt(Config.getConfig().getStringValue("num_alignments", "50"));
		Set<String> seen = new HashSet<String>();
		seen.add(namedQuery.seqString());
		List<Sequence> reduced = new ArrayList<Sequence>();
		for (Sequence hit : hits) {
			if (reduced.size() < max && seen.add(hit.seqString()))
				reduced.add(new SimpleSequence(hit, "", "HIT" + (reduced.size() + 1), null));
		}
		logger.logObject(Consts.REDUCED_SEQUENCES, reduced);
		if (reduced.isEmpty())
			return null;
		XAlignRunner xalign = new XAlignRunner(namedQuery, reduced);
		xalign.setUseCache(false);
		xalign.run();
		Alignment alignment = xalign.getAlignment();
		logger.logObject(Consts.ALIGNMENT, alignment);
		return alignment;
	}

	/** The networks model1 (PSSM profile window) and model2 (smoothing of its outputs). */
	private ScoreAnnotatedSequence runTranssec(Sequence query) throws Exception {
		Config config = Config.getConfig();
		NeuralNetwork first = NeuralNetwork.load(config.getStringValue("model1"), useStoredNN);
		NeuralNetwork second = NeuralNetwork.load(config.getStringValue("model2"), useStoredNN);
		// each position's scores as amino-acid frequencies
		double[][] profile = new double[pssm.length()][20];
		for (int p = 0; p < profile.length; p++) {
			double total = 0;
			for (int a = 0; a < 20; a++)
				total += (profile[p][a] = Math.exp(0.3 * pssm.getScore(p, a)));
			for (int a = 0; a < 20; a++)
				profile[p][a] /= total;
		}
		return NeuralNetwork.toPrediction(query, second.predict(first.predict(profile)));
	}
}
