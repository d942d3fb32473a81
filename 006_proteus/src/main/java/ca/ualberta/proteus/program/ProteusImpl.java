package ca.ualberta.proteus.program;

import ca.ualberta.cs.homodeller.Homodeller;
import ca.ualberta.proteus.db.model.ProteusSettingsIntf;
import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.hmmpfam.HMMPFamRunner;
import ca.ualberta.proteus.program.homodeller.HomodellerImpl;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.tmbhunt.TMBHuntRunner;
import ca.ualberta.proteus.program.tmhmm.TMHMMRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.program.transsec.HomologCombiner;
import ca.ualberta.proteus.program.transsec.MainPredictor;
import ca.ualberta.proteus.sequence.GappedStructureAnnotatedSequence;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.Consts;
import ca.ualberta.proteus.util.EmailUtils;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.XAlignDB;
import ca.ualberta.proteus.util.db.DBType;
import ca.ualberta.proteus.util.db.PredictionDB;
import ca.ualberta.proteus.util.db.PredictionDBFactory;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.FastaFormat;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.seq.io.SequenceBuilder;
import org.biojava.bio.seq.io.SequenceBuilderFactory;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileParser;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * Runs the whole prediction pipeline on its own thread. Every intermediate and final result is
 * stored in the RuntimeCatalog under string keys, and completion listeners are fired once at the
 * end of run().
 */
public class ProteusImpl extends Thread{
	private final double DEFAULT_EVALUE = 0.0000001;
	
	/**
	 * Static references to the alphabet so we only need to look them
	 * up once.
	 */
	private static Alphabet proteinAlphabet = ProteinTools.getAlphabet();

	
	public RuntimeCatalog logger = new RuntimeCatalog();
	private Logger log4j = Logger.getLogger(ProteusImpl.class);
	/** The settings for this program. */
	private ProteusSettingsIntf settings;
	private ScoreAnnotatedSequence result;
	/**
	 * The capacity is 10 and add() on an ArrayBlockingQueue throws IllegalStateException when it
	 * is full. run() adds one listener itself, so at most nine may be registered from outside.
	 */
	private final Queue<CompletionListener> completionListeners =
		new ArrayBlockingQueue<CompletionListener>(10);
	
	private Date startTime,endTime;
		
