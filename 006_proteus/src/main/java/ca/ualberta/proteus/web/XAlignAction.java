/*
 * Takes FASTA text from XAlignForm, parses it into protein sequences and runs XAlignRunner on them
 * with caching and database insertion off and output kept. Each row of the resulting alignment is
 * printed to standard output. The runner itself is put on the request as "xalign" before
 * forwarding to "success".
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.XAlignRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.SimpleSymbolList;

/**
 * XAlign Struts Action
 *
 */
public class XAlignAction extends Action {
	public ActionForward execute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ClassNotFoundException, BioException {

		XAlignForm xAlignForm = (XAlignForm) actionForm;
		String sequenceList = xAlignForm.getSequenceList();
		System.out.println("Running XAlign Web Interface...");
		XAlignRunner xAlignRunner = new XAlignRunner(null, readFastaList(sequenceList));
		xAlignRunner.setUseCache(false);
		xAlignRunner.setAddToDB(false);
		xAlignRunner.setKeepOutput(true);
		xAlignRunner.run();
		// getAlignment is read only after run has finished.
		Alignment alignment = xAlignRunner.getAlignment();
		
		// The rows of the alignment are iterated as Sequence objects, so the cast relies on that.
		for (Iterator it = alignment.symbolListIterator(); it.hasNext(); ) {
			Sequence seq = (Sequence) it.next();
			System.out.println(seq.getName() + ": " + seq.seqString());
		}

	    // The whole runner is exposed, not only the alignment, so the page can also reach its kept
	    // output.
	    request.setAttribute("xalign", xAlignRunner);
	    return actionMapping.findForward("success");
	}	
	

	/**
	 * Parses FASTA text. The text after '>' names a record, and the following lines are joined
	 * until a line containing '>'. For example, ">a\nMK\nLV\n>b\nGG" gives a="MKLV" and b="GG".
	 * Text before any header becomes a record with an empty name, and empty input gives an empty
	 * list.
	 */
	private List<Sequence> readFastaList(String s) throws BioException, IOException {
		List<Sequence> sl = new ArrayList<Sequence>();
		
		BufferedReader in = new BufferedReader(new StringReader(s));

		String line = null;
		SimpleSymbolList newSymList = null;

		// An unknown residue letter makes SimpleSymbolList throw a BioException, which leaves
		// execute.
		SymbolTokenization tokParser = ProteinTools.getAlphabet().getTokenization("token");

		while (true) {
			// The header that ended the inner loop below is still held in line and starts the next
			// record without being read again.
			if (line == null)
				line = in.readLine();
			if (line == null)
				break;

			// Whitespace is removed only from the first line of a record; the joined lines are
			// left to cleanSequence.
			line = line.replaceAll("\\s+", "");

			String name = "";
			String seq = "";
			StringBuilder seqBuff = new StringBuilder();
			// Splitting the header
			if (line != null && line.startsWith(">")) {
				name = line.substring(1);
			} else {
				seqBuff.append(line);
			}

			// contains, not startsWith, ends a record, so a '>' anywhere in a line starts a new
			// header.
			while ((line = in.readLine()) != null && !line.contains(">")) {
				seqBuff.append(line);
			}
			
			seq = ProteusTools.cleanSequence(seqBuff.toString());
			newSymList = new SimpleSymbolList(tokParser, seq);
			// The URN is left empty and the annotation null; only the parsed name identifies the
			// sequence.
			Sequence newSequence = new SimpleSequence(newSymList, "", name, null);
			sl.add(newSequence);
		}
		return sl;
	}
}
