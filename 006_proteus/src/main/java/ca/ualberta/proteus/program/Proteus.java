/*
 * Runs Proteus secondary-structure, signal-peptide and transmembrane predictions from the command
 * line. main validates the arguments with JSAP in parseCommandLine, and runFromCommandLine then
 * parses the FASTA input, builds one shared ProteusSettings and runs a ProteusImpl for each
 * sequence. A completion listener copies each run's chosen prediction and its RuntimeCatalog into
 * two parallel lists. writeOutput turns those lists into plain-text sections and, with homology
 * modelling, a PDB file. Every report value is read back from the catalog by string keys such as
 * "final", "final_w_hom" and "sequence_name", so renaming a key here means renaming it where it is
 * logged.
 */
package ca.ualberta.proteus.program;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.GappedStructureAnnotatedSequence;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.db.CreateDatabase;
import ca.ualberta.proteus.util.io.StructureDB;
import ca.ualberta.proteus.web.ProteusFormatter;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * Command-line access to the Proteus program.
 */
public class Proteus {

	/**
	 * Appears in the parser's program description, so it is shown in the help text.
	 */
	public static final String VERSION = "1.1";

	// proteus 1.1 flags
	public static final String FILE_FLAG = "file";
	/**
	 * These IDs declare each JSAP parameter and also read its value back from the JSAPResult; they
	 * are lookup keys, not the flags the user types.
	 */
	public static final String OUTPUT_FILE_FLAG = "output";
	public static final String ONLY_TM_FLAG = "only_tm";
	public static final String METHOD_FLAG = "method";
	public static final String VERBOSE = "extended";
	private static final String HOMODELLER = "homodeller";
	private static final String ENERGY_MIN = "energy_min";
	private static final String CHECK_DATABASES = "check_db";
	private static final String CONFIG_FLAG = "config";
	private static final String ORGANISM_FLAG = "ORGANISM_FLAG";
	private static final String IDENTITY_FLAG = "identity";

	/**
	 * Parses the command line and, if it is valid, runs the predictions for
	 * every sequence of the given FASTA file.
	 * 
	 * @param args
	 *            command-line arguments
	 * @throws BioException
	 * @throws IOException
	 * @throws JSAPException
	 */
	public static void main(String[] args) throws BioException, IOException,
			JSAPException {
		// parseCommandLine returns null after printing help, after a database check, or on any
		// invalid argument, so nothing runs in those cases.
		JSAPResult options = parseCommandLine(args);
		if (options != null) {
			runFromCommandLine(options);
		}
	}

