package ca.ualberta.proteus.program.transsec;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.sequence.GappedStructureAnnotatedSequence;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.SimpleFilter;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;

public class HomologCombiner {

	private RuntimeCatalog logger = null;

	/**
	 * BLAST e-value cutoff used by searchAndOverlayHomolog.
	 */
	public static final double DEFAULT_EVALUE = 1e-7;

	/** When enabled, writes debugging output to stdout. */
	private static boolean verbose = false;

	/** When enabled, skips homologs with the same name as the query sequence. */
	private static boolean evaluating = false;

	private static HomologCombiner instance;

	HomologCombiner() {
	}

	/**
	 * Runs a blast search on the query protein with the default evalue to find
	 * some homologs, and then combines any homologs found with the initial
	 * prediction using the 7-window method, filtering the result.
	 * 
	 * @param sequence
	 *          the query protein to search
	 * @param otherSequences
	 *          additional predictions (TM, TM homolog, signal peptide); may be
	 *          null
	 * @param identity
	 *          the maximum percentage identity of homologs; if null, no
	 *          filtering by identity is done
	 * @return the combined prediction
	 */
	public ScoreAnnotatedSequence searchAndOverlayHomolog(
		ScoreAnnotatedSequence sequence,
		Map<String, StructureAnnotatedSequence> otherSequences, Double identity) {
		// -1 disables the lower e-value bound.
		return searchAndOverlayHomologs(sequence, HomologCombiner.DEFAULT_EVALUE,
			-1, otherSequences, identity);
	}

