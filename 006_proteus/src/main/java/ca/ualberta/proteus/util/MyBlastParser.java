package ca.ualberta.proteus.util;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.utils.ChangeVetoException;
import org.biojava.utils.io.CountedBufferedReader;
import org.biojava.utils.io.RandomAccessReader;
import org.xml.sax.SAXException;

/**
 * MyBlastParser is used to parse the amino acid sequences from
 * the tabular PSI-BLAST results text file. 
 * 
 * TODO: This class is not very efficient at the moment 
 * and needs major clean-up.
 * 
 */
public class MyBlastParser {

	/**
	 * Parsing moves HEADER to SUMMARY to ALIGNMENT to DONE; DONE matches no case, so the rest of
	 * the file is skipped.
	 */
	enum State {HEADER, SUMMARY, ALIGNMENT, DONE};
	/**
	 * Instance fields: alignmentStart is only set while it is -1; each parse resets it and
	 * blockColumn.
	 */
	private int alignmentStart = -1;
	private int alignmentEnd= -1;
	/**
	 * Columns of the current alignment block's fragments: they start at blockColumn and are
	 * blockWidth wide, as in the query row.
	 */
	private int blockColumn = -1;
	private int blockWidth = 0;
	
	/**
	 * Upper bound for the mark read-ahead, in characters.
	 */
	private static final int STATIC_READ_AHEAD_LIMIT = 20000000;
	
