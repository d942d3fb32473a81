/*
 * Renders protein sequences, their per-residue structure annotation, their scores and their
 * alignments to homologs, either as HTML fragments or as plain text. Output is cut into blocks of
 * SEQ_LEN columns, and most blocks are labelled with a start and an end position. Structure
 * strings go through formatPrediction, which opens a new font run with a getColor colour wherever
 * the code changes. Plain-text variants either build text directly or render the HTML and strip it
 * with convertToPlainText, so any tag or entity added to the HTML must also be handled there.
 * cleanSequence lets formatPrediction recover when a symbol list cannot be turned into a string.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.sequence.GappedStructureAnnotatedSequence;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ProteusTools;

import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

public class ProteusFormatter {
	/**
	 * Width of every output block in columns or residues. Some methods use it with 1-based
	 * inclusive ends and others with 0-based exclusive ends.
	 */
	private static final int SEQ_LEN = 60;

	/**
	 * Colour values placed directly into font color attributes, chosen per structure code by
	 * getColor.
	 */
	public static final String BETA_COLOR = "blue";	
	public static final String HELIX_COLOR = "red";
	public static final String TM_COLOR = "green";
	public static final String DEFAULT_COLOR = "black";
	public static final String CLEAVAGE_SITE_COLOR = "#8000FF";
	public static final String SIGNAL_COLOR = "#FF00FF";
	
	/**
	 * Each block has a residue line, a coloured structure line and, only when printScore is set
	 * and the sequence is a ScoreAnnotatedSequence, a score line. For example, with 130 residues
	 * the blocks cover 1–60, 61–120 and 121–130, and the last line ends with " 130".
	 */
	public static String printFormattedSequence(StructureAnnotatedSequence sequence, boolean isTM, boolean isBBTM, boolean printScore) {
		assert sequence != null;
		
		StringBuilder result = new StringBuilder("<font color = \""+"black"+"\">");
		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		_space = _space.intern();

		for (int j = 1; j <= sequence.length(); j += SEQ_LEN) {
			result.append("<code>");
			// Pads the start position so the label is always six characters wide below 10000. For
			// example, 61 gives two &nbsp;, then "61", a space and one &nbsp;.
			if (j < 10)
				result.append("&nbsp;&nbsp;&nbsp;"+j+" &nbsp;");
			else if (j < 100)
				result.append("&nbsp;&nbsp;"+j+" &nbsp;");
			else if (j < 1000)
				result.append("&nbsp;"+j+" &nbsp;");
			else if (j < 10000)
				result.append(j+" &nbsp;");
			
			// 1-based inclusive end of the block, cut back to the sequence length for the last
			// block.
			int length = j+SEQ_LEN-1;
			if (sequence.length() < length) {
				length = sequence.length();
			}

			result.append("<font color = \""+"black"+"\">" + sequence.subStr(j, length) + " " + length+ "</font><br>\n");
			
			result.append(_space);
			result.append("</code>");
			result.append("<code>\n"+formatPrediction(sequence.getStructureAnnotation().subList(j, length), isTM, isBBTM) + "\n</code>\n");

			if(printScore && sequence instanceof ScoreAnnotatedSequence) {
				result.append("<code>"+_space + " ");
				// The score string is 0-based with one character per residue, so the 1-based block
				// j..length maps to substring(j - 1, length).
				result.append(formatScore(((ScoreAnnotatedSequence) sequence).getScoresAsStr().substring(j - 1, length)));
				result.append("</code><br>\n");
			}
			result.append("<br>\n");
		}
		return result.toString();
	}

	private static String formatScore(String score) {
		return score;
	}

	/**
	 * Escapes the five HTML-special characters in a single pass, so an '&' produced by an earlier
	 * replacement is never escaped again.
	 */
	private static String escapeHtml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * The match is case-sensitive. After uppercaseStructure, the only lowercase code left is the
	 * 'c' that follows an 'S', so it gets the cleavage colour. B and T share the transmembrane
	 * colour.
	 */
	private static String getColor(char residue) {
		switch (residue) {
		case 'H':
			return HELIX_COLOR;
		case 'E':
			return BETA_COLOR;
		case 'B':
			return TM_COLOR;
		case 'T':
			return TM_COLOR;
		case 'S':
			return SIGNAL_COLOR;
		case 'c':
			return CLEAVAGE_SITE_COLOR;
		default:
			return DEFAULT_COLOR;
		}

	}

	/**
	 * If seqString fails, for example because a symbol has no token, cleanSequence swaps such
	 * symbols for the gap symbol and the call is tried once more. Any exception after that,
	 * including one thrown by the String overload, is printed, and "" is returned.
	 */
	public static String formatPrediction(SymbolList structure, boolean isTM, boolean isBBTM) {
		try {
			// If the symbols can't be rendered, retry with unknown symbols replaced by gaps.
			String structureStr = null;
			
			try {
				structureStr = structure.seqString();
			} catch(Exception e) {
				structure = cleanSequence(structure);
				structureStr = structure.seqString();
				
			}
			
		
			return formatPrediction(structureStr, isTM, isBBTM);
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * The input must not be empty, because charAt(0) is read first. When isTM is set, each
	 * character goes through getTMResidue, which throws for codes it does not list.
	 */
	private static String formatPrediction(String structureStr, boolean isTM, boolean isBBTM) {
		structureStr = uppercaseStructure(structureStr, isBBTM);
	
		StringBuilder result = new StringBuilder();

		char firstChar = structureStr.charAt(0);
		// The first character opens the first run outside the loop, so the loop can always compare
		// a character with the one before it. For example, "HHHEE" gives a red run HHH followed by
		// a blue run EE.
		result.append("<font color = \""+getColor(firstChar)+"\">" + (isTM ? getTMResidue(firstChar) : firstChar));
		for (int i = 1; i < structureStr.length(); i++) {
			char residue = structureStr.charAt(i);
			char previous = structureStr.charAt(i-1);
			// A new font tag is opened only when the code changes, so a run of equal codes shares
			// one tag.
			if (residue != previous) {
				result.append("</font><font color = \""+getColor(residue)+"\">");
			}

			if (isTM) {
				result.append(getTMResidue(residue));
			} else {
				result.append(residue);
			}
			if (i % SEQ_LEN == 0) {
				result.append("\n");
			}
		}
		
		result.append("<br>");
		result.append("</font>\n");
		return result.toString();
	}
	

	private static String uppercaseStructure(String structureStr, boolean isBBTM) {
		// Everything is uppercased, and then each "SC" pair gets its lowercase c back so it can
		// keep the cleavage colour. For example, "ssc" becomes "SSC" and then "SSc".
		structureStr = structureStr.toUpperCase();
		structureStr = structureStr.replace("SC", "Sc");
		return structureStr;
	}

	/**
	 * Returns each listed code unchanged and turns a space into '-'. Any other character throws
	 * IllegalArgumentException, which aborts the whole rendering.
	 */
	private static char getTMResidue(char residue) {
		switch (residue) {
		case ' ':
			return '-';
		case '-':
			return residue;
		case 'C':
			return 'C';
		case 'S':
			return 'S';
		case 'B':
			return 'B';
		case 'T':
			return 'T';
		case 'H':
			return 'H';
		case 'E':
			return 'E';
		case 'c':
			return 'c';
		case '~':
			return residue;
		default:
			throw new IllegalArgumentException(residue+" not implemented");
		}
	}


	public static String printSequence(Sequence sequence) {
		String seqString = sequence.seqString();
		return printSequence(seqString);
	}

	/**
	 * Uses 0-based exclusive ends: i = 0, 60, 120 and so on, each cut to the string length. Every
	 * chunk ends with <br>, and an empty string gives "".
	 */
	public static String printSequence(String seqString) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < seqString.length(); i += SEQ_LEN) {
			int length = i + SEQ_LEN;
			if (seqString.length() < length) {
				length = seqString.length();
			}
			result.append(seqString.substring(i, length));
			result.append("<br>\n");
		}
		return result.toString();
	}

	

	/**
	 * The text is escaped first, then the identifier between "gi|" and the next '|' becomes a link
	 * to the NCBI protein viewer. For "gi|12345|ref": start = 2 (the '|'), end = 8, link =
	 * "12345". Characters 3..8 are removed and the anchor is inserted at 3. If no closing '|'
	 * exists, only the escaped text is returned.
	 */
	public static String formatDescription(String description) {
		description = escapeHtml(description);
		if (description.indexOf("gi|") == -1)
			return description;

		StringBuilder result = new StringBuilder(description);
		int start = description.indexOf("gi|") + 2;
		int end = description.indexOf("|", start + 1);
		if (end == -1)
			return description;
		String link = description.substring(start + 1, end);

		result.delete(start + 1, end);
		result.insert(start + 1, "<a href=\""
				+ "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=protein&val=" + link + "\">" + link + "</a>");

		return result.toString();
	}

	

	/**
	 * Pairwise view: columns where both rows are gaps are removed first. Then each block shows the
	 * query with its column label and end column, the homolog with a five-character name in the
	 * first block, and the homolog's coloured structure.
	 */
	public static String printAlignment(GappedStructureAnnotatedSequence query, GappedStructureAnnotatedSequence homolog,
			boolean isTM, boolean isBBTM) {
		String querySeq = query.seqString();
		query.getStructureAnnotation();
		String homologSeq = homolog.seqString();
		SymbolList homologStruct = homolog.getStructureAnnotation();
		
		StringBuilder result = new StringBuilder();
		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";

		
		// Drop columns where both sequences have a gap (- or ~).
		StringBuilder buf1 = new StringBuilder(); // query
		StringBuilder buf2 = new StringBuilder(); // homolog
		List<Symbol> structBuf = new ArrayList<Symbol>(); // homolog structure
		// Past the end of the shorter string, a gap is assumed.
		for (int i = 0; i < Math.max(querySeq.length(), homologSeq.length()); i++) {
			char qChar = i < querySeq.length() ? querySeq.charAt(i) : '-';
			char hChar = i < homologSeq.length() ? homologSeq.charAt(i) : '-';
			if ((qChar == '-' || qChar == '~') && (hChar == '-' || hChar == '~')) {
				// don't copy
			} else {
				buf1.append(qChar);
				buf2.append(hChar);
				// SymbolList is 1-based, so column i reads symbolAt(i + 1). Columns past the end
				// of the structure get the alphabet's gap symbol, which keeps the structure row as
				// long as the two sequence rows.
				structBuf.add(i < homologStruct.length() ? homologStruct.symbolAt(i + 1) : homologStruct.getAlphabet().getGapSymbol());
			}
		}
		querySeq = buf1.toString();
		homologSeq = buf2.toString();
		// Rebuilds the structure from the kept columns in the same alphabet, so it stays aligned
		// with the trimmed rows.
		homologStruct = new SimpleSymbolList(structBuf.toArray(new Symbol[structBuf.size()]), structBuf.size(), homologStruct.getAlphabet());

		for (int i = 0; i < Math.max(querySeq.length(), homologSeq.length()); i += SEQ_LEN) {

			// Print out the query
			int j = i+1;
			// Later blocks are labelled with the alignment column number (j = i + 1), not with a
			// residue count.
			if (i == 0)
				result.append("<b>QUERY</b>\n");
			else
			if (j < 10)
				result.append("&nbsp;&nbsp;&nbsp;"+j+" &nbsp;");
			else if (j < 100)
				result.append("&nbsp;&nbsp;"+j+" &nbsp;");
			else if (j < 1000)
				result.append("&nbsp;"+j+" &nbsp;");
			else if (j < 10000)
				result.append(j+" &nbsp;");

			
			int length = i + SEQ_LEN;
			if (querySeq.length() < length) {
				length = querySeq.length();
			}

			result.append(querySeq.substring(i, length));
			result.append(" " + length);
			
			result.append("<br>\n");
			
			if (i == 0) {
				String name = homolog.getName();
				// Names are fitted to five characters. Longer names are cut, and shorter ones get
				// one &nbsp; added.
				if(name.length()>5) {
					name = escapeHtml(name.substring(0, 5));
				} else if (name.length() < 5) {
					name = escapeHtml(name) + "&nbsp;";
				} else {
					name = escapeHtml(name);
				}
				result.append("<b>"+name+"</b>\n"); 
			}
			
			else {
				result.append(_space);
			}

			// Print out the homolog
			if (homologSeq.length() < length) {
				length = homologSeq.length();
			}
			result.append(homologSeq.substring(i, length));
			result.append("<br>\n");
			result.append(_space);

			// subList(i + 1, length) is the 1-based inclusive form of the 0-based substring(i,
			// length) used for the rows above.
			result.append(formatPrediction(homologStruct.subList(i + 1, length), isTM, isBBTM));

			result.append("<br><br>\n");
		}

		return result.toString();
	}
	
	/**
	 * Pads a string with the padding string
	 * 
	 * @param str
	 *            The string to pad
	 * @param length
	 *            The length of the new string. Negative to pad left.
	 * @param pad
	 *            The padding string
	 * @return The padded string
	 */
	public static String pad(Object str, int length, String pad) {
		String padding = "";
		// len is the number of pad copies needed. For example, pad("7", -3, "0") gives len 2 and
		// returns "007", and pad("ab", 3, ".") returns "ab.". With a multi-character pad the
		// result can be longer than length.
		int len = Math.abs(length) - str.toString().length();
		if (len < 1)
			return str.toString();
		for (int i = 0; i < len; i++) {
			padding = padding + pad;
		}

		return length < 0 ? padding + str : str + padding;
	}

	
	/**
	 * Multiple alignment view. Every 'X' counts as a gap. The query and all homologs are trimmed
	 * to a common set of columns, then printed in blocks where the query is labelled by residue
	 * counts and each homolog has a name line, a residue row and a structure row. With an empty
	 * homolog list no query column is ever recorded, so the result is "".
	 */
	public static String printAlignment(GappedStructureAnnotatedSequence query, List<GappedStructureAnnotatedSequence> alignedHomologs,
			boolean isTM, boolean isBBTM) {
		
		String querySeq = query.seqString().replace('X', '-');
		String queryStruct = query.getStructureAnnotation().seqString().replace('X', '-');
		
		StringBuilder result = new StringBuilder();
		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; ";
		
		
		List<String> alignedHomologStrings = new ArrayList<String>();
		List<String> alignedStructStrings = new ArrayList<String>();
		for(GappedStructureAnnotatedSequence sequence : alignedHomologs) {
			alignedHomologStrings.add(sequence.seqString().replace('X', '-'));
			alignedStructStrings.add(sequence.getStructureAnnotation().seqString().replace('X', '-'));
		}
		
		StringBuilder queryStringBuffer = new StringBuilder(); // query
		StringBuilder queryStructStringBuffer = new StringBuilder();
		
		StringBuilder[] bufList = new StringBuilder[alignedHomologStrings.size()];
		StringBuilder[] structBufList = new StringBuilder[alignedHomologStrings.size()];
		
		// Produce final strings for the alignment, stopping at the end of the shortest homolog
		for (int i = 0; i < querySeq.length(); i++) {
			// Set when any homolog has run out at column i. The loop then stops after this column.
			// Homologs handled before the short one have already taken column i, so rows can
			// differ in length by one.
			boolean done = false;
			for(int seqID=0; seqID<alignedHomologStrings.size(); seqID++) {
				if(bufList[seqID] == null) {
					bufList[seqID] = new StringBuilder();
				}
				if(structBufList[seqID] == null) {
					structBufList[seqID] = new StringBuilder();
				}
				char qChar = querySeq.charAt(i);
				// The structure string is read at the same index as the sequence, so each
				// structure must be at least as long as its sequence.
				char qStructChar = queryStruct.charAt(i);
				
		
				String seqString = alignedHomologStrings.get(seqID);				
				String structString = alignedStructStrings.get(seqID);
				
				if(i >= seqString.length()) {
					done = true;
				} else {
					char hChar = seqString.charAt(i);
					char sChar = structString.charAt(i);		
				
					// The query column is recorded once, together with the first homolog
					if(seqID == 0) {					
						queryStringBuffer.append(qChar);
						queryStructStringBuffer.append(qStructChar);
					}
					bufList[seqID].append(hChar);
					structBufList[seqID].append(sChar);
				}
			}
			if(done) {
				break;
			}
			
		}
		
		// The trimmed rows replace the originals, so from here on every index refers to the
		// trimmed columns.
		alignedHomologStrings.clear();
		for(StringBuilder buf : bufList) {
			alignedHomologStrings.add(buf.toString());
		}
		
		alignedStructStrings.clear();
		for(StringBuilder buf : structBufList) {
			alignedStructStrings.add(buf.toString());
		}
		

		querySeq = queryStringBuffer.toString();
	

		for (int i = 0; i < querySeq.length(); i += SEQ_LEN) {

			// Print out the query
			
			if (i == 0)
				result.append("<b>QUERY</b>\n");
			else {
				// Counts non-gap query characters in columns 0..i, so the label is the residue
				// number at the block's first column. Gap columns are not counted.
				int resCount = 0;
				for(int k=0; k<i+1; k++) {
					if(!ProteusTools.isGap(querySeq.charAt(k))) {
						resCount++;
					}
				}
			
				if (resCount < 10)
					result.append("&nbsp;&nbsp;&nbsp;"+resCount+" &nbsp;");
				else if (resCount < 100)
					result.append("&nbsp;&nbsp;"+resCount+" &nbsp;");
				else if (resCount < 1000)
					result.append("&nbsp;"+resCount+" &nbsp;");
				else if (resCount < 10000)
					result.append(resCount+" &nbsp;");
			}
			
			int length = i + SEQ_LEN;
			if (querySeq.length() < length) {
				length = querySeq.length();
			}

			result.append(querySeq.substring(i, length));
			
			// The end label counts residues through the block's last column. For example, with a
			// query of "AC-D", the label is 3.
			int resCount = 0;
			for(int k=0; k<length; k++) {
				if(!ProteusTools.isGap(querySeq.charAt(k))) {
					resCount++;
				}
			}
			result.append(" " + resCount);
			result.append("<br>\n");

			// Print out the homologs
			for(int seqId = 0; seqId < alignedHomologs.size(); seqId++) {
				String name = alignedHomologs.get(seqId).getName();
				if(name.length()>5) {
					name = escapeHtml(name.substring(0, 5));
				} else if (name.length() < 5) {
					name = escapeHtml(name) + "&nbsp;";
				} else {
					name = escapeHtml(name);
				}
				result.append("<b>"+name+"</b>\n");
				// length is cut to this homolog's row, and the shorter value carries over to later
				// homologs in the same block.
				if (alignedHomologStrings.get(seqId).length() < length) {
					length = alignedHomologStrings.get(seqId).length();
				}
				// A row that ends before this block still gets its name, but no residues or
				// structure.
				if(i < length) {
					result.append(alignedHomologStrings.get(seqId).substring(i, length).replace('X', '-'));
					result.append("<br>\n");
					result.append(_space);
					
					// Structure gaps are written as '~' before formatting. getTMResidue passes '~'
					// through unchanged, and getColor gives it the default colour.
					result.append(formatPrediction(alignedStructStrings.get(seqId).substring(i, length).replace('-', '~'), isTM, isBBTM));
				}
			}
			result.append("<br><br>\n");
		}

		return result.toString();
	}

	
	/**
	 * The result starts with one extra space, which is added in front of the stripped text.
	 */
	public static String printAlignmentPlainText(GappedStructureAnnotatedSequence query,
			List<GappedStructureAnnotatedSequence> alignedHomologs, boolean isTM, boolean isBBTM) {
		// Call the HTML version
		String s = printAlignment(query, alignedHomologs, isTM, isBBTM);
		
		// Strip out the markup
		s = " " + convertToPlainText(s);
		return s;
	}


	/**
	 * This calls the String overload directly, so an empty string or a code that getTMResidue
	 * rejects throws an exception here instead of giving "".
	 */
	public static String formatPredictionPlainText(String structureStr, boolean isTM, boolean isBBTM) {
		// Call the HTML version
		String s = formatPrediction(structureStr, isTM, isBBTM);

		// Strip out the markup
		s = convertToPlainText(s);

		return s;
	}

	/**
	 * Order matters. Source newlines become spaces before <br> becomes a newline, so only the
	 * markup's breaks survive. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" and not "<".
	 */
	public static String convertToPlainText(String s) {
		// Strip out the markup
		s = s.replace("\n", " ");

		s = s.replace("&nbsp;", " ");
		s = s.replace("<br>", "\n");
		s = s.replace("</br>", "\n");
		s = s.replace("<b>", "");
		s = s.replace("</b>", "");
		s = s.replace("<code>", "");
		s = s.replace("</code>", "");

		// get rid of font tags
		s = s.replaceAll("<font[^>]*>", "");
		s = s.replace("</font>", "");

		// Entities are decoded only after all tags are gone, so a decoded '<' cannot be mistaken
		// for markup.
		s = s.replace("&lt;", "<");
		s = s.replace("&gt;", ">");
		s = s.replace("&quot;", "\"");
		s = s.replace("&#39;", "'");
		s = s.replace("&amp;", "&");
		return s;
	}

	/**
	 * Adds an overlap row that shows '*' wherever a query residue lines up with a residue in at
	 * least one homolog. Homologs named "QUERY" are skipped. The ungapped query must be as long as
	 * sequence, because the overlap row is cut with the same block bounds. With no other homologs,
	 * the overlap row stays empty and the first substring throws StringIndexOutOfBoundsException.
	 */
	public static String printFormattedSequenceWithHomologyIndicator(ScoreAnnotatedSequence sequence,
			GappedStructureAnnotatedSequence gappedQuery, List<GappedStructureAnnotatedSequence> gappedHomologs,
			Boolean isTM, Boolean isBBTM) {
		assert sequence != null; //This is a score annotated sequence, and not a gapped sequence.

		String query = gappedQuery.seqString();
		List<String> homologs = new ArrayList<String>(gappedHomologs.size());
		for(GappedStructureAnnotatedSequence s : gappedHomologs) {
			if(s.getName().equals("QUERY")) {
	 		// Do nothing.
			} else {
				String element = s.seqString();
				element = element.replaceAll("X", "-");
				homologs.add(element);
			}
		}
		
		
		query = query.replaceAll("X", "-");
	
		StringBuilder querySequenceBuffer = new StringBuilder(); 
		StringBuilder homologBuffer = new StringBuilder(); 
		
		// Drops columns where the query is a gap, so every row keeps the same columns and the
		// overlap row has one character per query residue. The trimmed query is recorded only
		// during the first homolog's pass. Past the end of a row, a gap is assumed.
		for(int seqID=0; seqID<homologs.size(); seqID++) {
			// Reused for each homolog, so it must be cleared before the next row is built.
			homologBuffer.setLength(0);
			for (int i = 0; i < Math.max(query.length(), homologs.get(seqID).length()); i++) {
				char qChar = i < query.length() ? query.charAt(i) : '-';
				char hChar = i < homologs.get(seqID).length() ? homologs.get(seqID).charAt(i) : '-';
				if (qChar == '-' || qChar == '~') {
				} else {
					if(seqID == 0) {					
						querySequenceBuffer.append(qChar);
					}
					homologBuffer.append(hChar);
				}
			}
			homologs.set(seqID, homologBuffer.toString());
		}
		
		
		query = querySequenceBuffer.toString();
		StringBuilder overlappingRegions = new StringBuilder();
		for (int i = 0; i < query.length(); i++) {
			char character = ' ';
			for(String homolog : homologs) {
				// After trimming, the query has no gap characters. The test mainly checks the
				// homolog: a column gets '*' as soon as one homolog has a residue there, and a
				// homolog that is too short counts as a gap.
				if (query.charAt(i) == '-' || query.charAt(i) == '~'  || homolog.length() <= i || homolog.charAt(i) == '-' || homolog.charAt(i) == '~') {
					character = ' ';
				} else {
					character = '*';
					break; //build up overlap
				}
			}
			overlappingRegions.append(character);
		}

		StringBuilder result = new StringBuilder("<font color = \""+"black"+"\">");
		String _space = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		_space = _space.intern();

		for (int j = 1; j <= sequence.length(); j += SEQ_LEN) {

			result.append("<code>");
			if (j < 10)
				result.append("&nbsp;&nbsp;&nbsp;"+j+" &nbsp;");
			else if (j < 100)
				result.append("&nbsp;&nbsp;"+j+" &nbsp;");
			else if (j < 1000)
				result.append("&nbsp;"+j+" &nbsp;");
			else if (j < 10000)
				result.append(j+" &nbsp;");

			int length = j+SEQ_LEN-1;
			if (sequence.length() < length) {
				length = sequence.length();
			}

			// The overlap row has one character per query residue, so it takes the same 0-based
			// slice as the scores.
			String overlapStr = overlappingRegions.substring(j-1, length);
			// Spaces become &nbsp; so the browser keeps blank columns instead of collapsing them.
			overlapStr = overlapStr.replaceAll(" ", "&nbsp;");
			result.append("<font color = \""+"black"+"\">" + overlapStr+ " " + length+"</font><br>\n");

			// Six non-breaking spaces match the six-character position label, so the residues line
			// up under the overlap marks.
			result.append(_space + "&nbsp;");
			result.append("<font color = \""+"black"+"\">" +  sequence.subStr(j, length)+"</font><br>\n");

			result.append(_space);
			result.append("</code>");
			result.append("<code>\n"+formatPrediction(sequence.getStructureAnnotation().subList(j, length), isTM, isBBTM) + "\n</code>\n");
			result.append("<code>"+_space + " ");
			result.append(formatScore(sequence.getScoresAsStr().substring(j - 1, length)));
			result.append("</code><br>\n");
			result.append("<br>\n");
		}
		return result.toString();
	}
	/**
	 * Plain-text form of the view above. Each block has an overlap row, residues, the uppercased
	 * structure and scores on separate lines, with no position labels. Unlike the HTML version,
	 * the query keeps its 'X' characters, and the overlap test treats them as no residue.
	 */
	public static String printFormattedSequenceWithHomologyIndicatorPlainText(ScoreAnnotatedSequence sequence,
			GappedStructureAnnotatedSequence gappedQuery, List<GappedStructureAnnotatedSequence> gappedHomologs,
			Boolean isTM, Boolean isBBTM) {

		assert sequence != null; //This is a score annotated sequence, and not a gapped sequence.

		String query = gappedQuery.seqString();
		List<String> homologs = new ArrayList<String>(gappedHomologs.size());
		for(GappedStructureAnnotatedSequence s : gappedHomologs) {
			if(s.getName().equals("QUERY")) {
			} else {
				String element = s.seqString();
				element = element.replaceAll("X", "-");
				homologs.add(element);
			}
		}


		// All rows share the query-anchored columns; the query's gaps (a homolog's insertion) get
		// no character, so the row has one character a query residue. An X counts as no residue.
		StringBuilder overlappingRegions = new StringBuilder();
		for (int i = 0; i < query.length(); i++) {
			if (query.charAt(i) == '-' || query.charAt(i) == '~') {
				continue;
			}
			char character = ' ';
			for(String homolog : homologs) {
				// i is still the alignment column here, so each homolog is read at the untrimmed
				// position that matches this query residue.
				if (query.charAt(i) == 'X'  || homolog.length() <= i || homolog.charAt(i) == '-' || homolog.charAt(i) == '~') {
					character = ' ';
				} else {
					character = '*';
					break; //build up overlap
				}
			}
			overlappingRegions.append(character);
		}


		StringBuilder result = new StringBuilder("");
		String _space = "";
		_space = _space.intern();

		for (int j = 1; j <= sequence.length(); j += SEQ_LEN) {
			int length = j+SEQ_LEN-1;
			if (sequence.length() < length) {
				length = sequence.length();
			}

			String overlapStr = overlappingRegions.substring(j-1, length);

			result.append(overlapStr + "\n");
			result.append(sequence.subStr(j, length) + "\n");
			// The structure is only uppercased with the 'c' kept, and it is not coloured.
			result.append(uppercaseStructure(sequence.getStructureAnnotation().subList(j, length).seqString(), isBBTM) + "\n");
			result.append(formatScore(sequence.getScoresAsStr().substring(j - 1, length)));
			result.append("\n\n");
		}
		return result.toString();

	}

	/**
	 * Each block holds residues, the uppercased structure and, only when requested and available,
	 * scores, followed by a blank line. Blocks use the same 1-based inclusive bounds as
	 * printFormattedSequence.
	 */
	public static String printFormattedSequencePlainText(StructureAnnotatedSequence sequence, boolean isTM, boolean isBBTM, boolean printScore) {
		assert sequence != null;
		StringBuilder result = new StringBuilder();
		String _space = "";
		_space = _space.intern();

		for (int j = 1; j <= sequence.length(); j += SEQ_LEN) {
			int length = j+SEQ_LEN-1;
			if (sequence.length() < length) {
				length = sequence.length();
			}

			result.append(sequence.subStr(j, length));
			result.append(_space);
			String structure = sequence.getStructureAnnotation().subList(j, length).seqString();
			result.append("\n" + uppercaseStructure(structure, isBBTM) + "\n");

			if(printScore && sequence instanceof ScoreAnnotatedSequence) {
				result.append(((ScoreAnnotatedSequence) sequence).getScoresAsStr().substring(j - 1, length));
				result.append("\n");
			}
			result.append("\n");

		}

		return result.toString();

	}
	
	/**
	 * Returns a list of the same length in the same alphabet, with every symbol that the default
	 * tokenization rejects replaced by the gap symbol. If the tokenization lookup fails, the error
	 * is printed and tokenization stays null. A non-empty list then throws NullPointerException,
	 * which formatPrediction's outer catch turns into "".
	 */
	public static SimpleSymbolList cleanSequence(SymbolList symbols) {
		Alphabet alphabet = symbols.getAlphabet();
		SymbolTokenization tokenization = null;
		try {
			tokenization = alphabet.getTokenization("default");
		} catch (BioException e) {
			e.printStackTrace();
		}

		// Copied into a mutable list so that entries can be replaced in place.
		List list = new ArrayList<Symbol>(symbols.toList());

		// Replace symbols that can't be tokenized with the gap symbol
		for (int i = 0; i < list.size(); i++) {
			Symbol symbol = (Symbol) list.get(i);

			try {
				tokenization.tokenizeSymbol(symbol);
			} catch (IllegalSymbolException e) {
				list.set(i, alphabet.getGapSymbol());
			}
		}

		Symbol[] s = new Symbol[list.size()];
		return new SimpleSymbolList((Symbol[]) list.toArray(s), list.size(), alphabet);
	}

}