	public static JSAPResult parseCommandLine(String[] args)
			throws JSAPException {
		String METHOD_MSG = "Use this option to limit Proteus to using certain methods.  Valid options are: "
				+ "\n- psipred"
				+ "\n- jnet"
				+ "\n- fast = PSIPRED + JNET + CONSENSUS"
				+ "\n- all = PSIPRED + JNET + TRANSEC + CONSENSUS"
				+ "\ne.g. '-method psipred' = run PSIPRED"
				+ "\nNot including this option will run all methods, as well as the consensus (original Proteus)"
				+ "\n";
		String ORGANISM_MSG = "Set the origanism for signal peptide prediction."
				+ "\n1 = GRAM+\n2 = GRAM-\n3 = EUKARYOTE";
		// Every option is optional at the JSAP level, including the FASTA file, so the checks
		// below, not the parser, reject a missing input file.
		SimpleJSAP options = new SimpleJSAP("Proteus",
				"Comprehensive Secondary Structure Predictions, Local Version "
						+ VERSION,
				new Parameter[] {
						new FlaggedOption(OUTPUT_FILE_FLAG,
								JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false,
								'o', "output",
								"The output file for the predictions.  If a PDB file is generated, it will have the same name with a '.pdb' extension."),
						new FlaggedOption(METHOD_FLAG, JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT, false, 'm', METHOD_FLAG,
								METHOD_MSG),
						new Switch(ONLY_TM_FLAG, 't', "only-tm", "If you only want to run transmembrane predictions"),
						new FlaggedOption(ORGANISM_FLAG, JSAP.INTEGER_PARSER,
								JSAP.NO_DEFAULT, false, '\0',
								"organism", ORGANISM_MSG),
						new Switch(VERBOSE, 'v', "verbose",
								"Verbose output.  Outputs all possible data to the output files. "
									+ "This is disabled by default."),
						new Switch(HOMODELLER, 'h', "homology-modelling",
								"Run homology modelling."),
						new Switch(ENERGY_MIN, 'e', "energy-minimization",
										"Run energy minimization."),
						new Switch(CHECK_DATABASES, JSAP.NO_SHORTFLAG,
												"check-databases", "Run energy minimization."),
						new FlaggedOption(IDENTITY_FLAG, JSAP.DOUBLE_PARSER,
								JSAP.NO_DEFAULT, false, 'i',
								"sequence-identity",
								"Filters the sequences above specified identity."),
						new UnflaggedOption(
								FILE_FLAG,
								JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT,
								false,
								false,
								"The name of the FASTA file containing the query sequence(s)."),
						new FlaggedOption(CONFIG_FLAG, JSAP.STRING_PARSER,
								JSAP.NO_DEFAULT, false, 'c', "config",
								"Path to a valid proteus config file") });
		// SimpleJSAP prints its own message for help requests or parse errors; messagePrinted then
		// makes this method print the full usage and stop.
		JSAPResult config = options.parse(args);
		if (options.messagePrinted()) {
			printUsage(options);
			return null;
		}
		// This check comes before the input-file check, so --check-databases works without a FASTA
		// file and ends the program after CreateDatabase.checkDatabases.
		if (config.getBoolean(CHECK_DATABASES, false)) {
			CreateDatabase.checkDatabases();
			return null;
		}
		if (!config.contains(FILE_FLAG) || !new File(config.getString(FILE_FLAG)).exists()) {
			System.err.println("Input file does not exist\n");
			printUsage(options);
			return null;
		}
		// The config path is registered here, before runFromCommandLine creates any ProteusImpl.
		if (config.contains(CONFIG_FLAG)) {
			Config.setDefaultFile(config.getString(CONFIG_FLAG));
		}
		// Only the four long names are accepted here, so the one-letter and digit aliases that
		// getMethod also maps never reach it through main.
		if (config.contains(METHOD_FLAG)) {
			String s = config.getString(METHOD_FLAG);
			if (s.equals("psipred") || s.equals("jnet") || s.equals("fast")
					|| s.equals("all")) {
			} else {
				System.err.println("Invalid 'method' option \n");
				printUsage(options);
				return null;
			}
		}
		// Opening a FileOutputStream creates or truncates the file, so an existing output file is
		// emptied at parse time even if the run fails later; an IOException means the file cannot
		// be written.
		if (config.contains(OUTPUT_FILE_FLAG)) {
			try {
				new FileOutputStream(config.getString(OUTPUT_FILE_FLAG)).close();
			} catch (IOException e) {
				System.err.println("The file '"
						+ config.getString(OUTPUT_FILE_FLAG)
						+ "' is not writable");
				printUsage(options);
				return null;
			}
		}
		// The range is checked here and again in runFromCommandLine; values 1 to 3 map to the
		// Organism constants in declaration order.
		if (config.contains(ORGANISM_FLAG)) {
			int flag = config.getInt(ORGANISM_FLAG);
			if(flag >= 1 && flag <= 3){
				
			} else {
				System.err.println(config.getInt(ORGANISM_FLAG)
						+ "' is not a valid organism number");
				printUsage(options);
				return null;
			}
		}
		return config;
	}

	public static void printUsage(SimpleJSAP options) {
		System.err.println("Usage: ");
		System.err.println("  " + options.getUsage());
		System.err.println();
		System.err.println(options.getHelp());
	}

