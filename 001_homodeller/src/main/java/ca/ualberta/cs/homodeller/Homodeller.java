package ca.ualberta.cs.homodeller;

import ca.ualberta.cs.alignment.AlnFileReader;
import ca.ualberta.cs.alignment.ClustalWException;
import ca.ualberta.cs.alignment.ClustalWRunner;
import ca.ualberta.cs.pdb.PDBFileLoader;
import ca.ualberta.cs.pdb.PDBFileParser;
import ca.ualberta.cs.pepmake.Pepmake;
import ca.ualberta.cs.pepmake.PepmakeException;
import ca.ualberta.cs.util.Config;
import ca.ualberta.cs.util.GenericProgramRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * This class does a homology modeling of the given sequence using the
 <code>Homodeller</code> program.
 * 
 */
public class Homodeller extends GenericProgramRunner {
	private static final Logger logger = Logger.getLogger(Homodeller.class);

	/**
	 * Always throws; use one of the run overloads that take a query.
	 */
	public void run() {
		// use run(String querySeq) instead
		throw new RuntimeException("Not yet implemented.");
	}

	public Result run(String querySequenceString, String templateId)
			throws HomodellerException {
		Sequence querySeq = null;
		try{
			querySeq = ProteinTools.createProteinSequence(querySequenceString,
					"QUERY");
		}catch(IllegalSymbolException e){
			logger.error("Incorrect input query sequence ",e);
			// An illegal residue yields null instead of an exception, so callers must check for
			// null.
			return null;
		}
		assert querySeq.seqString().equalsIgnoreCase(querySequenceString) : "Homodeller's query sequence doesn't match the input sequence";
		Structure template;
		
		try {
			template = readTemplateStructure(templateId);
		} catch (IOException e) {
			String message = "Could not read template structure '" + templateId
					+ "'.";
			logger.error(message, e);
			throw new HomodellerException(e);
		}

		return run(querySeq, template, templateId);
	}

	/**
	 * Reads the template structure with ID structureId. If the ID contains a
	 * chain name, then the structure is minimized to contain only that chain.<p>
	 * 
	 * Reads the PDB file directory from the Config properties entry named
	 * "pdb_dir".<p>
	 * @return the structure.
	 * 
	 * @throws IOException
	 *             if the file cannot be read.
	 */
	public static Structure readTemplateStructure(String templateId)
			throws IOException {
		return readTemplateStructure(templateId, true);
	}

	public static Structure readTemplateStructure(String templateId,
			boolean removeHetatoms) throws IOException {

		String pdbDirectoryName = Config.getString("pdb_dir");
		InputStream pdbStream = PDBFileLoader.getPDBFile(templateId,
				new File[] { new File(pdbDirectoryName) });

		return readTemplateStructure(pdbStream, templateId, removeHetatoms);
	}

	public static Structure readTemplateStructure(InputStream pdbStream,
			String pdbId) throws IOException {

		return readTemplateStructure(pdbStream, pdbId, true);
	}

	public static Structure readTemplateStructure(InputStream pdbStream,
			String pdbId, boolean removeHetatoms) throws IOException {

		Structure template = new PDBFileParser().parsePDBFile(pdbStream);

		// fall back to the given ID when the file has no PDB code
		if (template.getPDBCode() == null)
			template.setPDBCode(pdbId);

		logger.debug("Found template: " + pdbId);

		// Chain selection must come first, because het-atom removal only touches chain 0.
		Structure minTemplate = removeExtraChainsFromTemplate(template, pdbId);

		if (removeHetatoms)
			HomodellerUtils.removeHetatoms(minTemplate.getChain(0));

		return minTemplate;
	}