	public Date getStartTime() {
		return startTime;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public Date getEndTime() {
		return endTime;
	}
	
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	

	/**
	 * Creates calculations using a given ProteusSettings object, i.e. it
	 * will use that object for predicting the secondary structure
	 * when run.
	 * @param settings		An implementation of the ProteusSettingsIntf.
	 */
	public ProteusImpl(ProteusSettingsIntf settings) {
		// Going through setSettings also records the settings in the catalog under "settings".
		setSettings(settings);
	}
	
	/**
	 * Creates a program using the FASTA sequence file passed in.
	 * @param fastaFile		The full name of the FASTA sequence file.
	 * @throws BioException In case of a Biojava error.
	 * @throws IOException 	In case of an IO error.
	 */
	public ProteusImpl(String fastaFile) throws BioException, IOException {
		setSettings(new ProteusSettings());
		settings.setSequence(readFastaFile(fastaFile));
	}

	/**
	 * Reads a single sequence from a FASTA-format file and returns that
	 * sequence.
	 * @param fastaFile		The full name of the FASTA file to read.
	 * @return	The read Sequence.
	 * @throws BioException	If the file is not in FASTA format, or some
	 * other BioJava symbol is encountered.
	 * @throws IOException	If an I/O error occurs.
	 */
	private static Sequence readFastaFile(String fastaFile) throws BioException, IOException {

		// First check to see if this is a FASTA file
		// in which case, proceed as normal.
		File f = new File(fastaFile);
		// A missing file yields null rather than an exception, so the constructors then store a
		// null sequence.
		if (!f.exists()) {
			System.err.println("File " + fastaFile + " does not exist.");
			return null;
		}

		BufferedReader reader = new BufferedReader(new FileReader(f));

		SymbolTokenization tokenizer = proteinAlphabet.getTokenization("token");
		try {
			// try and read file as FASTA sequence
			FastaFormat fastaFormat = new FastaFormat();
			SequenceBuilderFactory factory = SeqIOTools.getFastaBuilderFactory();
			SequenceBuilder parser = factory.makeSequenceBuilder();
			// A file that is not FASTA makes readSequence throw IOException, and the catch block
			// below then reads it as a plain residue string.
			fastaFormat.readSequence(reader,tokenizer,parser);
			return parser.makeSequence();
		} catch (IOException e) {
			// if it is not a FASTA file, this exception will be thrown.
			// We try and read the file assuming it is just an amino acid sequence,
			// skipping leading blank lines.
			reader.close();
			// The file is reopened because the first reader may already have consumed input during
			// the failed FASTA parse.
			reader = new BufferedReader(new FileReader(fastaFile));
			StringBuilder buffer = new StringBuilder();
			// Whitespace is stripped only from this first line. The blank-line loop below skips
			// lines that are exactly empty.
			String line = reader.readLine().replaceAll("\\s+","");
			while (line.equals("") && ((line = reader.readLine()) != null))
				;
			String header = ">SEQ";
			if (line != null && line.startsWith(">"))
				header = line;
			else
				buffer.append(line);

			// Reading stops at the next '>', so only the first record of a multi-record file is
			// kept.
			while ((line = reader.readLine()) != null) {
				if (line.contains(">"))
					break;

				buffer.append(line);
			}

			String seqStr = ProteusTools.cleanSequence(buffer.toString());
			SimpleSymbolList newList = new SimpleSymbolList(tokenizer, seqStr);
			// substring(1) drops the leading '>' of a header line.
			return new SimpleSequence(newList,"",header.substring((1)),null);
		} finally {
			reader.close();
		}

	}
	/**
	 * Reads a PDB structure file .
	 * @param pdbFile		The full name of the PDB file to read.
	 * @return	The read Strcuture.
	 * @throws IOException	If an I/O error occurs.
	 */
	private static Structure readPDBFile(String pdbFile) throws IOException {
		PDBFileParser pdbReader = new PDBFileParser();
		BufferedReader reader = new BufferedReader(new FileReader(pdbFile));
		return pdbReader.parsePDBFile(reader);
	}

	/**
	 * Creates a program using a sequence in a FASTA file and a structure in a PDB file
	 * @param fastaFile
	 *            The full name of the FASTA sequence file.
	 * @param pdbFile
	 * 			  The full name of the PDB file. from a template
	 * @throws BioException
	 *             In case of a Biojava error.
	 * @throws IOException
	 *             In case of an IO error.
	 */
	public ProteusImpl(String fastaFile, String pdbFile)throws BioException, IOException {
		setSettings(new ProteusSettings());
		settings.setSequence(readFastaFile(fastaFile));
		settings.setStructure(new File(pdbFile));
	}

	/**
	 * Creates a program using the sequence passed in.
	 * @param sequence		The sequence to run calculations over.
	 */
	public ProteusImpl(Sequence sequence) {
		setSettings(new ProteusSettings());
		settings.setSequence(sequence);
	}

	/**
	 * Creates a program using the sequence passed in and the structure passed in.
	 * @param sequence	A sequence (e.g. Proteus object)
	 * @param PDBFile	A PDB file that belongs to the secuece 
	 */
	public ProteusImpl(Sequence sequence, File PDBFile) {
		// This constructor assigns the field directly, so unlike the others it records nothing
		// under "settings".
		settings = new ProteusSettings();
		settings.setSequence(sequence);
		settings.setStructure(PDBFile);
	}

	/**
	 * Runs the predictor.
	 * Stores results in logger
	 */
	public void run(){
		startTime = new Date();
		// This listener fills in result, preferring the homology-combined prediction over the
		// plain one. Listeners run in insertion order, so any listener added before run() fires
		// before this one and sees getResult() unchanged.
		addCompletionListener(new CompletionListener()	{
			public void onComplete(boolean successful, String message) {
				RuntimeCatalog logger = getLogger();
				result = (ScoreAnnotatedSequence) logger.getLogObject("final_w_hom");
				if (result == null) {
					result = (ScoreAnnotatedSequence) logger.getLogObject("final");
				}
			}

		});

		String message = "";
		boolean successful = false;
		try {

			if (settings.isRunSecondaryStructure()) {
				StructureAnnotatedSequence signalPeptide = null;
				boolean isProteinbbtm = false;
				if (signalPeptide == null) {
					if (settings.getOrganism() != null && settings.getOrganism() != null){
						// The signal peptide search only runs when an organism is set. HMMER is
						// only tried when the BLAST search finds nothing.
						signalPeptide = findSignalPeptideRegion(settings.getOrganism());
						if (signalPeptide == null) {
							signalPeptide = runHMMER();
						}
					}
				}
				StructureAnnotatedSequence tm = runTMHMM();
				StructureAnnotatedSequence transmembraneHomolog;
				// The signal peptide is passed in so that a transmembrane hit that is probably the
				// signal peptide can be dropped.
				transmembraneHomolog = findTransmembraneRegion(signalPeptide);
				// All annotations must match the query length so they can be overlaid position by
				// position. These checks only run with assertions enabled.
				assert transmembraneHomolog == null || settings.getSequence().length()
						== transmembraneHomolog.length();
				assert tm == null || settings.getSequence().length() == tm.length();
				assert signalPeptide == null || settings.getSequence().length()
						== signalPeptide.length();
				// The beta-barrel search runs when no transmembrane homolog was found. A
				// beta-barrel hit becomes transmembraneHomolog, so is_TM is then true for it.
				if (transmembraneHomolog == null){
					// we do not have transmembrane 
					//  atleast not find beta-barrel
					transmembraneHomolog = findBetaBarrelRegions();
					if (transmembraneHomolog == null){
						isProteinbbtm = runTMBHunt();
					} else
						isProteinbbtm = true;
				}
				logger.logObject("is_BBTM", isProteinbbtm);
				
				// Values may be null when a search found nothing.
				Map<String, StructureAnnotatedSequence> sequenceMap = new HashMap<String,StructureAnnotatedSequence>(3);
				sequenceMap.put("SIGNAL_PEPTIDE", signalPeptide);
				sequenceMap.put("TRANSMEMBRANE", tm);
				sequenceMap.put("TRANSMEMBRANE_HOMOLOG",transmembraneHomolog);
				logger.logObject("SIGNAL_PEPTIDE", signalPeptide);
				logger.logObject("TRANSMEMBRANE", tm);
				logger.logObject("TRANSMEMBRANE_HOMOLOG",transmembraneHomolog);
				boolean isTM = transmembraneHomolog != null;
				logger.logObject("is_TM", isTM);
				logger.stepComplete(Consts.Steps.TM_SEARCH);
				ScoreAnnotatedSequence sequenceToOverlay;
				// The TM-only mode overlays homology onto an all-coil baseline instead of a
				// predicted structure.
				if (settings.isRunOnlyTM()){
					sequenceToOverlay = runOnlyTM();
				}
				else
					sequenceToOverlay = runSecondaryStructure();
				
                /*
                 * combine secondary structure with homology information
                 */
                try {
                    HomologCombiner homologCombiner = HomologCombiner.getInstance();
                    homologCombiner.setLogger(logger);
                    ScoreAnnotatedSequence final_homology =
                            homologCombiner.searchAndOverlayHomolog(sequenceToOverlay, sequenceMap, settings.getIdentityThreshold());
                    // When TMBHunt alone flagged a beta-barrel, every 'e' in the combined
                    // structure is rewritten to 'b'.
                    if (transmembraneHomolog == null){ // then tm is a beta-barrel
                        if (isProteinbbtm)
                        	final_homology.setStructureAnnotation(ProteusTools.createStructure(
                        			final_homology.getStructureAnnotation().seqString().replaceAll("e", "b")));
                    }
                    logger.debug("Combined result:\n " + final_homology);
                    logger.logObject("final_w_hom", final_homology);
                    logger.stepComplete(Consts.Steps.HOMOLOG);
                } catch (Exception e){
                    e.printStackTrace();
                }
			}
			// Homodeller runs whether or not the secondary structure steps ran.
			if (settings.isRunHomodeller())
				runHomodeller();
			
			successful = true;
			logger.log("Prediction complete.");
		} catch (Throwable t) {
			logger.error(t.toString());
			t.printStackTrace();
			message = t.getMessage();
		}
		// endTime is set before the listeners fire, so they can read both times.
		logger.finish();
		endTime = new Date();
		fireCompletionListeners(successful,message);

	}
	
	/**
	 * Every position is marked as coil, giving a neutral structure for the homology overlay.
	 */
	private ScoreAnnotatedSequence runOnlyTM(){
		ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(settings.getSequence());
		// fill with coils
		Symbol[] coilStructure = new Symbol[sequence.length()];
		StructureTools structure = new StructureTools();
		Arrays.fill(coilStructure,structure.getC());
		SymbolList symbolList = new SimpleSymbolList(coilStructure, sequence.length(), structure.getStructure());
		sequence.setStructureAnnotation(symbolList);

		return sequence;
	}
	private ScoreAnnotatedSequence runSecondaryStructure(){
		MainPredictor mainPredictor = new MainPredictor(logger,settings.getMethod());
		mainPredictor.useStoredNN = true; // so the neural networks don't have to keep reading from file
		mainPredictor.testing = settings.isTesting();
		mainPredictor.setEvaluating(settings.isEvaluating());
		PredictionDB predictionXmlDB = PredictionDBFactory.getDB(DBType.XML);
		ScoreAnnotatedSequence finalSequence = mainPredictor.predict(settings.getSequence());
		if (settings.getMethod() == MethodSettings.ALL || (settings.getMethod() == MethodSettings.PSIPRED_JNET))
			assert finalSequence != null : "Final prediction is null"; 
		logger.logObject("final",finalSequence.clone());
		ScoreAnnotatedSequence jnetSequence = predictionXmlDB.get(settings.getSequence(),
				"JNET");
		logger.logObject("jnet", jnetSequence);
		ScoreAnnotatedSequence psipredSequence = predictionXmlDB.get(settings.getSequence(), "PSIPRED");
		logger.logObject("psipred",psipredSequence);
		ScoreAnnotatedSequence proteusSequence = predictionXmlDB.get(settings.getSequence(),"PROTEUS");
		logger.logObject("proteus", proteusSequence);
		logger.log("Searching for homolog...");
		// An alignment already stored in the catalog is reused. Only when none is stored is it
		// fetched from XAlignDB and then stored.
		Alignment alignment = (Alignment)logger.getLogObject("alignment");
		if (alignment == null){
			XAlignDB db = XAlignDB.getInstance();
			alignment = db.get(settings.getSequence());
			logger.logObject("alignment",alignment);
		}
		ScoreAnnotatedSequence sequenceToOverlay;
		// The method setting decides which prediction receives the homology overlay. ALL and any
		// unlisted method fall through to the combined final prediction.
		switch (settings.getMethod()) {

			// copies, since the homolog overlay changes its input and the logged method
			// predictions stay as predicted
			case PSIPRED:
				sequenceToOverlay = psipredSequence.clone();
				break;
			case JNET:
				sequenceToOverlay = jnetSequence.clone();
				break;
			case TRANSSEC:
				sequenceToOverlay = proteusSequence.clone();
				break;
			case PSIPRED_JNET:
			default:
				sequenceToOverlay = finalSequence;
		}
		return sequenceToOverlay;
	}
	
	/**
	 * Failures of the external runners are logged and turned into null or false so the pipeline
	 * continues.
	 */
	private StructureAnnotatedSequence runTMHMM(){
		TMHMMRunner runner = new TMHMMRunner(settings.getSequence());
		try{
			return runner.runTMHMM();
		} catch (Exception e){
			logger.error(e.getMessage());
		}
		return null;
	}
	private StructureAnnotatedSequence runHMMER(){
		HMMPFamRunner runner = new HMMPFamRunner(settings.getSequence(), settings.getOrganism());
		try{
			return runner.runHMMPFam();
		} catch (Exception e){
			logger.error(e.getMessage());
		}
		return null;
	}
	private boolean runTMBHunt(){
		TMBHuntRunner runner = new TMBHuntRunner(settings.getSequence());
		try{
			return runner.runTMBHuntRunner();
		} catch (Exception e){
			logger.error(e.getMessage());
		}
		return false;
	}

	/**
	 *  Extract the homolog sequences whose coverage of this query is the highest.
	 *  Should not pick identical homologs, e.g. if homolog A is used as a template
	 *    then homolog B with the same range shouldn't be used as well.
	 */
	private List<Sequence> getTemplateHomologs() {
		// These keys are written by createStructurallyAlignedHomologs or the homolog combiner. The
		// casts are unchecked.
		List<GappedStructureAnnotatedSequence> homologs = (List<GappedStructureAnnotatedSequence>)
				logger.getLogObject("all_aligned_homolog_list");
		List<GappedStructureAnnotatedSequence> alignedTMSequences = (List<GappedStructureAnnotatedSequence>)
				logger.getLogObject("TM_HOMOLOGS");

		// prefer the aligned homologs, fall back to the transmembrane homologs
		if (homologs != null && homologs.size() > 0) {
			return getBestCoverageHomologs(homologs);
		} else if (alignedTMSequences != null && alignedTMSequences.size() > 0) {
			return getBestCoverageHomologs(alignedTMSequences);
			
		}
		return new ArrayList<Sequence>();
	}
	/**
	 * Given a set of non-overlapping homologs which seem best, find the "best coverage"
	 * subset of homologs.
	 */
	private List<Sequence> getBestCoverageHomologs(List<GappedStructureAnnotatedSequence> homologs) {
		// "alignedQuery" (or "ALIGNED_TM_HOMOLOG" for the transmembrane homologs) must be in the
		// catalog whenever homologs is non-empty, since it is dereferenced for every homolog.
		GappedStructureAnnotatedSequence alignedQuery =
				(GappedStructureAnnotatedSequence)logger.getLogObject("alignedQuery");
		if (alignedQuery == null) // only transmembrane homologs: the query row of their alignment
			alignedQuery = (GappedStructureAnnotatedSequence)logger.getLogObject("ALIGNED_TM_HOMOLOG");
		Sequence sequence = settings.getSequence();
		boolean[] covered = new boolean[sequence.length()];
		// keep a homolog only if it covers query positions not covered yet
		List<Sequence> templateHomologs = new ArrayList<Sequence>();
		for (GappedStructureAnnotatedSequence homolog: homologs) {
			logger.debug(homolog.seqString());
			// mapping the gapped addresses to the non-gapped addresses
			int firstNonGap = alignedQuery.viewToSource(homolog.firstNonGap()) -1;
			int lastNonGap = alignedQuery.viewToSource(homolog.lastNonGap()) -1;
			boolean addTemplate = false;
			// The upper bound is clamped to the last index when lastNonGap exceeds the query
			// length.
			for (int i = firstNonGap; i <= (lastNonGap >= sequence.length()? sequence.length() -1: lastNonGap); i++) {
				if (!covered[i] ) {
					covered[i] = true;
					addTemplate = true;
				}
			}
			if (addTemplate)
			 templateHomologs.add(homolog);
		}

		return templateHomologs;
	}
	
	private void runHomodeller(){
		try {
			List<Homodeller.Result> results = new ArrayList<Homodeller.Result>();
			// When a structure is supplied, a model is built only for the given template ID.
			// Without an ID, the results stay empty.
			if (settings.getStructure() != null){
				Homodeller homodeller = new Homodeller();

				if (settings.getTemplateID() != null && settings.getTemplateID().length() > 0){
					Homodeller.Result result =  homodeller.run(settings.getSequence().seqString(), settings.getTemplateID());
					if (result != null)
						results.add(result);
				}
			}else {
				List<Sequence> templateHomologs = getTemplateHomologs();
				// normal behaviour
				if (!settings.isRunSecondaryStructure()){
					Homodeller homodeller = new Homodeller();
					Homodeller.Result result = homodeller.run(settings.getSequence());
					if (result != null)
						results.add(result);
				} else {
					if (!templateHomologs.isEmpty())
					for(int i = 0; i < templateHomologs.size(); i++ ) {
						Sequence homolog = templateHomologs.get(i);
						Homodeller homodeller = new Homodeller();
						Homodeller.Result result = homodeller.run(settings.getSequence().seqString(),homolog.getName() );
						if (result != null)
							results.add(result);
					}
				}
			}
			// The step is marked complete even when no model was produced.
			logger.stepComplete(Consts.Steps.HOMODELLER);
			if (!results.isEmpty())
				logger.logObject("homodeller_results", results);
			if (!results.isEmpty()){
				if (settings.isRunEnergyMinimization()){
					logger.log("Running energy minimization..");
					// A minimization failure is caught here so that "homodeller_results" is still
					// kept.
					try {
						List<Structure> minimizedModels  = new ArrayList<Structure>();
						for(int i = 0; i < results.size(); i++) {
							Homodeller.Result result = results.get(i);
							Structure minimizedStructure = HomodellerImpl.runEnergyMinimization(result.model);
							minimizedModels.add(minimizedStructure);
							}
						logger.stepComplete(Consts.Steps.ENERGY_MINIMIZATION);
						logger.logObject("MINIMIZED_STRUCTURE", minimizedModels);
					} catch (Throwable e){
						// minimization can still fail
						logger.error("Minimization failed");
						logger.error(e.toString());
					}
				}
			}
		} catch (Throwable e) {
			// Any Homodeller failure is mailed to the configured "email" address, which is used as
			// both sender and recipient.
			String returnEmail = Config.getConfig().getStringValue("email");
			logger.logObject("HOMODELLER_ERROR", e.getMessage());
			e.printStackTrace();
			// notify the configured address about the failure
			EmailUtils.sendMessage(returnEmail, returnEmail,
					"Homodeller error",
					"Check the server log, there was an error with Homodeller . " 
					+ "\nID = " + this.getID() +"\n" + e.getMessage());
		}
		
	}
	/**
	 * The query is BLASTed at an e-value cutoff of 1e-7 and optionally filtered by identity. The
	 * best hit's structure is then mapped onto the query and returned ungapped. The result is null
	 * when nothing survives or the structure database cannot be opened.
	 */
	private StructureAnnotatedSequence findRegion(String database, Consts.Homolog type){
		// This local settings shadows the field. this.settings refers to the program settings.
		BlastSettings settings = new BlastSettings();
		settings.setSequence(this.settings.getSequence());
		settings.setDatabase(database);
		settings.setBlastType(BlastSettings.BLASTTYPE.PROTEUS_BLASTPARSER_BLASTP);
		settings.setEvalue(DEFAULT_EVALUE);
		BlastRunner runner = new BlastRunner(settings);
		runner.run();
		List<GappedSequence> homologs = runner.getAlignedResult();
		runner.cleanupTempFiles();
		
		// The threshold is an upper bound: hits more identical to the query than this are
		// discarded.
		if (this.settings.getIdentityThreshold() != null ){
			double identityThreshold = this.settings.getIdentityThreshold();
			homologs = filterByPercentageIdentity(homologs, this.settings.getSequence(), identityThreshold);
		}
		if (homologs.size() != 0){
			GappedStructureAnnotatedSequence alignedHomolog = createStructurallyAlignedHomologs(homologs, type);
			if (alignedHomolog == null)
				return null;
            StructureAnnotatedSequence ungappedSequence = alignedHomolog.getUngappedSequence();
			return ungappedSequence;
		} else 
			return null;
	}
	
	/**
	 * Identity compares query position i with position i of the hit after '-' and '~' are removed,
	 * over the shorter length. For example, query ACDEF against hit A-CDG gives ACDG, 3 of 4
	 * positions equal, so 75%. That hit is dropped at a threshold of 70 and kept at 80. An empty
	 * hit gives 0/0 = NaN, which fails the comparison and is dropped.
	 */
	private List<GappedSequence> filterByPercentageIdentity( List<GappedSequence> blastSequences, Sequence sequence, double identityThreshold){
		List<GappedSequence> ReducedBlastSequences = new ArrayList<GappedSequence>();
			
			
		// input query and subject seq. Output is a % identity.
			int SequenceLength = sequence.length();
			int identity = 0;
			double percentageIdentity =0;
			double avgLength = 0;
			int shortestLength =0;
			for(GappedSequence blastSequence : blastSequences){
				// the query's own row stays, however identical
				if (blastSequence.getName().equals("QUERY")) {
					ReducedBlastSequences.add(blastSequence);
					continue;
				}
				identity = 0;
				String s=blastSequence.seqString();
				String blast = blastSequence.seqString().replaceAll("-", "").replaceAll("~", "");
				String query = sequence.seqString();
				// figure out sizes of the two sequences.
				int blastSequenceLength = blastSequence.seqString().replaceAll("-", "").replaceAll("~", "").length();
				if (blastSequenceLength > SequenceLength)
				{
					shortestLength = SequenceLength;
				} else {
					shortestLength = blastSequenceLength;
				}
			
				//calculate the percentage identity as a double 
				// identity/length*100
				for (int i=0, j=0; i<shortestLength;i++, j++ )
				{
					 if (query.charAt(i)==blast.charAt(j)){
							identity = identity + 1;
						}
					
				}
				
				percentageIdentity = ((double) identity/(double) shortestLength)*100;
				System.out.println(s);
				System.out.printf("\t%f\n", percentageIdentity);
				// The comparison is inclusive: a hit exactly at the threshold is kept.
				if (percentageIdentity <= identityThreshold){
					System.out.println(s);
					ReducedBlastSequences.add(blastSequence);
				}
		}
			return ReducedBlastSequences;
	}
	
	/**
	 * Takes this sequence in the form of a BlastSequence, and finds the beta-barrel transmembrane region from
	 * searching against our transmembrane database.
	 * @return	The beta transmembrane region. 
	 */
	public StructureAnnotatedSequence findBetaBarrelRegions(){
		// take this sequence as a BlastSequence, and blast it against
		// our blast database.
		String database = Config.getConfig().getStringValue("blast.BBDB");
		StructureAnnotatedSequence ungappedSequence = 
			findRegion(database,Consts.Homolog.BetaBarrel);
		if (ungappedSequence != null)
			log4j.debug("Beta barrel: " +ungappedSequence.getStructureAnnotation().seqString());
		return ungappedSequence;
	}

		
	/**
	 * Takes this sequence in the form of a BlastSequence, and finds the signal peptide region from
	 * searching against our signal peptide database. If there is no signal peptide region found,
	 * returns null.
	 * @return	The signal peptide region, or null if there is none found.
	 * @see #postProcessSignalPeptide(StructureAnnotatedSequence, Organism)
	 */
	public StructureAnnotatedSequence findSignalPeptideRegion(Organism organism) {
		// take this sequence as a BlastSequence, and blast it against
		// the signal peptide database for the organism type.

		String database = null;
		Consts.Homolog signalPeptideType = null;
		// Any other Organism constant leaves both database and type null.
		switch (organism) {
			case GRAM_POSITIVE: {
				database = Config.getConfig().getStringValue("blast.SPDB.gram+");
				signalPeptideType = Consts.Homolog.GramPositiveSignalPeptide;
				break;
			}
			case GRAM_NEGATIVE: {
				database = Config.getConfig().getStringValue("blast.SPDB.gram-");
				signalPeptideType = Consts.Homolog.GramNegativeSignalPeptide;
				break;
			}
			case EUKARYOTIC: {
				database = Config.getConfig().getStringValue("blast.SPDB.euk");
				signalPeptideType = Consts.Homolog.EukaryoticSignalPeptide;
				break;
			}
		}

		StructureAnnotatedSequence ungappedSequence =
				findRegion(database, signalPeptideType);
		if (ungappedSequence != null) {
			log4j.debug(ungappedSequence.getStructureAnnotation().seqString());
			// Post-processing may return null when the region is too short to be a signal peptide.
			ungappedSequence = postProcessSignalPeptide(ungappedSequence, organism);
			if (ungappedSequence != null)
				log4j.debug(ungappedSequence.getStructureAnnotation().seqString());
		}
		return ungappedSequence;
	}

	/**
     * Chops a signal peptide so that it fits in a certain length.
     * If the organism is gram-positive, makes it an amount between
     * 16 and 50, otherwise between 15 and 39.
     *
     * @param ungappedSequence the sequence annotated with the signal peptide
     * @return ungappedSequence: a signal peptide that was chopped.
     */
    private StructureAnnotatedSequence postProcessSignalPeptide(StructureAnnotatedSequence ungappedSequence, Organism organism) {

        // default is Eukaryotic signal peptide
        int minimumLength = 15;
        int maximumLength = 39;
        // default length
        int standardLength = 21;

        if (organism == Organism.GRAM_POSITIVE) {
            // gram-positive
            minimumLength = 16;
            maximumLength = 50;
            standardLength = 28;
        }
        // The cutoff is 7 for eukaryotic and gram-negative (15/2) and 8 for gram-positive (16/2),
        // by integer division.
        int truncLength = minimumLength/2;
        /**
         * First make sure it isn't too small
         */

        String structure = ungappedSequence.getStructureAnnotation().seqString();
        // The length runs to the last 's', so gaps inside count. For example, "sss--s---" gives 6.
        int signalPeptideLength = structure.lastIndexOf("s") + 1;

        /*
         * Too small: not a SP
         */
        if (signalPeptideLength < truncLength)
        	return null;
        
        // Outside the allowed range, the first standardLength positions (21, or 28 for
        // gram-positive) become 's' and no later one stays 's'. The whole sequence becomes 's'
        // when it is shorter than that.
        if (signalPeptideLength < minimumLength || signalPeptideLength > maximumLength) {
            int sequenceLength = ungappedSequence.length();
            if (sequenceLength >= standardLength) {
                // mark the first 'standardLength' positions as signal peptide.
                structure = structure.substring(standardLength).replace('s', '-');
                for (int i = 1; i <= standardLength; i++) {
                    structure = "s" + structure;
                }

            } else {
                structure = "";
                // mark the whole sequence as signal peptide
                for (int i = 1; i <= sequenceLength; i++) {
                    structure += "s";
                }
            }
        }

        /*
         * Make sure it begins with an 's' and not a '-'
         */
        while (structure.indexOf("-s")>= 0){
            structure = structure.replaceAll("-s","ss");
        }
        // Remaining gaps become blanks, and the first residue after the signal peptide is marked
        // coil. For example, "sss--" becomes "sss  " and then "sssc ".
        structure = structure.replaceAll("-", " ").replaceFirst("s ", "sc");
        ungappedSequence.setStructureAnnotation(ProteusTools.createStructure(structure));
        return ungappedSequence;
    }

	/**
	 * Takes this sequence in the form of a BlastSequence, and finds the transmembrane region from
	 * searching against our transmembrane database. The region is dropped if it is
	 * probably the given signal peptide.
	 * @param signalPeptide a signal peptide this sequence may contain
	 * @return	The transmembrane region, or null if there is no transmembrane region found.
	 */
	public StructureAnnotatedSequence findTransmembraneRegion(StructureAnnotatedSequence signalPeptide){
		// take this sequence as a BlastSequence, and blast it against
		// our blast database.
		String database = Config.getConfig().getStringValue("blast.TMPDB");
		StructureAnnotatedSequence ungappedSequence = 
			findRegion(database,Consts.Homolog.Transmembrane);
		
		if (ungappedSequence != null){
			logger.log("Sequence is transmembrane");
			
			// TMstartAfter60 is the first 't' from position 60 on, or -1. TM60 is the last 't'
			// within the first 60 positions, or -1. The hit is dropped when a signal peptide
			// exists, no 't' appears after 60, and the early 't's reach into the signal peptide,
			// whose hydrophobic core was then taken for a membrane helix.
			int TMstartAfter60;
			// try and remove things that are probably signal peptides
			// from the transmembrane's definition.
			if (ungappedSequence.length() >60)
		 			TMstartAfter60 = ungappedSequence.getStructureAnnotation().subStr(60,ungappedSequence.length()
		 				).indexOf('t');
			else
				TMstartAfter60 = -1;
			int end = Math.min(ungappedSequence.length(), 60);
			int TM60 = ungappedSequence.getStructureAnnotation().subStr(1,end).lastIndexOf('t');
			int SPstart = signalPeptide == null?-1: 
					signalPeptide.getStructureAnnotation().seqString().indexOf((int) 's');
			if (SPstart > -1 && TM60 >= SPstart && TMstartAfter60 < 0){
				// probably a false positive for Transmembrane resul
				logger.debug("Removing TM homolog because of overlap with signal peptide");
				 return null;
			}
		}
		return ungappedSequence;
	}
	
	/**
	 * Finds the first instance of a given regex in a sequence. Returns the position
	 * of the start of the subsequence of the sequence matching the regex.
	 * @param pattern		The regex to attempt to match the sequence to.
	 * @param sequence		The sequence to search.
	 * @return				The start of the subsequence corresponding to the first
	 * match of the pattern in the sequence. If no match, returns -1.
	 */
	private int findFirstInstanceOf(String pattern, SymbolList sequence) {
		Pattern p = Pattern.compile(".*(" + pattern + ").*",Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(sequence.seqString());
		if (matcher.matches()){
			return matcher.start(1);
		} else
			return -1;
	}
	
	/**
	 * Given a list of homologs (aligned to the sequence held by this 
	 * class), chooses the one with the lowest e-value (on equal e-values the
	 * higher score wins), and then returns the homolog, with the structure structurally
	 * aligned to this sequence.
	 * @param homologs	The list of homologs of this sequence. Should be nonempty.
	 * @return			The best homolog's sequence, structurally aligned to this
	 * sequence.
	 */
	private GappedStructureAnnotatedSequence createStructurallyAlignedHomologs(List<GappedSequence> homologs, Consts.Homolog type) {
		assert homologs.size() > 0 : "Why are you calling me with 0 homologs?";
		GappedSequence alignedQuery = null;
		Config config = Config.getConfig();
		StructureDB db;
		try {
		 // The structure database path is read from the config key named by the homolog type. If
		 // it cannot be opened, findRegion returns null.
		 db = new StructureDB(config.getStringValue(type.getStringValue()),StructureDB.MODE.READ);
		} catch (IOException e) {
            log4j.debug("Could not get " +type.getStringValue() + " structure database.",e);
            return null;
		}
		List<GappedStructureAnnotatedSequence> alignedSequences = 
				new ArrayList<GappedStructureAnnotatedSequence>();
		HashMap<GappedStructureAnnotatedSequence, Double> homologEvalues =
				new HashMap<GappedStructureAnnotatedSequence, Double>();
		Double bestEvalue  = Double.MAX_VALUE;
		GappedStructureAnnotatedSequence bestHomolog = null;
		Collections.sort(homologs,new Comparator<GappedSequence>() {
			public int compare(GappedSequence o1, GappedSequence o2) {
				// the query first, the hits in their order
				boolean query1 = o1.getName().equals("QUERY");
				boolean query2 = o2.getName().equals("QUERY");
				return query1 == query2 ? 0 : query1 ? -1 : 1;
			}
		});
		for (GappedSequence seq : homologs) {
			String name = seq.getName();
			// the query itself; a hit named like the query only counts
			// as the query if none was found before, since
			// there could be multiple instances of the sequence matching to itself
			// with the INDEXED blast hit database
			if (name.equals("QUERY")
					|| (this.settings.getSequence().getName().equals(name) && alignedQuery == null)) {
				alignedQuery = seq;
				continue;
			}
			GappedStructureAnnotatedSequence homolog = new GappedStructureAnnotatedSequence(seq);
			
			StructureAnnotatedSequence newSequence = null;
			try {
				newSequence = (StructureAnnotatedSequence) db.getSequence(name);
			} catch (IllegalIDException e) {
				log4j.debug("Can't find " + name + " in " + type.getStringValue() +" database", e);
			}
			if (newSequence != null) {
					// we assume the top scoring alignment is what we want, but for the TM's especially there
				// could be multiple top scoring alignments 
				homolog.createGappedStructureToIncompleteSequence(newSequence);                   
				alignedSequences.add(homolog);
			} else  {
				log4j.debug("Can't find " + name + " in " + type.getStringValue() +" database");
			}
			if (bestHomolog == null)
				bestHomolog = homolog;
            Annotation annotation = seq.getAnnotation();
            if (annotation != null) {
				Double evalue = (Double)annotation.getProperty("e-value");
				// bestEvalue starts at Double.MAX_VALUE, so the first annotated hit always becomes
				// best. On equal e-values a lower score keeps the previous best, and an equal
				// score lets the later hit win.
				if (evalue <= bestEvalue) {
					if (evalue.equals(bestEvalue)) {
						// make sure highest score wins
						Integer score = (Integer) annotation.getProperty("score");
						Integer bestScore = (Integer) bestHomolog.getAnnotation().getProperty("score");
						if (score.intValue() < bestScore.intValue())
							continue;
					}
					bestEvalue = evalue;
					bestHomolog = homolog;
				}
				 homologEvalues.put(homolog, evalue);
			}
			
			
		}
		assert alignedSequences.size() > 0 : "Aligned sequences doesn't have > 0 sequences";
		if (bestHomolog == null) {
			logger.error("Did not choose a best " + type + " homolog");
			return null;
		}
		logger.log("Using " + type + " homolog " + bestHomolog.getName());

		GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(alignedQuery);
		gappedQuery.assignAlignedStructure(bestHomolog);
		// Transmembrane and beta-barrel searches share the TM_* keys, so a later beta-barrel
		// search replaces the transmembrane entries. getTemplateHomologs reads "TM_HOMOLOGS".
		switch(type){
			case Transmembrane:
			case BetaBarrel:
				logger.logObject("TM_HOMOLOGS", alignedSequences);
				logger.logObject("TM_HOMOLOG_EVALUES", homologEvalues);
				logger.logObject("TM_HOMOLOG", bestHomolog);
				logger.logObject("ALIGNED_TM_HOMOLOG",gappedQuery);
				break;
			case GramPositiveSignalPeptide:	
			case GramNegativeSignalPeptide:
			case EukaryoticSignalPeptide:
				logger.logObject("SP_HOMOLOGS", alignedSequences);
				logger.logObject("SP_HOMOLOG_EVALUES", homologEvalues);
				logger.logObject("SP_HOMOLOG", bestHomolog);
				logger.logObject("ALIGNED_SP_HOMOLOG",gappedQuery);
				break;
		}
		
		
		return gappedQuery;
	}

	public RuntimeCatalog getLogger(){
		return logger;
	}

	/**
	 * This throws IllegalStateException once ten listeners are queued.
	 */
	public void addCompletionListener(CompletionListener eventListener){
		completionListeners.add(eventListener);
	}

	public void fireCompletionListeners(boolean successful, String message) {
		// A throwing listener is logged and does not stop the remaining listeners.
		synchronized (completionListeners) {
			for (CompletionListener completionListener: completionListeners) {
				try {
					completionListener.onComplete(successful,message);
				} catch (Throwable e) {
					logger.error(e.toString());
					e.printStackTrace();
				}
			}
		}

	}
	
	public String getID() {
		return settings.getID();
	}

	public ProteusSettingsIntf getSettings() {
		return settings;
	}

	public void setSettings(ProteusSettingsIntf settings) {
		this.settings = settings;
		this.logger.logObject("settings", settings);
	}

	/**
	 * This is null until run() has completed and its own listener has fired.
	 */
	public ScoreAnnotatedSequence getResult() {
		return result;
	}

}