	/**
	 * Runs a blast search on the query protein with the given evalue to find some
	 * homologs, and then combines any homologs found with the initial prediction
	 * using the 7-window method, filtering the result.
	 * 
	 * @param sequence
	 *          the query protein to search
	 * @param searchEvalue
	 *          the evalue to use in the blast search
	 * @param minEvalue
	 *          the minimum evalue to allow for processing; if -1 there is no
	 *          minimum
	 * @param otherSequences
	 *          additional predictions (TM, TM homolog, signal peptide); may be
	 *          null
	 * @param identity
	 *          the maximum percentage identity of homologs; if null, no
	 *          filtering by identity is done
	 * @return the combined prediction
	 */
	public ScoreAnnotatedSequence searchAndOverlayHomologs(
		ScoreAnnotatedSequence sequence, double searchEvalue, double minEvalue,
		Map<String, StructureAnnotatedSequence> otherSequences, Double identity) {
		// The logger must be set through setLogger first; the assertion checks this only when
		// assertions are enabled.
		assert logger != null : "Did not specify a logger";

		List<GappedSequence> homologs = getHomologs(sequence, searchEvalue,
			identity);
		logger.logObject("homologs", homologs);

		// Declared outside the branch so the post-filter step can read it; it stays empty when no
		// homologs were found.
		List<GappedStructureAnnotatedSequence> alignedSequences = new ArrayList<>();

		ScoreAnnotatedSequence result;
		// Here result is the input sequence object itself, so remapping and filtering act on it
		// directly.
		if (homologs.size() == 0) {
			System.out.println("No PDB homologs found below threshold ("
				+ searchEvalue + ")");
			result = sequence;
		} else overlay: {

			double smallestEvalue = Double.MAX_VALUE;

			// map evalues to their homologs
			HashMap<Double, GappedSequence> evalueHomologMap = new HashMap<>();

			GappedSequence alignedQuery = null;
			for (GappedSequence seq : homologs) {
				Annotation annotation = seq.getAnnotation();
				Double homologEvalue = (Double) annotation.getProperty("e-value");
				// A minEvalue of -1 disables the lower bound; otherwise only e-values strictly
				// above it pass. Rows with no e-value are never added.
				boolean addToSet = (homologEvalue != null)
					&& ((minEvalue == -1.0) || (homologEvalue > minEvalue));

				// This check comes before addToSet, so the query row is captured even though it is
				// not added as a homolog.
				if (seq.getName().equals("QUERY") && (alignedQuery == null)) {
					alignedQuery = seq;
				}

				/*
				 * When evaluating, skip homologs that match the query.
				 */
				if (HomologCombiner.evaluating
					&& seq.getName().equalsIgnoreCase(sequence.getName())) {
					addToSet = false;
				}

				// This sequence is a new found homolog
				if (addToSet) {
					// Homologs are keyed by e-value, so two homologs with the same e-value replace
					// each other and only the last one seen is kept.
					evalueHomologMap.put(homologEvalue, seq);

					if (homologEvalue < smallestEvalue) {
						smallestEvalue = homologEvalue;
					}

					if (HomologCombiner.verbose) {
						System.out.println(seq.getName() + ": " + seq.seqString());
					}
				}
			}
			// With assertions disabled, a missing query row fails on the next line instead.
			assert (alignedQuery != null) : "CAN'T FIND ALIGNED QUERY";
			System.out.println(alignedQuery.getName() + ": "
				+ alignedQuery.seqString());

			Object[] evalues = evalueHomologMap.keySet().toArray();
			// Ascending order puts the lowest e-value first in alignedSequences, so the first-wins
			// tie rule below favours the stronger hit, and index 0 is the best one.
			Arrays.sort(evalues);

			SeqSeeDB db = SeqSeeDB.getInstance();

			HashMap<GappedStructureAnnotatedSequence, Double> homologEvalues = new HashMap<>();

			/*
			 * If seq is a TM protein, its homolog may only be in the TM database.
			 */
			Config config = Config.getConfig();
			String tmpdb_file = config.getStringValue("TMPDB");
			StructureDB tmpdb = null;
			try {
				tmpdb = new StructureDB(tmpdb_file, StructureDB.MODE.READ);
			} catch (IOException e) {
				e.printStackTrace();
				// Without the TM database the query is kept, as when nothing was found.
				result = sequence;
				break overlay;
			}

			for (Object ev : evalues) {
				Double evalue = (Double) ev;
				try {
					GappedSequence gappedSequence = evalueHomologMap.get(evalue);

					String name = gappedSequence.getName();
					boolean sequenceIsTM = false;

					if (HomologCombiner.verbose) {
						System.out.println("Sequence: " + name + " evalue: " + evalue);
					}

					StructureAnnotatedSequence newSequence = null;

					try {
						newSequence = (StructureAnnotatedSequence) db.getSequence(name);
					} catch (BioException e) {
						System.err.println("Can't find homolog '" + name
							+ "' in seqsee.db, trying TM PDB");
						try {
							// The flag is set before the lookup; if the lookup fails newSequence
							// stays null and the homolog is dropped, so the flag never reaches an
							// annotation.
							sequenceIsTM = true;
							newSequence = (StructureAnnotatedSequence) tmpdb
								.getSequence(name);
						} catch (IllegalIDException e1) {
							System.out.println("Can't find it in TM PDB either");
							e1.printStackTrace();
						}
					}

					GappedStructureAnnotatedSequence homolog = new GappedStructureAnnotatedSequence(
						gappedSequence);

					if (newSequence != null) {
						homolog.createGappedStructureToIncompleteSequence(newSequence);
						if (HomologCombiner.verbose) {
							System.out.println(homolog);
						}

						try {
							Annotation annotation = homolog.getAnnotation();
							annotation.setProperty("e-value", evalue);
							if (sequenceIsTM) {
								annotation.setProperty("isTM", true);
							}
						} catch (ChangeVetoException e) {
							e.printStackTrace();
						}
						alignedSequences.add(homolog);

						homologEvalues.put(homolog, evalue);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			logger.logObject("hom_evalue", homologEvalues);

			if (alignedSequences.size() == 0) {
				// As in the no-homolog case above, the query is kept.
				System.out.println("0No PDB homologs found below threshold ("
					+ searchEvalue + ")");
				result = sequence;
				break overlay;
			}

			GappedStructureAnnotatedSequence gappedQuery = new GappedStructureAnnotatedSequence(
				alignedQuery);
			gappedQuery.createGappedStructureToIncompleteSequence(sequence);

			List<GappedStructureAnnotatedSequence> alignedHomologuesClone = new ArrayList<>();
			alignedHomologuesClone.addAll(alignedSequences);

			logger.logObject("all_aligned_homolog_list", alignedHomologuesClone);
			logger.logObject("alignedQuery", gappedQuery);

			/*
			 * For every residue of the query, score each homolog by the number of
			 * identical residues in a 7-residue window centred on it, and take the
			 * structure of the best-scoring homolog if it scores at least 2;
			 * otherwise keep the query's structure.
			 */

			Symbol[] newStructure = new Symbol[alignedQuery.length()];
			// Entries stay null where the query's own structure is kept; remapOutput treats a null
			// score as a cue to take the query's score.
			PredictionScore[] newScore = new PredictionScore[alignedQuery.length()];

			final int WINDOW = 7;
			final int MIDDLERES = 3;

			String gappedQueryString = gappedQuery.seqString();
			/*
			 * Keep track of which sequences are used for the final result, so we can
			 * cull alignedHomologs later on.
			 */
			boolean[] alignmentUsed = new boolean[alignedSequences.size()];

			for (int resIndex = 0; resIndex < gappedQuery.length(); resIndex++) {
				int scores[] = new int[alignedSequences.size()];

				/*
				 * first, assign score to every homologue which agrees with us at this
				 * position.
				 */
				for (int seqIndex = 0; seqIndex < alignedSequences.size(); seqIndex++) {
					GappedStructureAnnotatedSequence gappedHomolog = alignedSequences
						.get(seqIndex);
					String gappedHomologString = gappedHomolog.seqString();
					/* if there is a gap at this position, skip it. */
					if ((gappedHomologString.charAt(resIndex) == '-')
						|| (gappedHomologString.charAt(resIndex) == '~')) {
						continue;
					}

					// The window runs from three before to three after resIndex, clipped at both
					// ends; at resIndex 0 only columns 0 to 3 count, so the best score there is 4
					// of 7.
					for (int i = resIndex - MIDDLERES; i < resIndex - MIDDLERES
						+ WINDOW; i++) {
						if ((i < 0) || (i >= gappedQuery.length()))
							continue;

						char homologRes = gappedHomologString.charAt(i);
						char queryRes = gappedQueryString.charAt(i);

						if (homologRes == queryRes) {
							scores[seqIndex]++;
						}
					}
				}

				/*
				 * find the top score. if there is a tie, the first homolog wins.
				 */
				int topScore = -1;
				int topScoreIndex = -1;

				// The strict comparison keeps the earlier, lower e-value homolog on ties; with at
				// least one homolog an index is always chosen, even at score 0, so the threshold
				// check below decides.
				for (int seqIndex = 0; seqIndex < scores.length; seqIndex++) {
					if (scores[seqIndex] > topScore) {
						topScore = scores[seqIndex];
						topScoreIndex = seqIndex;
					}
				}

				// set the structure to the top-scoring sequence. or, set to the
				// query's secondary structure if no top scoring sequence was found.
				if ((topScoreIndex == -1) || (topScore < 2)) {
					Symbol querySymbol = gappedQuery.getStructureAnnotation()
						.symbolAt(resIndex + 1);
					newStructure[resIndex] = querySymbol;
				} else {
					/* take the structure of the top scoring sequence */
					Symbol homologSymbol = alignedSequences.get(topScoreIndex)
						.getStructureAnnotation().symbolAt(resIndex + 1);
					newStructure[resIndex] = homologSymbol;
					alignmentUsed[topScoreIndex] = true;

					// Set scores: fixed confidences depending on the window score.
					if (topScore >= 5) {
						newScore[resIndex] = new PredictionScore(homologSymbol, 0.9999d);
					} else if (topScore >= 4) {
						newScore[resIndex] = new PredictionScore(homologSymbol, 0.9d);
					} else if (topScore >= 3) {
						newScore[resIndex] = new PredictionScore(homologSymbol, 0.8d);
					} else if (topScore >= 2) {
						newScore[resIndex] = new PredictionScore(homologSymbol, 0.7d);
					}
				}
			}

			/*
			 * drop the homologs that were not used.
			 */
			extractAlignedSequences(alignedSequences, alignmentUsed);
			if (alignedSequences.isEmpty()) {
				// no homolog scored 2 or more anywhere: the query is kept
				result = sequence;
				break overlay;
			}

			result = new ScoreAnnotatedSequence(new SimpleSequence(alignedQuery, "",
				alignedSequences.get(0).getName(), null));
			result.setStructureAnnotation(new SimpleSymbolList(newStructure,
				newStructure.length, new StructureTools().getStructure()));
			result.setScores(newScore);

			// Maps the gapped prediction back onto the query's own residues, so the result has the
			// query's length for remapOutput's length checks.
			result = GappedStructureAnnotatedSequence.createUngappedStructure(
				sequence, result);
		}

		remapOutput(sequence, result, otherSequences, null);

		/* post filtering */

		SimpleFilter F = new SimpleFilter();
		result = F.filter(result);

		// After extractAlignedSequences this list holds only the homologs that supplied residues,
		// still in e-value order, so index 0 is the lowest e-value used homolog; its annotation,
		// including e-value and isTM, is copied onto the result. With no homologs the list is
		// empty and this is skipped.
		if (alignedSequences.size() > 0) {
			Annotation annotation = alignedSequences.get(0).getAnnotation();
			for (Object key : annotation.keys()) {
				try {
					result.getAnnotation().setProperty(key, annotation.getProperty(key));
				} catch (ChangeVetoException e) {
					e.printStackTrace();
				}
			}
			try {
				result.getAnnotation().setProperty("homolog",
					alignedSequences.get(0).getName());
			} catch (ChangeVetoException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Remap the combined output (currently in result) into the sequence structure
	 * (based on the TM/SignalP predictions, as well as the TM homolog).
	 */
	private void remapOutput(ScoreAnnotatedSequence sequence,
		ScoreAnnotatedSequence result,
		Map<String, StructureAnnotatedSequence> otherSequences,
		List<StructureAnnotatedSequence> solubleHomologs) {
		/*
		 * Some predictions may be replaced by the signal peptide, TM homolog or TM
		 * prediction, if available, in that order of precedence.
		 */
		StructureAnnotatedSequence transmembrane = null;
		StructureAnnotatedSequence tm_homolog = null;
		StructureAnnotatedSequence signalPeptide = null;
		if (otherSequences != null) {
			transmembrane = otherSequences
				.get("TRANSMEMBRANE");
			tm_homolog = otherSequences
				.get("TRANSMEMBRANE_HOMOLOG");
			signalPeptide = otherSequences
				.get("SIGNAL_PEPTIDE");
		}

		SymbolList tm_structure = null;
		SymbolList sp_structure = null;
		SymbolList tm_homolog_structure = null;
		if (transmembrane != null) {
			assert transmembrane.length() == result
				.length() : "Lengths don't match";
			tm_structure = transmembrane.getStructureAnnotation();
		}
		if (signalPeptide != null) {
			assert signalPeptide.length() == result
				.length() : "Lengths don't match";
			sp_structure = signalPeptide.getStructureAnnotation();
		}
		if (tm_homolog != null) {
			assert tm_homolog.length() == result
				.length() : "Lengths don't match";
			tm_homolog_structure = tm_homolog.getStructureAnnotation();
		}

		StructureTools structureTools = new StructureTools();

		Symbol structure[] = new Symbol[result.length()];
		for (int i = 1; i <= result.length(); i++) {
			Symbol symbol;
			// Signal peptide symbols win except T, then the TM homolog, then the TM prediction,
			// each with a fixed 0.9 confidence.
			if ((sp_structure != null)
				&& !ProteusTools.isGap((symbol = sp_structure.symbolAt(i)))
				&& (symbol != structureTools.getT())) {
				structure[i - 1] = symbol;
				result.setScore(i, new PredictionScore(symbol, 0.9));
			} else if ((tm_homolog_structure != null)
				&& !ProteusTools.isGap((symbol = tm_homolog_structure.symbolAt(i)))) {
				structure[i - 1] = symbol;
				result.setScore(i, new PredictionScore(symbol, 0.9));
			} else if ((tm_structure != null)
				&& !ProteusTools.isGap((symbol = tm_structure.symbolAt(i)))) {
				structure[i - 1] = symbol;
				result.setScore(i, new PredictionScore(symbol, 0.9));
			} else if (result.getScore(i) == null
				|| result.getScore(i).getMax() == 0d) {
				structure[i - 1] = result.getStructureAnnotation().symbolAt(i);
				result.setScore(i, sequence.getScore(i));
			} else if (result.getScore(i).getMax() < sequence.getScore(i).getMax()) {
				// return the initial prediction where it scores higher
				result.setScore(i, sequence.getScore(i));
				structure[i - 1] = sequence.getStructureAnnotation().symbolAt(i);
			} else {
				// otherwise, keep the combined structure and its score
				structure[i - 1] = result.getStructureAnnotation().symbolAt(i);
			}

		}

		// The new structure is set only after the loop, so every read of result's structure above
		// sees the values from before remapping.
		result.setStructureAnnotation(new SimpleSymbolList(structure,
			result.length(), result.getStructureAnnotation().getAlphabet()));
	}

	/**
	 * Remove any homologs from the list that were not used in assembling the
	 * final prediction.
	 * 
	 * @param alignedSequences
	 *          the list of homologs
	 * @param alignmentUsed
	 *          true for every homolog that was used in assembling the prediction
	 */
	private void extractAlignedSequences(
		List<GappedStructureAnnotatedSequence> alignedSequences,
		boolean[] alignmentUsed) {
		/*
		 * remove all elements of sequences which have a corresponding false entry
		 * in boolean[] alignmentUsed.
		 */
		List<GappedStructureAnnotatedSequence> removals = new ArrayList<>();
		for (int i = 0; i < alignedSequences.size(); i++) {
			GappedStructureAnnotatedSequence homologSequence = alignedSequences
				.get(i);
			if (!alignmentUsed[i]) {
				removals.add(homologSequence);
			}
		}
		for (GappedStructureAnnotatedSequence s : removals) {
			alignedSequences.remove(s);
		}

		logger.logObject("aligned_homolog_list", alignedSequences);

		logger
			.debug("AlignedHomologs has " + alignedSequences.size() + " sequences.");
	}

	/**
	 * Searches the PDB for homologs.
	 * 
	 * @param sequence
	 *          the query sequence
	 * @param searchEvalue
	 *          the evalue to use in the blast search
	 * @param identity
	 *          the maximum percentage identity of homologs; if null, no
	 *          filtering by identity is done
	 * @return a list of the homologs
	 */
	private List<GappedSequence> getHomologs(ScoreAnnotatedSequence sequence,
		double searchEvalue, Double identity) {
		List<GappedSequence> homologs = new ArrayList<>();

		List<GappedSequence> reducedBlastSequences = new ArrayList<>();

		Sequence blastedSequence = sequence;

		/*
		 * Repeatedly searches the PDB, blocking out aligned regions with 'X',
		 * until no unaligned residues remain.
		 */
		do {
			BlastSettings settings = new BlastSettings();

			settings.setSequence(blastedSequence);
			BlastRunner blastRunner = new BlastRunner(settings);

			settings.setDatabase(Config.getConfig().getStringValue("PDB"));

			settings.setBlastType(BlastSettings.BLASTTYPE.PROTEUS_BLASTPARSER_BLASTP);
			settings.setEvalue(searchEvalue);

			blastRunner.run();
			List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
			blastRunner.cleanupTempFiles();

			/*
			 * Filter out homologs above the identity.
			 */
			if (identity != null) {
				// Identity is measured against the original, unmasked query rather than the
				// X-masked one.
				double identityThreshold = (double) identity;
				reducedBlastSequences = filterByPercentageIdentity(blastSequences,
					sequence, identityThreshold);
				blastSequences = reducedBlastSequences;
			}
			/*
			 * If none are found, the homologs found so far are returned. The QUERY row alone,
			 * which the identity filter keeps, is no hit.
			 */
			int hits = 0;
			for (GappedSequence hit : blastSequences)
				if (!hit.getName().equals("QUERY"))
					hits++;
			if (hits == 0) {
				return homologs;
			} else {
				homologs.addAll(blastSequences);
			}

			/* block out the aligned regions for the next search */
			blastedSequence = blockOutAlignedRegions(blastedSequence, homologs);
		} while (blastedSequence.seqString().replaceAll("X", "").replaceAll("-", "")
			.length() != 0);

		return homologs;
	}

	/**
	 * Filters out homologs given by the bastSequences that have identity larger
	 * than the identity threshold When the % identity value goes above the
	 * threshold value, the BLAST sequence ends up being disregarded.
	 * 
	 * @param blastSequences
	 *          the BLAST sequences that are to be filtered
	 * @param sequence
	 *          the query sequence (useful for finding the identity)
	 * @param identityThreshold
	 *          the upper bound on identity (sequences larger than this are
	 *          disregarded).
	 * 
	 * @return an Arraylist containing only GappedSequences with identity smaller
	 *         than the identityThreshold.
	 */
	private List<GappedSequence> filterByPercentageIdentity(
		List<GappedSequence> blastSequences, Sequence sequence,
		double identityThreshold) {

		List<GappedSequence> ReducedBlastSequences = new ArrayList<>();

		int SequenceLength = sequence.length();
		int identity = 0;
		double percentageIdentity = 0;
		double avgLength = 0;
		int shortestLength = 0;
		String queryRow = sequence.seqString();
		for (GappedSequence row : blastSequences) {
			if (row.getName().equals("QUERY")) {
				queryRow = row.seqString();
			}
		}
		for (GappedSequence blastSequence : blastSequences) {

			// The query row passes unfiltered, so a round that returns it is never empty after
			// filtering.
			if (blastSequence.getName().equals("QUERY")) { // the query sequence is always kept
				ReducedBlastSequences.add(blastSequence);
			} else {

				identity = 0;

				String s = blastSequence.seqString();

				String query = sequence.seqString();

				int blastSequenceLength = blastSequence.seqString().replaceAll("-", "")
					.replaceAll("~", "").length();

				if (blastSequenceLength > SequenceLength) {
					shortestLength = SequenceLength;
				} else {
					shortestLength = blastSequenceLength;
				}

				// Homolog columns are compared with the query row's columns; each query residue
				// column is matched to the original query residue at the same position.
				for (int i = 0, j = 0; (i < s.length()) && (i < queryRow.length()); i++) {
					char queryChar = queryRow.charAt(i);
					if ((queryChar == '-') || (queryChar == '~')) {
						continue;
					}
					if ((j < query.length()) && (query.charAt(j) == s.charAt(i))) {
						identity++;
					}
					j++;
				}

				// Example: 40 matches over 50 residues gives 80.0, which is kept when the
				// threshold is 80 or more. An empty homolog gives 0/0, which is NaN and fails the
				// comparison below, so it is dropped.
				percentageIdentity = (double) identity / shortestLength * 100;

				System.out.println(s);
				System.out.printf("\t%f\n", percentageIdentity);
				if (percentageIdentity <= identityThreshold) {
					System.out.println(s);
					ReducedBlastSequences.add(blastSequence);
				}
			}
		}

		return ReducedBlastSequences;

	}

	/**
	 * Block out previously aligned regions to get homologs with new decreasing
	 * evalues.
	 * 
	 * @param blastedSequence
	 *          the query sequence.
	 * @param blastedHomologs
	 *          the homologs found with BLAST runs.
	 * @return a new query in which all previously aligned regions have been
	 *         blocked out.
	 */
	private Sequence blockOutAlignedRegions(Sequence blastedSequence,
		List<GappedSequence> blastedHomologs) {
		char seqString[] = null;

		List<String> homologStrings = new ArrayList<>(blastedHomologs.size());

		for (GappedSequence homolog : blastedHomologs) {
			if (!homolog.getName().equals("QUERY")) {
				homologStrings.add(homolog.seqString());
			} else {
				// If several query rows are present, the last one in the list is used as the
				// sequence to mask.
				seqString = homolog.seqString().toCharArray();
			}
		}

		assert seqString != null;

		for (int i = 0; i < seqString.length; i++) {
			for (String homologString : homologStrings) {
				// A column is masked when any homolog has a residue there and the query has no
				// gap; columns are matched by index in the aligned strings.
				if ((homologString.length() > i)
					&& (!ProteusTools.isGap((homologString.charAt(i)))
						&& (seqString[i] != '-'))) {
					seqString[i] = 'X';
				}
			}
		}

		try {
			blastedSequence = ProteinTools.createProteinSequence(new String(
				seqString), blastedSequence.getName());
		} catch (IllegalSymbolException e) {
			// On failure the input sequence is returned without masking.
			e.printStackTrace();
		}

		return blastedSequence;
	}

	/**
	 * Lazily creates one shared instance on first call.
	 */
	public static HomologCombiner getInstance() {
		if (instance == null)
			instance = new HomologCombiner();

		return instance;
	}

	public void setLogger(RuntimeCatalog logger) {
		this.logger = logger;
	}

}