	/**
	 * Predicts every sequence of the FASTA file named by FILE_FLAG and writes the report. It
	 * expects a result from parseCommandLine, because FILE_FLAG is read without a null check.
	 */
	public static void runFromCommandLine(JSAPResult options)
			throws IOException {
		List<Sequence> sequences = null;
		File file = new File(options.getString(FILE_FLAG));
		// A BioException from parsing ends the run with a message on standard output, and nothing
		// is written.
		try {
			sequences = ProteusTools.parseFasta(file);
		} catch (BioException e) {
			System.out.println("** ERROR: The file \"" + file.getName()
					+ "\" does not appear to be a FASTA file **");
			return;
		}
		// Both lists are final because the anonymous listener below appends to them. Entries are
		// added in pairs, so index i of both lists belongs to the same run.
		final List<ScoreAnnotatedSequence> predictions = new ArrayList<>();
		final List<RuntimeCatalog> loggers = new ArrayList<>();
		// One settings object serves all sequences; only the sequence changes in each iteration,
		// and the listener reads the method from this same object.
		final ProteusSettings settings = new ProteusSettings();
		settings.setMethod(getMethod(options));
		boolean runHomodeller = options.getBoolean(HOMODELLER, false);
		settings.setRunHomodeller(runHomodeller);
		settings.setRunOnlyTM(options.getBoolean(ONLY_TM_FLAG, false));
		// Energy minimization is only enabled together with homology modelling; -e on its own is
		// ignored.
		if (runHomodeller) {
			settings.setRunEnergyMinimization(options.getBoolean(ENERGY_MIN,
					false));
		}
		if(options.getBoolean(ONLY_TM_FLAG, false)){
			System.out.println("*** Running only transmembrane predictions ***");
		}
		if (options.contains(IDENTITY_FLAG)) {
			settings.setIdentityThreshold((Double) options
					.getObject(IDENTITY_FLAG));
		}
		// Example: --organism 2 selects Organism.values()[1], the second constant.
		if (options.contains(ORGANISM_FLAG)) {
			int flag = options.getInt(ORGANISM_FLAG);
			if(flag >= 1 && flag <= 3){
				
				// GRAM+, GRAM-, or EUKARYOTE
				settings.setOrganism(Organism.values()[flag - 1]);
			} else {
				System.err.println(options.getInt(ORGANISM_FLAG)
						+ "' is not a valid organism number");
				return;
			}
		}
		for (Sequence sequence : sequences) {
			settings.setSequence(sequence);
			final ProteusImpl proteus = new ProteusImpl(settings);
			Annotation annotation = sequence.getAnnotation();
			String seqName;
			// A "sequence_name" annotation property, when present, takes precedence over the
			// sequence's own name. The result labels every output section and PDB remark.
			if (annotation != null && annotation.containsProperty("sequence_name")) {
				seqName = (String) annotation.getProperty("sequence_name");
			} else {
				seqName = sequence.getName();
			}
			proteus.getLogger().logObject("sequence_name", seqName);
			// The default choice is "final_w_hom", falling back to "final". A PSIPRED, JNET or
			// TRANSSEC setting replaces it with that method's logged result, which is null if that
			// key was not logged.
			proteus.addCompletionListener(new CompletionListener() {
				@Override
				public void onComplete(boolean successful, String message) {
					RuntimeCatalog logger = proteus.getLogger();
					ScoreAnnotatedSequence sequence = (ScoreAnnotatedSequence) logger
							.getLogObject("final_w_hom");
					if (sequence == null) {
						sequence = (ScoreAnnotatedSequence) logger
								.getLogObject("final");
					}
					switch (settings.getMethod()) {
						case PSIPRED:
							sequence = (ScoreAnnotatedSequence) logger
									.getLogObject("psipred");
							break;
						case JNET:
							sequence = (ScoreAnnotatedSequence) logger
									.getLogObject("jnet");
							break;
						case TRANSSEC:
							sequence = (ScoreAnnotatedSequence) logger
									.getLogObject("transsec");
							break;
						default:
							break;
					}
					System.out.println("Final sequence with homology:");
					System.out.println(sequence);
					predictions.add(sequence);
					loggers.add(logger);
				}
			});
			proteus.run();
		}
		// Output is written once for all sequences, from whatever the listeners have added to the
		// two lists.
		writeOutput(options, loggers, predictions);
	}

