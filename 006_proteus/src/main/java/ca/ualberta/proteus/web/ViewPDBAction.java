/*
 * Finds the results of a Proteus run by ID and puts a protein structure for it into the session
 * under "PDB" for the view. The run comes from a ProteusImpl held in the session or, if that is
 * absent, from results restored out of the configured storage directory. If the run's aligned
 * homolog list has an entry named PDBID, Threading2D loads that structure limited to the aligned
 * query's non-gap span. Otherwise Threading2D's no-argument result is used. A run with no homolog
 * list gets a fixed structure.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.GappedStructureAnnotatedSequence;
import ca.ualberta.proteus.util.Threading2D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.Structure;

/**
 * ViewPDB Struts Action
 * 
 */
public class ViewPDBAction extends Action {
	private static final Logger logger = Logger.getLogger(InfoAction.class);

	public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		ActionForward forward = actionMapping.findForward("success");
		Structure PDB = null;

		String ID = request.getParameter("ID");
		String PDBID = request.getParameter("PDBID");

		// The session key joins the prefix and the ID, so ID "42" is looked up as
		// "proteus_object42".
		ProteusImpl proteus = (ProteusImpl) session.getAttribute("proteus_object" + ID);
		RuntimeCatalog logger = null;
		if (proteus == null) {
			File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
			// mkdir creates only the last level of the directory path.
			if (!storageDirectory.exists()) {
				storageDirectory.mkdir();
			}

			try {
				logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
			} catch (IOException e) {
				System.out.println(e);
				ViewPDBAction.logger.error(e);
				request.setAttribute("message", "Proteus ID " + ID + " does not exist");
				request.setAttribute("trace", e.getStackTrace());
				return actionMapping.findForward("globalException");
			}
		} else {
			logger = proteus.getLogger();
		}
		List<GappedStructureAnnotatedSequence> homolog_list = null;
		if (logger != null) {
			// The cast is unchecked; a differently typed stored object would only fail when
			// elements are read.
			homolog_list = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("all_aligned_homolog_list");
		}
		Sequence homolog = null;

		if (homolog_list != null) {
			for (Iterator iterator = homolog_list.iterator(); iterator.hasNext();) {
				Sequence homolog2 = (GappedStructureAnnotatedSequence) iterator.next();
				// The name must match exactly, including case, and the first match wins. A null
				// PDBID matches nothing, which leads to the no-argument result.
				if (homolog2.getName().equals(PDBID)) {
					homolog = homolog2;
					break;
				}
			}

			GappedStructureAnnotatedSequence alignedQuery = (GappedStructureAnnotatedSequence) logger.getLogObject("alignedQuery");

			Threading2D threading2D = new Threading2D();

			try {
				if (homolog != null) {
					request.setAttribute("PDBName", homolog.getName());
					// The query's first and last non-gap positions bound the part of the homolog
					// structure that is requested.
					int queryFirstNonGap = alignedQuery.firstNonGap();
					int lastNonGap = alignedQuery.lastNonGap();
					PDB = threading2D.getResult(homolog.getName(), queryFirstNonGap, lastNonGap);
				} else {
					PDB = threading2D.getResult();
				}
			} catch (FileNotFoundException e) {
				ViewPDBAction.logger.warn(e.getMessage());
				session.setAttribute("error", e.getMessage());
				try {
					PDB = threading2D.getResult();
				} catch (FileNotFoundException e1) {
					logger.warn(e1.getMessage());
					session.setAttribute("error", e1.getMessage());
				}
			}

			session.setAttribute("PDB", PDB);
			return forward;
		}

		// This point is reached only when no homolog list was recorded. Exceptions here are not
		// caught and leave execute.
		Threading2D threading2D = new Threading2D();
		PDB = threading2D.getResult("1K9JA", 0, 1000);
		session.setAttribute("PDB", PDB);
		return forward;
	}
}