	/**
	 * Removes extra chains from the given template.
	 * 
	 * @param structure
	 *            <code>Structure</code> to be changed.
	 * @param pdbId
	 *            the variable pdbId looks like this: 1ab2D The first 4
	 *            characters are the pdb id, and the 5th digit is the chain
	 *            chosen
	 * @return <code>Structure</code> with the extra chains removed.
	 */
	private static Structure removeExtraChainsFromTemplate(
			Structure structure, String pdbId) {
		List chains = structure.getChains(0);

		// A 5-character ID such as "1ab2D" keeps only chain "D". If no chain has that name, every
		// chain is removed.
		if (chains.size() > 1 && pdbId.length() == 5) {
			String chainName = String.valueOf(pdbId.charAt(4));
			// looking for the chain the user chose

			List chainsToRemove = new ArrayList();
			Iterator chainIt = chains.iterator();

			while (chainIt.hasNext()) {
				Chain chain = (Chain) chainIt.next();
				if (chain.getName().equals(chainName)) {
					// we found the chain
					logger.debug("Found chain " + pdbId.charAt(4));
					continue;
				}

				// remove this chain
				chainsToRemove.add(chain);
			}

			// removing chains while iterating through them would throw a
			// ConcurrentModificationException, so collect the chains to
			// delete first and remove them afterwards
			Iterator chainsToRemoveIterator = chainsToRemove.iterator();
			while (chainsToRemoveIterator.hasNext()) {
				Chain chainToRemove = (Chain) chainsToRemoveIterator.next();
				chains.remove(chainToRemove);
			}
			// checks to see if user didn't enter chain input
		} else if (chains.size() > 1) {

			// remove all but the first chain

			for (int i = chains.size() - 1; i >= 1; i--) {
				chains.remove(i);
			}

			Chain chain = (Chain) chains.get(0);
			logger.debug("Found chain " + chain.getName());
		}

		// make sure we only have one chain
		assert (chains.size() == 1) : "Chains has more than 1 chain";

		/*
		 * The template files can contain >1 models for a single chain.
		 */
		if (structure.nrModels() > 1) {
			structure = new ProteusStructureImpl(structure, true);
		}
		return structure;
	}

	private Result run(Sequence querySeq, Structure template, String pdbId)
			throws HomodellerException {
		String templateSequenceString = template.getChain(0).getSequence();
		Sequence templateSequence = null;
		try {
			// The template sequence is named after the PDB code so the lookup by getPDBCode() in
			// the alignment finds it.
			templateSequence = ProteinTools.createProteinSequence(
					templateSequenceString, template.getPDBCode());
		} catch (IllegalSymbolException e) {
			logger.error("Incorrect template sequence", e);
			return null;
		}

		Alignment alignment = getAlignment(querySeq, templateSequence);

		return run(querySeq, template, pdbId, alignment);
	}

	private Alignment getAlignment(Sequence querySeq, Sequence templateSequence)
			throws HomodellerException {
		ClustalWRunner clust;
		List<Sequence> seqList = new ArrayList<Sequence>(2);
		// Query first and template second in the ClustalW input.
		seqList.add(0, querySeq);
		seqList.add(1, templateSequence);

		try {
			clust = new ClustalWRunner(seqList);
			clust.run();
			AlnFileReader alnReader = new AlnFileReader();

			Alignment alignment = alnReader.parseAlignment(clust.getAlnFile());
			assert (alignment != null);

			return alignment;

		} catch (ClustalWException e) {
			String message = "Error getting alignment with clustalw.";
			logger.error(message, e);
			throw new HomodellerException(message);
		}
	}

	/**
	 * Uses the given alignment between the query and template sequences
	 * to construct a Homology model. The query sequence is looked up under
	 * the label 'QUERY', or else under the name of <code>querySeq</code>;
	 * the template sequence under the template's PDB code.
	 *
	 * @param querySeq the query sequence.
	 * @param template  the Structure of the template.
	 * @param pdbId the PDB ID of the template to use.
	 * @param alignment the alignment of the query with the template.
	 *
	 * @return The Homology model.
	 *
	 * @throws HomodellerException
	 */
	private Result run(Sequence querySeq, Structure template, String pdbId,
			Alignment alignment) throws HomodellerException {

		GappedSequence query = null;

		// The query was created under the name "QUERY" in run(String, String); other callers may
		// supply a differently named sequence.
		if (alignment.getLabels().contains("QUERY")) {
			query = (GappedSequence) alignment.symbolListForLabel("QUERY");
		} else {
			query = (GappedSequence) alignment.symbolListForLabel(querySeq
					.getName());
		}

		GappedSequence datab = (GappedSequence) alignment
				.symbolListForLabel(template.getPDBCode());

		return run(pdbId, template, query, datab);
	}