	/**
	 * Sends the report to the -o file or, without -o, to standard output with a banner on standard
	 * error. The PDB file name is the output name plus ".pdb", or "1.pdb" in the working directory
	 * without -o.
	 */
	private static void writeOutput(JSAPResult options,
			List<RuntimeCatalog> loggers,
			List<ScoreAnnotatedSequence> predictions)
			throws FileNotFoundException {
		PrintStream stream;
		File pdbFile;
		if (options.contains(OUTPUT_FILE_FLAG)) {
			File outputFile = new File(options.getString(OUTPUT_FILE_FLAG));
			pdbFile = new File(options.getString(OUTPUT_FILE_FLAG) + ".pdb");
			try {
				stream = new PrintStream(outputFile);
			} catch (FileNotFoundException e) {
				System.err.println("The file '" + outputFile
						+ "' is not writable");
				return;
			}
		} else {
			System.err.println("### BEGIN OUTPUT ###");
			stream = System.out;
			pdbFile = new File("1.pdb");
		}
		writeOutput(stream, options, loggers, predictions);
		// Standard output is left open because later printing still uses it.
		if (stream != System.out) {
			stream.close();
		}
		// PDB writing follows the text report and uses the same loggers, so one PDB file holds the
		// models of all sequences in input order.
		if (options.getBoolean(HOMODELLER, false)) {
			writePDBOutput(pdbFile, options, loggers);
		}
	}

	private static void writePDBOutput(File pdbFile, JSAPResult options,
			List<RuntimeCatalog> loggers) {
		// If the PDB file cannot be opened, only a message is printed; the text report has already
		// been written.
		PrintWriter writer;
		try {
			writer = new PrintWriter(pdbFile);
			writePDBFile(loggers, writer);
			writer.close();
		} catch (FileNotFoundException e) {
			System.err.println(pdbFile.getAbsolutePath() + " is not writable");
		}
	}

	// writes remarks first
	public static void writePDBFile(RuntimeCatalog logger, PrintWriter writer) {
		// Each finished model gets its own REMARK header followed by its coordinates.
		List<Structure> models = ProteusTools.getFinishedModels(logger);
		for (Structure model : models) {
			writePDBFileForModel(logger, writer, model);
		}
		// Without a model, the REMARK tells that there was no homolog to build one on.
		if (models.isEmpty()) {
			writePDBFileForModel(logger, writer, null);
		}
	}

	/**
	 * Writes the PDB text for one model, or only a no-homolog REMARK. The model is printed only
	 * when it is non-null and at least one of the two homolog lists logged for this run is
	 * non-empty.
	 */
	public static void writePDBFileForModel(RuntimeCatalog logger,
			PrintWriter writer, Structure model) {
		List<GappedStructureAnnotatedSequence> allAlignedHomologs = (List<GappedStructureAnnotatedSequence>) logger
				.getLogObject("all_aligned_homolog_list");
		List<GappedStructureAnnotatedSequence> alignedTMSequences = (List<GappedStructureAnnotatedSequence>) logger
				.getLogObject("TM_HOMOLOGS");
		boolean hasNoHomolog = allAlignedHomologs == null
				|| allAlignedHomologs.size() == 0;
		hasNoHomolog &= alignedTMSequences == null
				|| alignedTMSequences.size() == 0;
		String seqName = (String) logger.getLogObject("sequence_name");
		if (!hasNoHomolog && model != null) {
			String pdbText = model.toPDB();

			// The header pads "PROTEUS2" to 40 columns, then adds the date as day, short month and
			// two-digit year in the default locale, three spaces, and at most the first 15
			// characters of the name. A 20-character name is cut to 15, and a null name gives an
			// empty field.
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yy");
			String shortName = seqName != null ? seqName.substring(0, Math
					.min(seqName.length(), 15)) : "";
			writer.println(String.format("REMARK    %-40s%s   %s", "PROTEUS2",
					format.format(new Date()), shortName));
			writer.println("REMARK   1 " + seqName);
			writer.println(pdbText);
		} else {
			// This line also goes to standard output, so a missing structure is reported on the
			// console.
			String msg = seqName
					+ " has no homolog > 35% homologous, so a structure could not be produced";
			String s = "REMARK   1 " + msg;
			writer.println(s);
			System.out.println(msg);
		}
	}

	/**
	 * Concatenates the PDB output of every run, in list order, into one writer.
	 */
	public static void writePDBFile(List<RuntimeCatalog> loggers,
			PrintWriter writer) {
		for (RuntimeCatalog logger : loggers) {
			writePDBFile(logger, writer);
		}
	}

