/*
 * Evaluates secondary-structure prediction on sequences whose true structures are known. main
 * parses the command line, and run(JSAPResult) picks sequences from a structure database by an
 * inclusive index range, counted either over the lines of an ID file or over the database order.
 * The private run then predicts each chosen sequence. A completion listener on each prediction
 * adds Q3 and SOV scores for PSIPRED, JNET, the internal predictor, the final result and the
 * homolog-based result to shared lists, and these are summed and divided by their own counts for
 * the printed report. The static predictNew flag, set from the command line, decides whether
 * stored predictions stand in for ones the run did not log.
 */
package ca.ualberta.proteus.util.eval;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.Score;
import ca.ualberta.proteus.util.db.PredictionDB;
import ca.ualberta.proteus.util.db.PredictionDBFactory;
import ca.ualberta.proteus.util.io.StructureDB;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.SequenceIterator;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.symbol.SymbolList;

/**
 * Class to perform evaluations of Proteus on a dataset of sequences with known structures.
 */
public class EVAEval {
	
	// needed for command line manipulation
	private static final String FILE1_FLAG = "Seqsee DB file";
	private static final String FILE2_FLAG = "List of Sequence ID's";
	/**
	 * START, END and NEW serve both as JSAP IDs and as long flag names, while FILE2_FLAG's long
	 * flag is "file".
	 */
	private static final String START = "start";
	private static final String END = "end";
	private static final String NEW = "new";
	
	// whether predictions already in the database should be ignored
	private static boolean predictNew = false;
	
	/**
	 * Main method for evaluating proteus
	 * 
	 * @param args Arguments from command line
	 * @throws JSAPException If invalid arguments are passed
	 * @throws IOException If file could not be read / written
	 */
	public static void main(String[] args) throws IOException, JSAPException {
		JSAPResult options = parseCommandLine(args);

		if (options != null) {
			// run the evaluator
			run(options);
		}
	}
	
	/**
	 * Parses arguments from the command line
	 * 
	 * @param args The command line arguments
	 * @return Parsed command line
	 * @throws JSAPException If invalid command line arguments are passed
	 */
	private static JSAPResult parseCommandLine(String[] args) throws JSAPException {
		// Only the database file is required; start, end and the ID file are optional, and the new
		// switch is off unless given.
		SimpleJSAP options = new SimpleJSAP("Proteus", "Comprehensive Secondary Structure Predictions, Local Version ",
				new Parameter[] {
						new FlaggedOption(START, JSAP.INTEGER_PARSER, JSAP.NO_DEFAULT, false, 's', START, "Index of stat sequence"),
						new FlaggedOption(END, JSAP.INTEGER_PARSER, JSAP.NO_DEFAULT, false, 'e', END, "Index of end sequence."),
						new UnflaggedOption(FILE1_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, true, false, 
								"The name of the file containing the sequences in seqsee.db format."),
						new FlaggedOption(FILE2_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'f', "file",
								"The name of the file containing the a list of sequence names."),
						new Switch(NEW, 'n', NEW, "If the predictor should ignore predictions already in the database.")
				});
		JSAPResult config = options.parse(args);

		// messagePrinted is true after a parse error or a help request, so usage goes to stderr
		// and null tells main to run nothing.
		if (options.messagePrinted()) {
			System.err.println("Usage: ");
			System.err.println("  " + options.getUsage());
			System.err.println();
			System.err.println(options.getHelp());
			return null;
		}
		return config;
	}
	