	/**
	 * Post-processes an alignment by moving gaps that lie within the first
	 * or last min(20, 20%) positions of the sequence towards the respective
	 * end of the sequence.
	 * 
	 * @param seq
	 *            either the query or database sequence
	 * @throws IllegalSymbolException
	 */
	private void postProcessAlignment(GappedSequence seq)
			throws IllegalSymbolException {
		int seqLen = seq.seqString().length();
		// Window size is min(20, 20% of the length), truncated: 60 positions give 12, 200 give 20,
		// 7 give 1.
		int numBeginGaps = (int) Math.min(20, seqLen * 0.2);

		for (int i = 0; i < seqLen; i++) {
			// Re-read on every pass because the gap moves below change the string the index refers
			// to.
			char tempChar = seq.seqString().charAt(i);

			// Recomputed each pass since moving a gap shifts the first and last residues.
			int firstNonGap = seq.firstNonGap();
			int lastNonGap = seq.lastNonGap();

			if (HomodellerUtils.isGap(tempChar)) {

				// Only gaps after the first residue are moved; leading gaps are already at the
				// start.
				if ((i < numBeginGaps) && (i > firstNonGap)) {
					// gap near the start: move it to the beginning
					seq.removeGap(i + 1);
					seq.addGapInSource(1);

				} else if ((i > (seqLen - numBeginGaps))
						&& (i < (lastNonGap))) {
					// gap near the end: move it to the end
					seq.removeGap(i + 1);
					seq.addGapInView(seqLen);
				}
			}
		}
	}

	/**
	 * Creates a Homology model based on the template's structure and the
	 * alignment between the query and the tempalate.
	 *
	 * @param templateId the PDB ID of the template to use.
	 * @param template  the Structure of the template.
	 * @param query the GappedSequence representing the query sequence.
	 * @param datab the GappedSequence representing the template sequence.
	 *
	 * @return The Homology model.
	 *
	 * @throws HomodellerException
	 */
	private Result run(String templateId, Structure template,
			GappedSequence query, GappedSequence datab)
			throws HomodellerException {

		logger.debug("Before post-processing alignment:");
		logger.debug("QUERY: " + query.seqString());
		logger.debug("DATAB: " + datab.seqString());

		/*
		 * Move gaps near the termini before the loops are inserted.
		 */
		try {
			postProcessAlignment(query);
			postProcessAlignment(datab);
		} catch (IllegalSymbolException e) {
			logger.error("Could not post-process alignment", e);
			throw new HomodellerException(e.getMessage());
		}

		logger.debug("After post-processing alignment:");
		logger.debug("QUERY: " + query.seqString());
		logger.debug("DATAB: " + datab.seqString());

		LoopInserter inserter = new LoopInserter(template, query, datab);
		try {
			Structure structure = inserter.run();
			for (int i = 0; i < structure.size(); i++) {
				Chain ch = structure.getChain(i);
				logger.debug("Chain '" + ch.getName() + "': "
						+ ch.getSequence());
			}

			List<Gap> unfilledGaps = inserter.getUnfilledGaps();
			for (Gap gap : unfilledGaps) {
				logger.debug("Unfilled: " + gap.getStart() + " - "
						+ gap.getEnd());
			}

			Structure finalStruct = new StructureImpl();
			for (int i = 0; i < structure.size(); i++) {
				Chain chain = structure.getChain(i);

				// make PepMake think this is an isolated chain
				Structure isolatedChainStruct = new StructureImpl();
				isolatedChainStruct.addChain(chain);

				// Call PepMake to finish loop insertion
				File inputTemp = File.createTempFile("pepmake", ".in");
				// Temporary files are only deleted when the JVM exits, so one pair accumulates per
				// chain.
				inputTemp.deleteOnExit();
				PrintWriter pdbWriter = new PrintWriter(inputTemp);
				pdbWriter.print(isolatedChainStruct.toPDB());
				pdbWriter.close();

				File outputTemp = File.createTempFile("pepmake", ".out");
				outputTemp.deleteOnExit();

				try {
					Pepmake.main(new String[] { "-pdb", inputTemp.getPath(),
							"-o", outputTemp.getPath() });
				} catch (PepmakeException e) {
					String message = "Could not run pepmake.";
					logger.error(message, e);
					throw new HomodellerException(message);
				}

				BufferedReader outputReader = new BufferedReader(new FileReader(
						outputTemp));
				Chain correctedChain;
				try {
					correctedChain = new PDBFileParser().parsePDBFile(
							outputReader).getChain(0);
				} finally {
					outputReader.close();
				}

				// rename chain
				correctedChain.setName(chain.getName());

				// save chain
				finalStruct.addChain(correctedChain);
			}

			return new Result(finalStruct, template, query, datab, templateId);
		} catch (LoopException e) {
			String message = "Could not insert loops.";
			logger.error(message, e);
			throw new HomodellerException(message);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new HomodellerException(e);
		}
	}

