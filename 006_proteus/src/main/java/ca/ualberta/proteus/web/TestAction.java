/*
 * Runs diagnostic checks driven by request parameters and reports their outcome through two
 * message lists on the request. A non-empty sequenceID makes it look up that sequence, BLAST it
 * against the configured PDB database and test whether the sequence itself is among the hits. Each
 * of four checkboxes set to "on" submits the stored sequence with the matching numeric id through
 * ProteusSubmitHandler. A fifth checkbox submits a fixed built-in protein sequence. Failures of
 * the submissions are caught and turned into error messages, and the request always forwards to
 * "success".
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import java.io.IOException;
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

/**
 * Test Struts Action
 *
 */
public class TestAction extends Action {

	public ActionForward execute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException, ClassNotFoundException, BioException {

		// A single database instance serves both the BLAST check and the numeric id lookups below.
		SeqSeeDB db = SeqSeeDB.getInstance();
		
		
		String sequenceID = request.getParameter("sequenceID");
		String sequence0 = request.getParameter("sequence0"); String id0 = request.getParameter("id0");
		String sequence1 = request.getParameter("sequence1"); String id1 = request.getParameter("id1");
		String sequence2 = request.getParameter("sequence2"); String id2 = request.getParameter("id2");
		String sequence3 = request.getParameter("sequence3"); String id3 = request.getParameter("id3");
		String sequence4 = request.getParameter("sequence4"); 

		// Both lists are attached to the request before they are filled, so every message added
		// later is visible to the page.
		List<String> errors = new ArrayList<String>();
		request.setAttribute("errors", errors);
		List<String> success = new ArrayList<String>();
		request.setAttribute("success", success);
		
		// An empty string is treated the same as an absent parameter.
		if (sequenceID != null && !sequenceID.equals("")) {
			Sequence seq = db.getSequence(sequenceID);
			BlastSettings settings = new BlastSettings();
			settings.setSequence(seq);
			settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
			settings.setDatabase(Config.getConfig().getStringValue("PDB"));
			// BLAST leaves out hits whose expectation value is above 0.01.
			settings.setEvalue(0.01);
			BlastRunner blast = new BlastRunner(settings);
			blast.run();
			
			List<Sequence> result = blast.getUnalignedResult();
			boolean found = false;
			for (Sequence s : result) {
				// The match ignores case, so "1abcA" is found among hits named "1ABCA". The loop
				// stops at the first match.
				if (sequenceID.equalsIgnoreCase(s.getName())) {
					found = true;
					break;
				}
			}
			
			if (!found)
				errors.add("Sequence " + sequenceID + " not found in BLAST result - reduced PDB database and SeqSeeDB must differ");
			else
				success.add("Sequence " + sequenceID + " found");
		}
		
		// "on" is the value a browser sends for a checked checkbox that has no value attribute of
		// its own.
		if (sequence0 != null && sequence0.equals("on")) {
			try {
				// A missing or non-numeric id makes Integer.parseInt throw NumberFormatException.
				// This is caught below, and its message becomes an error entry.
				ProteusSubmitHandler.handleSubmission(request, db.getSequence(Integer.parseInt(id0)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}
		if (sequence1 != null && sequence1.equals("on")) {
			try {
				ProteusSubmitHandler.handleSubmission(request, db.getSequence(Integer.parseInt(id1)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}
		if (sequence2 != null && sequence2.equals("on")) {
			try {
				ProteusSubmitHandler.handleSubmission(request, db.getSequence(Integer.parseInt(id2)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}
		if (sequence3 != null && sequence3.equals("on")) {
			try {
				ProteusSubmitHandler.handleSubmission(request, db.getSequence(Integer.parseInt(id3)));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}
		
		if (sequence4 != null && sequence4.equals("on")) {
			try {
				// A lookup failure or an invalid symbol in this literal is caught like the
				// numbered submissions and reported as an error.
				String tmSequence = "LQFYRNLGKSGLRVSCLGLGTWVTFGGQITDEMAEHLMTLAYDNGINLFDTAEVYAAGKAEVVLGNIIKKKGWRRSSLVITTKIFWGGKAETERGLSRKHIIEGLKASLERLQLEYVDVVFANRPDPNTPMEETVRAMTHVINQGMAMYWGTSRWSSMEIMEAYSVARQFNLIPPICEQAEYHMFQREKVEVQLPELFHKIGVGAMTWSPLACGIVSGKYDSGIPPYSRASLKGYQWLKDKILSEEGRRQQAKLKELQAIAERLGCTLPQLAIAWCLRNEGVSSVLLGASNAEQLMENIGAIQVLPKLSSSIVHEIDSILGNKPYS";
				ProteusSubmitHandler.handleSubmission(request, ProteinTools.createProteinSequence(tmSequence, "Transmembrane"));
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}

	    // Errors do not change where the request goes; the page tells failure from success by the
	    // two lists.
	    return actionMapping.findForward("success");
	}	
}