	/**
	 * For each run, writes the main prediction, the signal-peptide section and the transmembrane
	 * section, each under a FASTA-style '>' header; with -v the extended sections follow. It
	 * relies on loggers and predictions being parallel lists of equal length.
	 */
	private static void writeOutput(PrintStream stream, JSAPResult options,
			List<RuntimeCatalog> loggers,
			List<ScoreAnnotatedSequence> predictions) {
		assert loggers.size() == predictions.size();
		for (int i = 0; i < loggers.size(); i++) {
			RuntimeCatalog logger = loggers.get(i);
			ScoreAnnotatedSequence sequence = predictions.get(i);
			ScoreAnnotatedSequence homolOverlay = (ScoreAnnotatedSequence) logger
					.getLogObject("final_w_hom");
			List<GappedStructureAnnotatedSequence> alignedHomologs = (List<GappedStructureAnnotatedSequence>) logger
					.getLogObject("aligned_homolog_list");
			GappedStructureAnnotatedSequence alignedQuery = (GappedStructureAnnotatedSequence) logger
					.getLogObject("alignedQuery");
			StructureAnnotatedSequence signalPeptide = (StructureAnnotatedSequence) logger
					.getLogObject("SIGNAL_PEPTIDE");

			StructureAnnotatedSequence transmembrane = (StructureAnnotatedSequence) logger
					.getLogObject("TRANSMEMBRANE");
			// Read from the same "final_w_hom" key as homolOverlay; its annotation decides the TM
			// and beta-barrel flags below.
			StructureAnnotatedSequence finalStructure = (StructureAnnotatedSequence) logger
					.getLogObject("final_w_hom");

			// When a homology-based transmembrane result is logged, it replaces the predicted one
			// for the checks and the section below.
			if (logger.getLogObject("TRANSMEMBRANE_HOMOLOG") != null) {
				transmembrane = (StructureAnnotatedSequence) logger
						.getLogObject("TRANSMEMBRANE_HOMOLOG");
			}
				// Either flag may be missing when the run failed early.
				boolean isBBTM = Boolean.TRUE.equals(logger.getLogObject("is_BBTM"));
				Boolean isTM = (Boolean) logger.getLogObject("is_TM");

				String tmStr = transmembrane != null ? transmembrane
						.getStructureAnnotation().seqString() : null;
				isTM = Boolean.TRUE.equals(isTM) || tmStr != null && tmStr.toLowerCase().indexOf('t') != -1;
	
				// This assignment sets the value used below: isTM is true only when a
				// transmembrane result exists and the final structure's annotation contains 't' in
				// either case.
				isTM = transmembrane != null && finalStructure != null && finalStructure.getStructureAnnotation().seqString().toLowerCase().indexOf('t') != -1;
				
				// A signal peptide counts only if its annotation contains an 's' in either case; a
				// logged result without one is reported as not found.
				boolean hasSignalPeptide = signalPeptide != null;
				hasSignalPeptide = hasSignalPeptide && signalPeptide.getStructureAnnotation().seqString().toLowerCase()
						.contains("s");
	
				boolean hasBetaBarrelRegion = finalStructure != null && finalStructure.getStructureAnnotation().seqString()
						.toLowerCase().indexOf('b') != -1;

			String s;
			// The homology format needs both the overlay and the aligned homolog list. With no
			// overlay, the plain "final" prediction is used, and "NULL" is printed when neither is
			// logged.
			if (homolOverlay != null) {
				if (alignedHomologs != null) {
					s = ProteusFormatter
							.printFormattedSequenceWithHomologyIndicatorPlainText(
									homolOverlay, alignedQuery, alignedHomologs,
									false, isBBTM);

				} else {
					s = ProteusFormatter.printFormattedSequencePlainText(
							homolOverlay, false, isBBTM, true);
				}
			} else {
				// This branch prints "final", not the entry the listener stored in predictions for
				// this run.
				if((sequence = (ScoreAnnotatedSequence) logger
						.getLogObject("final")) != null){
					s = ProteusFormatter.printFormattedSequencePlainText(
							sequence, false, isBBTM, true);
				} else {
					s = "NULL";
				}
			}
			String seqName = (String) logger.getLogObject("sequence_name");
			stream.println(">" + seqName);
			stream.print(s);
			if (hasSignalPeptide) {
				// subSequence(1, 60) uses BioJava's 1-based inclusive positions, which gives
				// residues 1 to 60.
				s = ProteusFormatter.printFormattedSequencePlainText(
						signalPeptide.subSequence(1, 60), isTM, isBBTM, true);
			} else {
				s = "No signal peptide found\n";
			}
			stream.println(">" + seqName + " (Signal peptide - first 60 residues)");
			stream.println(s);

			// Helix, coil and strand letters (h, c, e in either case) become '-', so the printed
			// annotation shows only the transmembrane marks. If rebuilding the sequence throws,
			// the unmasked annotation is printed instead.
			if (isTM) {
				String tmStruct = transmembrane.getStructureAnnotation()
						.seqString();
				tmStruct = tmStruct.replaceAll("[cheCHE]", "-");
				try {
				transmembrane = new StructureAnnotatedSequence(transmembrane
						.seqString(), tmStruct, transmembrane.getName());
				} catch (IllegalSymbolException e) {
					e.printStackTrace();
				}
				s = ProteusFormatter.printFormattedSequencePlainText(
						transmembrane, isTM, false, true);
			} else {
				// When no TM region is reported but the final structure contains a 'b', the
				// section is left empty instead of saying that none was found.
				if (!hasBetaBarrelRegion) {
					s = "No transmembrane region found";
				} else {
					s = "";
				}
			}
			stream.println(">" + seqName + " (Predicted Transmembrane Structure)");
			stream.println(s);

			if (options.getBoolean(VERBOSE, false)) {
				writeExtendedOutput(stream, options, logger);
			}
		}
	}