	/**
	 * Parses alignment file to generate a
	 * <code>GappedSequence</code> object and generates a Homology model
	 * for the input query sequence. This method will only work with an alignment
	 * file containing only the query and template sequences.
	 * @param queryId the label of the query sequence in the alignment.
	 * @param alignment the alignment file.
	 * @return A Homology model representing the structure of the query
	 * sequence given in the <code>alignment</code> parameter.
	 */
	public Result run(String queryId, Alignment alignment)
			throws HomodellerException {
		// Exactly two sequences are required for the partner lookup below.
		if (alignment.getLabels().size() != 2)
			throw new IllegalArgumentException("The alignment must contain "
					+ "exactly 2 sequences");

		GappedSequence query = null;
		try {
			query = (GappedSequence) alignment.symbolListForLabel(queryId);
		} catch (NoSuchElementException e) {
			// A query ID not found in the alignment prints usage to stderr and returns null rather
			// than throwing.
			System.err
					.println("The 'id' parameter or the aligment file was "
							+ "not correct.  \nThe alignment file must be composed of exactly 2 "
							+ "sequences; one sequence must correspond to the 'id' parameter, "
							+ "and the other a valid PDB ID. \nFor example, if the following "
							+ "file was used, the 'id' parameter would be 'QUERY': \n\n"
							+ "CLUSTAL W (1.83) multiple sequence alignment\n\n"
							+ "QUERY           MKEVAKPKKLQERFFIPHEIKVMGRWSTEDVEVKDPSLKPYINLEPRLLPHTHGRHAKKH\n"
							+ "1IQVA           -------------------IKVMGRWSTEDVEVKDPSLKPYINLEPR-------------\n"
							+ "                                   ****************************\n");
			return null;
		}
		assert (query != null) : "Query sequence not found in alignment";

		List labels = alignment.getLabels();
		// The alignment holds exactly two labels (checked above), so |index - 1| maps 0 to 1 and 1
		// to 0 and picks whichever label is not the query.
		String templateId2 = (String) labels.get(Math.abs(labels
				.indexOf(query.getName()) - 1));

		GappedSequence template = (GappedSequence) alignment
				.symbolListForLabel(templateId2);

		Structure templateStructure = null;
		try {
			templateStructure = readTemplateStructure(templateId2);
		} catch (IOException e) {
			String message = "Could not read template structure '" + templateId2
					+ "'.";
			logger.error(message, e);
			throw new HomodellerException(message);
		}

		return run(templateId2, templateStructure, query, template);
	}

