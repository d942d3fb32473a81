/*
 * Shows the state and results of a Proteus run named by the "ID" parameter. A run still held in
 * the session supplies its catalog, settings and elapsed time. Otherwise the catalog is restored
 * from the storage directory. A missing ID, or a restore that throws IOException, forwards to
 * "globalException" with a message.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for responding to user requests regarding
 * information about a Proteus request.
 */
public class InfoAction extends Action {

	private static final Logger log4jlogger = Logger.getLogger(InfoAction.class);

	/** Shows the state and results of a Proteus run. */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String ID = request.getParameter("ID");
		if (ID == null) {
			request.setAttribute("message", "No Proteus ID given");
			return mapping.findForward("globalException");
		}
		HttpSession session = request.getSession();

		ProteusImpl proteus = (ProteusImpl) session.getAttribute("proteus_object" + ID);
		if(proteus != null) {
			RuntimeCatalog logger = proteus.getLogger();

			request.setAttribute("logger", logger);
			request.setAttribute("proteus_id", proteus.getID());
			request.setAttribute("proteus_settings", proteus.getSettings());
			// A run without a start time gets zero elapsed time. Otherwise the difference in
			// milliseconds is wrapped as a Date, so a start 90000 ms ago gives Date(90000).
			Date timeElapsed = proteus.getStartTime();
			if(timeElapsed == null)
				timeElapsed = new Date();
			timeElapsed = new Date(new Date().getTime() - timeElapsed.getTime());
			request.setAttribute("time_elapsed", timeElapsed);
			return finish(logger, ID, request, mapping);
		}

		File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
		if (!storageDirectory.exists()) {
			storageDirectory.mkdir();
		}

		try {
			// Restored runs give the view only the catalog and ID, without settings or elapsed
			// time.
			RuntimeCatalog logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
			request.setAttribute("logger", logger);
			request.setAttribute("proteus_id", ID);
			return finish(logger, ID, request, mapping);
		} catch (IOException e) {
			System.out.println(e);
			request.setAttribute("message", "Proteus ID " + ID
					+ " does not exist");
			request.setAttribute("trace", e.getStackTrace());
			return mapping.findForward("globalException");
		} 
	}

	/**
	 * Returns the "success" forward whatever the catalog, ID and request are.
	 */
	private ActionForward finish(RuntimeCatalog logger, String ID,
			HttpServletRequest request, ActionMapping mapping) {
			return mapping.findForward("success");
	}

}