	/**
	 * Writes one section for each method the run's logged "settings" enabled, then the homolog
	 * alignment. ALL gives PSIPRED, JNET, Internal and Jury of Experts; PSIPRED_JNET gives
	 * PSIPRED, JNET and Jury; PSIPRED, JNET or TRANSSEC give only their own section; a run-only-TM
	 * setting gives none of these.
	 */
	private static void writeExtendedOutput(PrintStream stream,
			JSAPResult options, RuntimeCatalog logger) {
		String s;
		ProteusSettings settings = ((ProteusSettings) logger
				.getLogObject("settings"));
		// With -t no secondary-structure method ran, so none has a section.
		MethodSettings method = settings.isRunOnlyTM() ? null : settings.getMethod();
		ScoreAnnotatedSequence combined = (ScoreAnnotatedSequence) logger
				.getLogObject("final");
		ScoreAnnotatedSequence psipred = (ScoreAnnotatedSequence) logger
				.getLogObject("psipred");
		ScoreAnnotatedSequence jnet = (ScoreAnnotatedSequence) logger
				.getLogObject("jnet");
		ScoreAnnotatedSequence homolOverlay = (ScoreAnnotatedSequence) logger
				.getLogObject("final_w_hom");
		ScoreAnnotatedSequence proteusSequence = (ScoreAnnotatedSequence) logger
				.getLogObject("transsec");
		// The internal method's result is looked up under "transsec" first and "proteus" second.
		if (proteusSequence == null) {
			proteusSequence = (ScoreAnnotatedSequence) logger
					.getLogObject("proteus");
		}

		String seqName = (String) logger.getLogObject("sequence_name");
		if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED
				|| method == MethodSettings.PSIPRED_JNET) {
			s = ProteusFormatter.printFormattedSequencePlainText(psipred,
					false, false, true);
			stream.println(">" + seqName + "(PSIPRED)");
			stream.println(s);
		}
		if (method == MethodSettings.ALL || method == MethodSettings.JNET
				|| method == MethodSettings.PSIPRED_JNET) {
			s = ProteusFormatter.printFormattedSequencePlainText(jnet, false,
					false, true);
			stream.println(">" + seqName + "(JNET)");
			stream.println(s);
		}
		if (method == MethodSettings.ALL || method == MethodSettings.TRANSSEC) {
			s = ProteusFormatter.printFormattedSequencePlainText(
					proteusSequence, false, false, true);
			stream.println(">" + seqName + "(Internal)");
			stream.println(s);
		}
		if (method == MethodSettings.ALL || method == MethodSettings.PSIPRED_JNET) {
			s = ProteusFormatter.printFormattedSequencePlainText(combined,
					false, false, true);
			stream.println(">" + seqName + "(Jury of Experts)");
			stream.println(s);
		}