	public Result run(Sequence seq) throws HomodellerException {
		return run(seq.seqString());
	}


	public Result run(String querySequenceString) throws HomodellerException {
		// A null file means writing the input or running the program failed; that failure has
		// already been logged.
		File outputFile = runHomodellerProgram(querySequenceString);
		if(outputFile==null){
			logger.error("Homodeller output file was null");
			return null;
		}
		List<HomodellerOutputResult> hmrList = null;
		try{
			hmrList = readInfoFile(outputFile);
		}catch (IOException e){
			logger.error("Can't read homodeller's output file");
			return null;
		}

		HomodellerOutputResult result;
		try {
			result = getBestTemplate(hmrList);
		} catch (IOException e) {
			String message = "Could not get best template.";
			logger.error(message, e);
			throw new HomodellerException(message);
		}
		Structure structure;
		try {
			structure = readTemplateStructure(result.templatePDBID);
		} catch (IOException e) {
			String message = "Could not read template structure '"
					+ result.templatePDBID + "'.";
			logger.error(message, e);
			throw new HomodellerException(message);
		}

		String templateSeqAligned = result.databaseSeq.getSourceSymbolList().seqString();

		// The aligned template row from the Homodeller output, without its gaps, must equal the
		// template chain exactly; any difference falls back to a ClustalW alignment against the same
		// template.
		if (!structure.getChain(0).getSequence().equals(templateSeqAligned)) {
			logger.info("Template sequence does not match aligned sequence, doing own "
							+ "alignment...");
			return run(querySequenceString, result.templatePDBID);
		}


		Result modelResult = run(result.templatePDBID, structure,
				result.querySeq, result.databaseSeq);
		// Only checked when assertions are enabled; it compares the ungapped query, ignoring case.
		assert result.querySeq.getSourceSymbolList().seqString().equalsIgnoreCase(querySequenceString) : "Homodeller's query sequence doesn't match the input sequence";

		return modelResult;

	}
	private File runHomodellerProgram(String querySequenceString)
	{
		// run the homodeller program from its own directory
		String binary = getCommand();
		// The program is started with its own directory as the working directory.
		File homodellerBin = new File(binary).getParentFile().getAbsoluteFile();
		File inputFile;
		try {
			 inputFile = File.createTempFile("homodeller_input", ".in");
			inputFile.deleteOnExit();
			PrintWriter inputWriter = new PrintWriter(inputFile);
			inputWriter.println(querySequenceString
					.replaceAll("(\\w{50})", "$1\n"));
			inputWriter.close();

		} catch (IOException e) {
			logger.error("Cannot write temp file", e);
			return null;
		}

		try {

			String[] command = new String[] { getCommand(), inputFile.getPath() };
			Process process = Runtime.getRuntime().exec(command, null, homodellerBin);
			// Both outputs are read while the process runs, so it cannot block on a full pipe;
			// they are only reported on a non-zero exit.
			final StringBuilder stderr = new StringBuilder();
			final BufferedReader errorReader = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			Thread errorThread = new Thread() {
				public void run() {
					String temp;
					try {
						while ((temp = errorReader.readLine()) != null) {
							stderr.append(temp).append('\n');
						}
					} catch (IOException e) {
						logger.warn("Cannot read homodeller's errors", e);
					}
				}
			};
			errorThread.start();
			StringBuilder stdout = new StringBuilder();
			BufferedReader processOutput = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String temp;
			while ((temp = processOutput.readLine()) != null) {
				stdout.append(temp).append('\n');
			}
			errorThread.join();
			int returnCode = process.waitFor();

			if (returnCode != 0) {
				/* Something went wrong */
				logger.error("Error: The external homodeller process did not "
						+ "complete successfully");

				/* Report the process output to the debug log */
				logger.debug("");
				logger.debug("STDERR");
				logger.debug(stderr);

				logger.debug("");
				logger.debug("STDOUT");
				logger.debug(stdout);

				return null;
			}


		}catch(IOException e){
			logger.error("Wrapper failed for " + inputFile.getPath(), e);
			return null;
		} catch (InterruptedException e) {
			logger.error("Wrapper failed for " + inputFile.getPath(), e);
			return null;
		}

		// The result file is the input path with ".out" appended, e.g. "homodeller_input123.in"
		// becomes "homodeller_input123.in.out".
		return new File(inputFile.getAbsolutePath() + ".out");

	}

