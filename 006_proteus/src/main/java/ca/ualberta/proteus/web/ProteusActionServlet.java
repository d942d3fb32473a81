/*
 * Starts the Struts controller and, as a session listener, reacts to session events. Startup runs
 * in a fixed order: the Struts setup, then the shared Config is loaded from the servlet context,
 * the storage directory named by its storageDir value is created if missing, and the submission
 * queue is loaded. Session creation is only logged at debug level, and a destroyed session is
 * invalidated.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionServlet;

public class ProteusActionServlet extends ActionServlet implements HttpSessionListener {

	private static final Logger logger = Logger.getLogger(ProteusActionServlet.class);

	@Override
	public void init() throws ServletException {
	
		super.init();

		// Initialize the configuration
		ServletContext servletContext = this.getServletContext();
		// This must run before Config.getConfig() below, which reads the values loaded here.
		Config.initializeFromWebContext(servletContext);

		File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
		if (!storageDirectory.exists()) {
			// File.mkdir creates only the final directory of the path, so its parent must already
			// exist.
			storageDirectory.mkdir();
		}

		// Load the submission queue.
		SubmissionQueue.load();

		logger.info("Proteus initialized");
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		super.doGet(request, response);
	}
	
	public void sessionCreated(HttpSessionEvent event) {
		logger.debug("Session " + event.getSession().getId()+" created");
	}

	public void sessionDestroyed(HttpSessionEvent event) {
    HttpSession session = event.getSession();
    session.invalidate();
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}

}