	/**
	 * Actually runs Proteus, using the options specified on the command line
	 * 
	 * @param options Options from command line
	 * @throws IOException If file could not be read
	 */
	public static void run(JSAPResult options) throws IOException {
		List<StructureAnnotatedSequence> list = new ArrayList<StructureAnnotatedSequence>();		
		// Opened read-write; its size is the default end index.
		StructureDB db = new StructureDB(options.getString(FILE1_FLAG), StructureDB.MODE.READWRITE);
		
		// The range is inclusive at both ends: start 2 and end 4 take items 2, 3 and 4, so the
		// default end of db.size() covers every item.
		int start = 0;
		int end = db.size();
				
		if (options.contains(START))
			start = options.getInt(START);
		if (options.contains(END))
			end = options.getInt(END);
		predictNew = options.getBoolean(NEW, false);

		// A negative start becomes 0 and a negative end selects through the last item, e.g. -e -1
		// behaves like no end at all.
		if (start < 0)
			start = 0;
		if (end < 0)
			end = db.size();
		
		// With an ID file, i counts lines, so the range refers to line positions, and an ID not
		// found in the database still uses up its index.
		if (options.contains(FILE2_FLAG)) {
			BufferedReader reader = new BufferedReader(new FileReader(options.getString(FILE2_FLAG)));
			try {
			String line;
			
			int i = 0;
			while ((line = reader.readLine()) != null) {
				boolean add = false;
				if (i >= start && i <= end)
					add = true;
				i++;
				if (add) {
					try {
						list.add((StructureAnnotatedSequence)db.getSequence(line));
					} catch (IllegalIDException e) {
						System.out.println(line + " does not exist");
					}
				}
			}
			} finally {
				// Closed in finally so the reader is released even when a lookup throws.
				reader.close();
			}
		} else {
			//otherwise, use the database's sequences in the range, counted as in the ID file
			int i = 0;
			// i advances in the loop update, so a sequence that fails with BioException still
			// consumes its index.
			for (SequenceIterator it = db.sequenceIterator(); it.hasNext(); i++) {
				try {
					StructureAnnotatedSequence sequence = (StructureAnnotatedSequence) it.nextSequence();
					if (i >= start && i <= end)
						list.add(sequence);
				} catch (BioException e) {
					e.printStackTrace();
				}
			}
		}
		// start and end are passed on only for the progress message.
		run(list, start, end);
	}
	