	/**
	 * The Homodeller program outputs a file, and this method reads data from
	 * that file and creates
	 * <code>HomodellerOutputResult</code> objects.
	 *
	 */
	public List<HomodellerOutputResult> readInfoFile(
			File outputFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(outputFile));
		List<HomodellerOutputResult> hmrList = new ArrayList<HomodellerOutputResult>();
		try {
		String line = "";
		while (line != null) { // while there is another entry...
			HomodellerOutputResult hmr = new HomodellerOutputResult();

			// read until the next marker is found
			while ((line = reader.readLine()) != null && !line.contains("*("))
				;

			StringBuilder query = new StringBuilder();
			StringBuilder database = new StringBuilder();

			while ((line = reader.readLine()) != null) {
				if (line.contains("Title")) {
					// Keeps only the text between the first and second colon, trimmed.
					String title = line.split(":")[1];
					hmr.templatePDBID = title.trim();
				} else if (line.contains("Query Seq:")) {
					// Takes the 50 columns after an 11-character prefix; each such line must be at
					// least 61 characters long or substring throws.
					query.append(line.substring(11, 61));
				} else if (line.contains("Database.:")) {
					database.append(line.substring(11, 61));
				}

				// keep on looping until we get to the next entry
				else if (line.contains("*(")) {
					reader.reset();
					break;
				}

				// Marking after every consumed line lets reset() step back to just before the next
				// "*(" line, so the outer loop's skip finds that marker again. Lines longer than
				// the 2000-character read-ahead limit can invalidate the mark.
				reader.mark(2000); // mark the last position
			}

			// Blank columns in the report are gaps and become '-'.
			String q = query.toString().replace(" ", "-");
			String d = database.toString().replace(" ", "-");

			assert (q.length() == d.length()) : "Query and database sequences are not the same length";

			// drop trailing positions where both sequences have a gap
			char[] qArr = q.toCharArray();
			char[] dArr = d.toCharArray();

			// Trims trailing columns where both rows are gaps: q "AB--" and d "A---" give lastIdx
			// 1, so "AB" and "A-".
			int lastIdx = -1;
			for (int x = qArr.length - 1; x >= 0; x--) {
				if (qArr[x] != '-' || dArr[x] != '-') {
					lastIdx = x;
					break;
				}
			}

			q = q.substring(0, lastIdx + 1);
			d = d.substring(0, lastIdx + 1);
			assert (q.length() == d.length()) : "Query and database sequences are not the same length";

			try {
				hmr.querySeq = ProteinTools.createGappedProteinSequence(q,"QUERY");
				hmr.databaseSeq = ProteinTools.createGappedProteinSequence(d,hmr.templatePDBID);

			} catch (IllegalSymbolException e) {
				e.printStackTrace();
				continue;
			}

			hmrList.add(hmr);
		}
		} finally {
			reader.close();
		}