		// The alignment lists only the homologs left after transmembrane ones are removed; an
		// empty result prints a notice instead.
		List<GappedStructureAnnotatedSequence> alignedHomologsClone = extractHomologs(logger);

		if (alignedHomologsClone.size() > 0) {
			s = ProteusFormatter.printAlignmentPlainText(
					(GappedStructureAnnotatedSequence) logger
							.getLogObject("alignedQuery"),
					alignedHomologsClone, false, false);
		} else {
			s = "No homologs were found";
		}
		stream.println(">" + seqName + "(Alignment)");
		stream.println(s);
	}

	/**
	 * Returns a copy of "aligned_homolog_list" without entries flagged "isTM" or whose name
	 * matches any sequence in "TM_HOMOLOGS". The logged list itself is not changed, and a missing
	 * list gives an empty result.
	 */
	private static List<GappedStructureAnnotatedSequence> extractHomologs(
			RuntimeCatalog logger) {
		List<GappedStructureAnnotatedSequence> alignedTMSequences = (List<GappedStructureAnnotatedSequence>) logger
				.getLogObject("TM_HOMOLOGS");
		List<GappedStructureAnnotatedSequence> alignedHomologs = (List<GappedStructureAnnotatedSequence>) logger
				.getLogObject("aligned_homolog_list");
		List<GappedStructureAnnotatedSequence> alignedHomologsClone = new ArrayList<>();
		if (alignedHomologs != null) {
			alignedHomologsClone.addAll(alignedHomologs);
		}
		// Iterating from the end keeps the indices of unvisited entries valid when an entry is
		// removed. For example, with three entries where the last is removed, the loop continues
		// at index 1 unaffected.
		for (int i = alignedHomologsClone.size() - 1; i >= 0; i--) {
			GappedStructureAnnotatedSequence seq = alignedHomologsClone.get(i);
			if (seq.getAnnotation().containsProperty("isTM")) {
				alignedHomologsClone.remove(seq);
			}
			if (alignedTMSequences != null) {
				for (GappedStructureAnnotatedSequence tmseq : alignedTMSequences) {
					if (tmseq.getName().equals(seq.getName())) {
						alignedHomologsClone.remove(seq);
						break;
					}
				}
			}
		}
		return alignedHomologsClone;
	}

	/**
	 * Collects every non-null prediction into a StructureDB in write mode and writes it to the
	 * stream; an entry that fails to add prints its stack trace and is skipped.
	 */
	private static void writeSimpleOutput(PrintStream stream,
			JSAPResult options, List<ScoreAnnotatedSequence> predictions)
			throws FileNotFoundException {
		StructureDB output = new StructureDB(StructureDB.MODE.WRITE);
		for (ScoreAnnotatedSequence sequence : predictions) {
			if (sequence != null) {
				try {
					output.addSequence(sequence);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		output.writeDB(stream);
	}

	/**
	 * Maps the method option to MethodSettings: psipred, p or 1 give PSIPRED; jnet, j or 2 give
	 * JNET; fast, f or 3 give PSIPRED_JNET; anything else, including "all" or no option, gives
	 * ALL.
	 */
	public static MethodSettings getMethod(JSAPResult config) {
		String s = config.getString(METHOD_FLAG);
		if (s != null) {
			if (s.equals("p") || s.equals("psipred") || s.equals("1")) {
				return MethodSettings.PSIPRED;
			} else if (s.equals("j") || s.equals("jnet") || s.equals("2")) {
				return MethodSettings.JNET;
			} else if (s.equals("f") || s.equals("fast") || s.equals("3")) {
				return MethodSettings.PSIPRED_JNET;
			}
		}
		return MethodSettings.ALL;
	}
}
