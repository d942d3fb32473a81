/*
 * Prepares one finished structure model of a Proteus run for download. A live run is looked up in
 * the session under "proteus_object" plus the ID; otherwise the run's saved catalog is restored
 * from the storage directory. Either way setResult picks the model at the "index" parameter and
 * exposes it, with the catalog, as request attributes for the "success" view. A restore that
 * throws IOException forwards to "globalException" with a message and stack trace.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.structure.Structure;

/**
 * Action for responding to user requests regarding
 * information about a Proteus request.
 */
public class DownloadAction extends Action {

	private static final Logger log4jlogger = Logger.getLogger(DownloadAction.class);

	/** "Download" button. Offers structure file for download.*/
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String ID = request.getParameter("ID");
		String indexStr = request.getParameter("index");
		// Without an "index" parameter the first model is used; a non-numeric value throws
		// NumberFormatException.
		int index = (indexStr == null ? 0 : Integer.valueOf(indexStr));
		
		HttpSession session = request.getSession();
		ProteusImpl proteus = (ProteusImpl) session.getAttribute("proteus_object" + ID);
		if(proteus != null) {
			RuntimeCatalog logger = proteus.getLogger();
			setResult(request, index, logger);
			request.setAttribute("logger", logger);
			request.setAttribute("proteus_id", proteus.getID());
			request.setAttribute("proteus_settings", proteus.getSettings());
			return mapping.findForward("success");
		}

		// The directory is created when absent, so restore is always given an existing directory.
		File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
		if (!storageDirectory.exists()) {
			storageDirectory.mkdir();
		}

		try {
			RuntimeCatalog logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
			setResult(request, index, logger);
			request.setAttribute("proteus_id", ID);
			return mapping.findForward("success");
		} catch (IOException e) {
			System.out.println(e);
			request.setAttribute("message", "Proteus Result ID " + ID
					+ " does not exist");
			request.setAttribute("trace", e.getStackTrace());
			return mapping.findForward("globalException");
		} 
	}

	private void setResult(HttpServletRequest request, int index,
			RuntimeCatalog logger) {
		List <Structure>models = ProteusTools.getFinishedModels(logger);
		// index must lie within the list of finished models, or get throws
		// IndexOutOfBoundsException.
		Structure model = models.get(index);
		request.setAttribute("logger", logger);
		request.setAttribute("homodeller_result", model);
	}

}