		return hmrList;
	}

	private HomodellerOutputResult getBestTemplate(List<HomodellerOutputResult> homodellerList) throws IOException {
		/*
		 * rank the templates based on sequence similarity, whether it is NMR
		 * (i.e. rank NMR lower), contains ligands (i.e. rank those lower)
		 */

		for (HomodellerOutputResult hmr : homodellerList) {
			// Het atoms are kept so the ligand check below can see non-amino-acid groups.
			Structure template =
					readTemplateStructure(hmr.templatePDBID, false);

			// A null template skips that entry, leaving its technique at NONE and its similarity
			// at 0.
			if(template == null){
				logger.debug("Template for " + hmr.templatePDBID + " could not be found... skipping");
				continue;
			}

			Chain templateChain = template.getChain(0);

			String technique = (String) template.getHeader().get("technique");

			if (technique.contains("NMR")) {
				hmr.technique = HomodellerOutputResult.TECHNIQUE.NMR;
			} else if (technique.contains("X-RAY")) {
				hmr.technique = HomodellerOutputResult.TECHNIQUE.XRAY;
			} else {
				hmr.technique = HomodellerOutputResult.TECHNIQUE.NONE;
			}

			for (Group g : (List<Group>) templateChain.getGroups()) {
				if (!(g instanceof AminoAcid)) {
					if (g.getPDBName().equals("CA")) {
						hmr.hasLigand = true;
						break;
					}
				}
			}

			hmr.sequenceSimilarity = HomodellerUtils.getSequenceSimilarity(
					hmr.databaseSeq.seqString(), hmr.querySeq.seqString());
		}

		// Sorts by compareTo, so the preferred template ends up at index 0.
		Collections.sort(homodellerList);

		// An empty list throws IndexOutOfBoundsException here.
		return homodellerList.get(0);
	}

	public static class HomodellerOutputResult implements
			Comparable<HomodellerOutputResult> {
		public String templatePDBID;

		public GappedSequence querySeq;
		public GappedSequence databaseSeq;
		public Structure template;

		public enum TECHNIQUE {
			NONE, NMR, XRAY
		};

		public TECHNIQUE technique = TECHNIQUE.NONE;
		public boolean hasLigand;
		public double sequenceSimilarity;

		/**
		 * Orders results by descending sequence similarity. A result without a
		 * ligand gets a bonus of 0.5 over one with; otherwise an XRAY
		 * result gets a bonus of 0.4 over an NMR result.
		 */
		public int compareTo(HomodellerOutputResult other) {
			double diff = other.sequenceSimilarity - this.sequenceSimilarity;

			if (this.hasLigand != other.hasLigand) {
				if (this.hasLigand) {
					diff = (other.sequenceSimilarity + 0.5)
							- this.sequenceSimilarity;
				} else if (other.hasLigand) {
					diff = other.sequenceSimilarity
							- (this.sequenceSimilarity + 0.5);
				}
			} else {
				// The technique bonus only applies when both results agree on hasLigand, and only
				// between NMR and XRAY; NONE never gets a bonus.
				if (this.technique != other.technique) {
					if (this.technique == TECHNIQUE.NMR
							&& other.technique == TECHNIQUE.XRAY) {
						diff = (other.sequenceSimilarity + 0.4)
								- this.sequenceSimilarity;
					} else if (this.technique == TECHNIQUE.XRAY
							&& other.technique == TECHNIQUE.NMR) {
						diff = other.sequenceSimilarity
								- (this.sequenceSimilarity + 0.4);
					}
				}
			}

			// Differences are scaled by 1000 and truncated, so a gap below 0.001 (e.g. 0.0004
			// becomes 0) counts as equal.
			return (int) (diff * 1000);
		}

		@Override
		public String toString() {
			return String.format("%.2f", this.sequenceSimilarity)
					+ ", technique = " + this.technique + ", ligand = "
					+ this.hasLigand;
		}
	}

	public static class Result implements Serializable {
		private static final long serialVersionUID = 5060456880217484557L;
		public StructureImpl model;
		public StructureImpl template;
		public String templateName;
		public GappedSequence query;
		public GappedSequence database;

		public Result(Structure m, Structure t, GappedSequence q,
				GappedSequence d, String tName) {
			template = new ProteusStructureImpl(t, false);
			model = new ProteusStructureImpl(m, false);
			database = d;
			query = q;

			templateName = tName;
		}
	}

}