	/**
	 * Parses the amino acid sequences from the given PSI-BLAST results file.
	 * 
	 * @param querySequence The query sequence.
	 * @param file The PSI-BLAST results file.
	 * @param seqList The sequence list that will be populated with the result sequences parsed
	 * from the file.
	 * @throws IllegalSymbolException
	 * @throws IOException
	 * @throws ChangeVetoException
	 * @throws SAXException
	 */
	public void parseBlastResult(Sequence querySequence, File file, 
			List<GappedSequence> seqList)
	throws IllegalSymbolException, IOException, ChangeVetoException,
	SAXException {

		if(seqList == null)
			throw new IllegalArgumentException("Can't pass in null sequence list - " +
					"this needs to be populated with the results"); 

		// Holds the full alignment string built so far for each summary ID.
		Map<String, StringBuilder> sequences = new HashMap<String, StringBuilder>();
		Map<String, String> blockSequences = new HashMap<String, String>();
		// Maps an alignment row ID to the summary ID it was matched with in the first block.
		Map<String, String> blastIDTOPDBID = new HashMap<String, String>();

		Map<String, Double> evalues = new HashMap<String, Double>();
		Map<String, Integer> scores = new HashMap<String, Integer>();
		
		Set<String> seenThisRound = new HashSet<String>();
		
		// TreeMap keeps values() in index order, so the QUERY placeholder at 0 always comes first.
		Map<Integer, String> IDs = new TreeMap<Integer, String>();
		List<Integer> toSkip = new ArrayList<Integer>();

		IDs.put(0, "QUERY");

		alignmentStart = -1;
		blockColumn = -1;
		State state = State.HEADER;
		int sequenceIndex = 0;		
		
		String line;
		
		// -----------------------------------------------------------------------
		// Check if this is an iterative blast (PSIBLAST) or not (BLASTP)
		// and set lastIteration (and the offset) accordingly. 
		// If lastIteration = -1, this is a single iteration blast
		// otherwise, it is iterative
		// -----------------------------------------------------------------------
		int lastIteration = -1;
		// A quarter of the current heap, capped; e.g. a 64 MB heap gives 16,777,216, while 256 MB
		// gives 67,108,864 and is cut to 20,000,000.
		int READ_AHEAD_LIMIT = (int)Math.min(Runtime.getRuntime().totalMemory() / 4, STATIC_READ_AHEAD_LIMIT);
		
		long offset = 0;
		
		RandomAccessReader reader = new RandomAccessReader(
				new RandomAccessFile(file.getAbsolutePath(), "r"));
		CountedBufferedReader bf = new CountedBufferedReader(reader);
				
		bf.mark(READ_AHEAD_LIMIT);

		while((line = bf.readLine()) != null) {
			// Each round header overwrites lastIteration and offset, so after the scan offset
			// points just past the header of the last round; without round headers it stays 0.
			if(line.contains("Results from round")) {
				String tmp = line.replaceFirst(".*Results from round (\\d+)", "$1");
				lastIteration = Integer.parseInt(tmp);
				offset = bf.getFilePointer();
			}
			else if(line.contains("Matrix:")) {
				// start of blast output
				break;
			}
		}
		reader.close();
		
		// A fresh reader is opened and positioned at offset so the main loop reads only the last
		// round.
		reader = new RandomAccessReader(
				new RandomAccessFile(file.getAbsolutePath(), "r"));
		bf = new CountedBufferedReader(reader);
		
		
		try {
			// A failed seek is only printed; parsing continues from wherever the reader is.
			reader.seek(offset);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		
		// -----------------------------------------------------------------------
		// Now we can (finally) actually parse the file
		// -----------------------------------------------------------------------
		
		try {
		while((line = bf.readLine()) != null) {
			switch(state) {

			case HEADER:
				if(line.contains("No hits found")) {
					state = State.DONE;
					break;
				}
				// Iterative output opens its summary with a different header line than
				// single-round output.
				if(lastIteration == -1) {
					if(line.contains("Sequences producing significant alignments")) {
						state = State.SUMMARY;
					}
				}
				else {
					if(line.contains("Sequences used in model and found again:")) {
						state = State.SUMMARY;
					}
				}
				break;

			case SUMMARY:

				// The mark set here lets the reset at the QUERY row rewind to this point.
				if(line.contains("Sequences not found previously or not previously below threshold:") ||
						line.contains("CONVERGED!")) {
					// this is the beginning of an iteration...
					// so now we've finished the summaries for the last iteration
					bf.mark(READ_AHEAD_LIMIT);
					break;
				}
								
				if(line.trim().length() > 0) {
					// Gameraa:_A_1asr_1f5pP            894   554   926    940  9e-159
					// Gameraa:_B_1DR6_1l1yO            145   536   752    935  9e-27
					
					if(lastIteration != -1 && (line.contains("QUERY") || line.startsWith("Query_"))) {
						// Rewinds to the last mark, set after the summary's closing blank line, so
						// this QUERY row is read again as the first alignment row.
						bf.reset();

						// state = ALIGNMENT then jump to that section...
						state = State.ALIGNMENT;
						sequenceIndex = 0;
						
						for(String ID: IDs.values()) {
							sequences.put(ID, new StringBuilder());
						}
						
						break;
					}
					// Splits on runs of two or more spaces; for "Gameraa:_A_1asr_1f5pP  894  554
					// 926  940  9e-159", bits is "940" and the e-value "9e-159". The ID is the
					// first word; BLAST+ may follow it with a description.
					String[] split = line.split("\\s{2,}");
					String ID = line.trim().split("\\s+")[0];
					String bits = split[split.length - 2];
					String evalue = split[split.length - 1];
					// An e-value such as "e-100" has no leading digit; prefixing 1 gives "1e-100"
					// for Double.valueOf.
					if(evalue.startsWith("e"))
						evalue = "1" + evalue;
					
					// A repeated ID still takes an index so later rows stay matched by position;
					// that index goes into toSkip and its alignment rows are dropped.
					if(IDs.containsValue(ID)) {
						// we've already seen this
						sequenceIndex ++;
						toSkip.add(sequenceIndex);
					}
					else {
						sequenceIndex ++;
						IDs.put(sequenceIndex, ID);
						evalues.put(ID, Double.valueOf(evalue));
						// BLAST+ prints bit scores with decimals, such as "37.7".
						scores.put(ID, (int) Math.round(Double.parseDouble(bits)));
					}
					
				}
				else {
					// this is an empty line, means we're done the summaries
					if(IDs.size() > 1) {
						// Reached only when IDs holds more than the QUERY placeholder; iterative
						// output just marks and waits for the QUERY row, single-round output
						// switches to ALIGNMENT at once.
						if(lastIteration != -1) {
							bf.mark(READ_AHEAD_LIMIT);
						}
						else {
							state = State.ALIGNMENT;
							sequenceIndex = 0;
							// Every ID needs a builder here, or fillBlocks throws
							// NullPointerException.
							for(String ID: IDs.values()) {
								sequences.put(ID, new StringBuilder());
							}
						}
					}
				}
				break;

			case ALIGNMENT:
				// Any of these lines ends the parse; nothing after it is read.
				if(line.contains("Database:") || line.matches("Searching.*done")
						|| line.contains("No hits found") || line.startsWith("Lambda")) {
					// this is the end of the hits (could be another iteration, 
					// but we don't actually care!
					state = State.DONE;
					// Appends each ID's fragment of the last block; an ID missing from it gets
					// gaps.
					fillBlocks(IDs, sequences, blockSequences);
					break;
				}
								
				if(line.trim().length() > 0) {
					// 58 AVYVADSLTGAgsgtsVR................................. 57
					// 2   A~~....~~L~DNl~sXidggkvaedsvglrDtt~TFvvagTGLLGsylGlalldaGh
					String[] split = line.split("\\s+");
					// IDs -> sequences
	
					String ID = split[0];
					String sequencefrag;
					
					// Four fields are read as ID, start, fragment, end; for the query, start is
					// kept from its first row and end from its latest, giving the aligned span of
					// the query. The query row also fixes the columns of the block's fragments:
					// BLAST+ leaves blanks where a row has no residue.
					if(isQuery(ID) && split.length == 4) {
						blockColumn = line.indexOf(split[2], line.indexOf(split[1], ID.length()) + split[1].length());
						blockWidth = split[2].length();
					}
					if(blockColumn >= 0) {
						sequencefrag = String.format("%-" + blockWidth + "s", line.length() > blockColumn
								? line.substring(blockColumn, Math.min(line.length(), blockColumn + blockWidth)) : "")
								.replace(' ', '-');
						if(isQuery(ID)) {
							if(alignmentStart == -1)
								alignmentStart = Integer.parseInt(split[1]);
							alignmentEnd = Integer.parseInt(split[3]);
						}
					}
					else if(split.length == 4) {
						// this is a normal aligned split
						sequencefrag = split[2];
						if(isQuery(ID)) {
							if(alignmentStart == -1)
								alignmentStart = Integer.parseInt(split[1]);
							alignmentEnd = Integer.parseInt(split[3]);
						}
					}
					else if(split.length >= 2) {
						// TODO: This shouldn't need to be necessary...
						sequencefrag = split[1];
					}
					else {
						// A row with a single field has no fragment to read.
						throw new IllegalStateException("Error parsing line (state = " + state + ")\n" + line);
					}
					
					// A row labelled with a summary ID belongs to it. Otherwise rows map to
					// summary IDs by position in the block: sequenceIndex counts distinct row IDs
					// seen so far, starting at 0 for QUERY.
					if(IDs.containsValue(ID)) {
						blastIDTOPDBID.put(ID, ID);
					}
					if(!toSkip.contains(sequenceIndex) || blastIDTOPDBID.containsKey(ID)) {
						// map each BLAST ID to the sequence ID it was first seen with
						String sequenceID;
						
						// The first block fixes each row ID's summary ID; later blocks look it up
						// by row ID, not by position.
						if(!blastIDTOPDBID.containsKey(ID)) {
							sequenceID = IDs.get(sequenceIndex);
							blastIDTOPDBID.put(ID, sequenceID);
						}
						else {
							sequenceID = blastIDTOPDBID.get(ID);
						}
						
						assert sequenceID != null;
						assert sequences.containsKey(sequenceID);
						
						// A second row of the same hit in a block adds its residues to the first.
						String previous = blockSequences.get(sequenceID);
						if(previous != null && previous.length() == sequencefrag.length()) {
							char[] merged = previous.toCharArray();
							for(int k = 0; k < merged.length; k++) {
								if(merged[k] == '-')
									merged[k] = sequencefrag.charAt(k);
							}
							sequencefrag = new String(merged);
						}
						blockSequences.put(sequenceID, sequencefrag);
					}
					
					// The index moves on once per distinct row ID in a block, so a repeated row ID
					// in the same block reuses its slot.
					if(!seenThisRound.contains(ID)) {
						sequenceIndex ++;
						seenThisRound.add(ID);
					}
					
				}
				else {
					// this is an empty line, means we're done this iteration's alignments
					fillBlocks(IDs, sequences, blockSequences);
					// Each block starts matching from index 0 again.
					sequenceIndex = 0;
					seenThisRound.clear();
				}
				break;
			}
		}
		} finally {
			bf.close();
		}

		assert state == State.DONE : "Did not finish parsing: left in state: "
				+ state + "\n line = " + line;

		blockSequences.clear();

		// With no sequences built, seqList is left unchanged.
		if(sequences.size() == 0)
			return;
		
		createAlignment(sequences, seqList);

		ensureQueryLength(querySequence, seqList);
		
		// TODO: Do we need evalues and scores??
		for(GappedSequence seq: seqList) {
			// Both maps are keyed by summary ID; a name with no summary entry, such as the QUERY
			// placeholder, gets null.
			seq.getAnnotation().setProperty("e-value", evalues.get(seq.getName()));
			seq.getAnnotation().setProperty("score", scores.get(seq.getName()));
		}
	}

	private boolean isQuery(String ID) {
		// The query row may be named "QUERY", "1_0" or, by BLAST+, "Query_1".
		return ID.equals("QUERY") || ID.equals("1_0") || ID.startsWith("Query_");
	}

	/**
	 * Takes the parsed BLAST results alignments and determines whether they need
	 * to be extended to cover the full length of the query sequence.
	 * 
	 * It extends the alignments that cannot be aligned with the hit.
	 * 
	 * @param querySequence
	 * @param seqList
	 * @throws IllegalSymbolException 
	 */
	private void ensureQueryLength(Sequence querySequence, List<GappedSequence> seqList) throws IllegalSymbolException {
		GappedSequence gappedQuery = null;
		int gapPosition = -1;
		int i = 0;
		for(GappedSequence gs: seqList) {
			if(isQuery(gs.getName())) {
				gappedQuery = gs;
				gapPosition = i;
				break;
			}
			i++;
		}
		
		assert gappedQuery != null : "Can't find query sequence in BLAST result list";
		
		// If the gapped query sequence does not match the original query sequence,
		// we need to fix the blast results
		if(gappedQuery.getSourceSymbolList().length() != querySequence.length()) {
			assert alignmentStart != -1 : "AlignmentStart never got assigned";
			
			// Create a new blunt-gapped query sequence
			String prefix = querySequence.seqString().substring(0, alignmentStart-1);
			String suffix = querySequence.seqString().substring(alignmentEnd);
			String newQuery = prefix + gappedQuery.seqString() + suffix;
			
			assert newQuery.replace("-","").replace("~", "").equals(querySequence.seqString());
			
			GappedSequence newGappedQuery = ProteinTools.createGappedProteinSequence(newQuery,"QUERY");

			
			// In that example 100 - 80 = 20 residues are added.
			int addedLength = querySequence.length() - gappedQuery.getSourceSymbolList().length();
			final String gappedQueryString = newGappedQuery.seqString();
			
			int offset = 0;
			int numResidues = 0;
			// Counts the columns before residue alignmentStart + 1; '~' counts as a residue here,
			// only '-' does not. With no gaps in the prefix, offset is 11 in the example.
			for (int seqIndex = 0; seqIndex < gappedQueryString.length(); seqIndex++) {
				if (gappedQueryString.charAt(seqIndex) != '-')
					numResidues++;
				if(numResidues > alignmentStart)
					break;
				offset++;
			}
			for(GappedSequence gs: seqList) {
				// Adds offset - 1 leading gaps for the prefix and the rest as trailing gaps: 10
				// and 20 - 10 = 10 in the example.
				gs.addGapsInView(1, offset-1);
				gs.addGapsInView(gs.length()+1, addedLength-(offset-1));
				// Fix the number of trailing gaps
				while(gs.length() > newGappedQuery.length())
					gs.removeGap(gs.length());
				// Every sequence must now have the new query's length.
				assert gs.length() == newGappedQuery.length();
			}
			// reset the gapped query
			seqList.set(gapPosition, newGappedQuery);
		}
	}

	/**
	 * Requires a builder in sequences for every ID in IDs.
	 */
	private void fillBlocks(Map<Integer, String> IDs,
			Map<String, StringBuilder> sequences,
			Map<String, String> blockSequences) {
		for(String ID: IDs.values()) {
			String seqFrag = blockSequences.get(ID);
			// A hit with no row in this block has no residue in its columns.
			if(seqFrag == null) {
				seqFrag = String.format("%" + Math.max(1, blockWidth) + "s", "").replace(' ', '-')
						.substring(0, blockWidth);
			}
			sequences.get(ID).append(seqFrag);
		}
		blockSequences.clear();
		// A further blank line or the end adds nothing until the next block's query row.
		blockWidth = 0;
	}
	
	
	/**
	 * Only sequences as long as the longest one are kept; shorter ones are dropped. Output order
	 * follows HashMap key order, not file order.
	 */
	private void createAlignment(
			Map<String, StringBuilder> sequences, List<GappedSequence> seqList) 
		throws IllegalSymbolException {
			
		int length = 0;
		for(String ID: sequences.keySet()) {
			length = Math.max(length, (int)sequences.get(ID).length());
		}
		
		for(String ID: sequences.keySet()) {
			String seqStr = sequences.get(ID).toString();
			if(seqStr.length() >= length) {
				// create an aligned sequence
				GappedSequence gapped;

				gapped = ProteinTools.createGappedProteinSequence(seqStr, ID);
				seqList.add(gapped);
			}
		}
	}

	


	/**
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// Stand-alone run that fetches one structure from a local database, runs PSI-BLAST on it
		// and prints the aligned hits.
		StructureDB db = new StructureDB("vadarEVA.db", StructureDB.MODE.READ);
		try {
			Sequence seq = db.getSequence("1a47");
			
			BlastSettings settings = new BlastSettings();
			settings.setSequence(seq);
			settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
			settings.setEvalue(0.001);
			settings.setDatabase(Config.getConfig().getStringValue("PDB"));
			settings.setAlignmentView(BlastSettings.ALIGNMENT_VIEW.BLUNT_ENDS);
			
			BlastRunner blastRunner = new BlastRunner(settings);
			
			
			blastRunner.run();
			
			List<GappedSequence> blastSequences = blastRunner.getAlignedResult();
			
			System.out.println("BlastP results: ");
			for(GappedSequence sequence: blastSequences) {
				System.out.println(sequence.getName() + ": " + sequence.seqString());
			}
		} catch (BioException e) {
			e.printStackTrace();
		}
	}
}