	/**
	 * Runs Proteus on the given list of StructureAnnotatedSequences. Keep note that these need structure annotations as
	 * they are evaluated.
	 * 
	 * @param list List of sequences upon which Proteus is run
	 * @param start Starting position in the list
	 * @param end Ending position in the list
	 */
	private static void run(List<StructureAnnotatedSequence> list, int start, final int end) {
		// settings
		final ProteusSettings settings = new ProteusSettings();
		// The listener's switch replaces the logged 'final' result only for PSIPRED, JNET or
		// TRANSSEC, so any other method, such as this one, is scored on the logged result.
		settings.setMethod(MethodSettings.PSIPRED_JNET);
		settings.setEvaluating(true);
		
		// scoring
		final Score[] finalScore = new Score[list.size()];
		// The 0.9 factor only sets initial capacity; each list grows only when a score exists, so
		// its size becomes that method's divisor in the report.
		final List<Score> homologScore = new ArrayList<Score>((int)(list.size()*0.9));
		final List<Score> jnetScores = new ArrayList<Score>(list.size());
		final List<Score> psipredScores = new ArrayList<Score>(list.size());
		final List<Score> internalScores = new ArrayList<Score>(list.size());
		
		final PredictionDB predictionDB = PredictionDBFactory.getRunTimeDB(true);
		System.out.printf("Running on %d sequences (%d-%d)", list.size(), start, end);
		
		// counters
		int index = 0;
		int numSequences = 0;
		// A one-element array lets the anonymous listener increment the count, since a captured
		// local variable cannot be reassigned.
		final int[] homologsFound = new int[1];
		
		for (final StructureAnnotatedSequence sequence : list) {
			index++;
			// One settings object is reused; setSequence points it at the current sequence before
			// each ProteusImpl is built.
			settings.setSequence(sequence);
			
			// retrieve existing predictions
			if (!predictNew) {
				predictionDB.get(sequence, "PSIPRED");
				predictionDB.get(sequence, "JNET");
				predictionDB.get(sequence, "PROTEUS");
			}
						
			// index1 is a final zero-based copy of the counter, so the listener writes into this
			// sequence's slot of finalScore.
			final int index1 = index-1;
			final ProteusImpl proteus = new ProteusImpl(settings);
			proteus.addCompletionListener(new CompletionListener() {
				@Override
				public void onComplete(boolean successful, String errorMessage) {
					RuntimeCatalog logger = proteus.getLogger();
					// A non-null 'final_w_hom' entry is what counts as having homologs here, and
					// it also produces a homolog score.
					ScoreAnnotatedSequence homologSequence = (ScoreAnnotatedSequence) logger.getLogObject("final_w_hom");
					ScoreAnnotatedSequence predictedSequence = (ScoreAnnotatedSequence) logger.getLogObject("final");

					if (homologSequence != null) 
						homologsFound[0]++;
	
					ScoreAnnotatedSequence psipred = (ScoreAnnotatedSequence) logger.getLogObject("psipred");
					// When the run logged no PSIPRED result and predictNew is off, the stored
					// prediction is scored instead; JNET and the internal result, stored under
					// PROTEUS, get the same fallback.
					if (psipred == null && !predictNew) psipred = predictionDB.get(sequence, "PSIPRED");
					ScoreAnnotatedSequence jnet = (ScoreAnnotatedSequence) logger.getLogObject("jnet");
					if (jnet == null && !predictNew) jnet = predictionDB.get(sequence, "JNET");
					ScoreAnnotatedSequence internal = (ScoreAnnotatedSequence) logger.getLogObject("transsec");
					if (internal == null && !predictNew) internal = predictionDB.get(sequence, "PROTEUS");
					
					
					// For example, 8 PSIPRED scores out of 10 sequences are later averaged over 8.
					if (psipred != null) 
						psipredScores.add(createScore(sequence, psipred));
					if (jnet != null)
						jnetScores.add(createScore(sequence, jnet));
					if (internal != null)
						internalScores.add(createScore(sequence, internal));
					
											
					switch (settings.getMethod()) {
					case PSIPRED:
						predictedSequence = psipred;
						break;
					case JNET:
						predictedSequence = jnet;
						break;
					case TRANSSEC:
						predictedSequence = internal;
						break;
					}
					
					System.out.println("Final sequence:");
					System.out.println(predictedSequence);
					
					// The known structure is upper-cased with B recoded as E before the final and
					// homolog scoring.
					SymbolList structure = sequence.getStructureAnnotation();
					String structStr = structure.seqString().toUpperCase();
					structStr = structStr.replace("B", "E"); // score 'B' as a strand ('E')
					sequence.setStructureAnnotation(ProteusTools.createStructure(structStr));
					// Written by index, so finalScore keeps list order; any slot the listener
					// never fills stays null and the sum skips it.
					finalScore[index1] = createScore(sequence, predictedSequence);
					if (homologSequence != null) {
						Score score = createScore(sequence, homologSequence);
						homologScore.add(score);
					}
				}
			});
			try {
				proteus.run();
				// Counted only when run returns normally; this count divides the FINAL sums.
				numSequences++;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		// getAverageScore returns totals, so each printed line divides by its own count.
		Score avgScore = getAverageScore(Arrays.asList(finalScore));
		Score avgHomologScore = getAverageScore(homologScore);
		Score jnetAvgScore = getAverageScore(jnetScores);
		Score psipredAvgScore = getAverageScore(psipredScores);
		
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(4);
		System.out.println(homologsFound[0] + " sequences had homologs");
		System.out.println("JNET:\tQ3: " + format.format(jnetAvgScore.q3/jnetScores.size()) + "\tSOV: " + format.format(jnetAvgScore.sov/jnetScores.size()));
		System.out.println("PSIPRED:\tQ3: " + format.format(psipredAvgScore.q3/psipredScores.size()) + "\tSOV: " + format.format(psipredAvgScore.sov/psipredScores.size()));
		// FINAL divides by completed runs and HOMOLOG by sequences with homologs, e.g. a Q3 total
		// of 2.4 over 3 runs prints 0.8.
		System.out.println("FINAL:\tQ3: " + format.format(avgScore.q3/numSequences) + "\tSOV: " + format.format(avgScore.sov/numSequences));
		System.out.println("HOMOLOG:\tQ3: " + format.format(avgHomologScore.q3/homologsFound[0]) + "\tSOV: " + format.format(avgHomologScore.sov/homologsFound[0]));
	}

	/**
	 * Adds q3 and sov over every non-null score and returns the totals, not a mean; an empty input
	 * returns a new Score unchanged.
	 */
	private static Score getAverageScore(Iterable<Score> scores) {
		Score avgScore = new Score();
		for (Score s : scores) {
			if (s != null) {
				avgScore.q3 += s.q3;
				avgScore.sov += s.sov;
			}
		}
		return avgScore;
	}

	/**
	 * Replaces originalSequence's structure annotation with the upper-case, B-to-E version, then
	 * computes Q3 and SOV of the prediction's annotation against it.
	 */
	private static Score createScore(StructureAnnotatedSequence originalSequence, ScoreAnnotatedSequence predictedSequence) {
		SymbolList structure = originalSequence.getStructureAnnotation();
		String structStr = structure.seqString().toUpperCase();
		structStr = structStr.replace("B", "E"); // score 'B' as a strand ('E')
		originalSequence.setStructureAnnotation(ProteusTools.createStructure(structStr));
		
		Score score = new Score();
		score.q3 = ProteusTools.q3Score(originalSequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
		score.sov = ProteusTools.sovScore(originalSequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
		return score;
	}
}
