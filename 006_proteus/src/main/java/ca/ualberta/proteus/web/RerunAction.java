/*
 * Re-submits an earlier job. It reads the ID parameter, finds the first recorded web hit with that
 * ID in ascending date order, and builds a new SubmitForm from that hit's email and sequence. The
 * form goes through ProteusSubmitHandler. The action forwards "success" after a submission, and
 * "fail" when the ID is missing, no hit matches, or the handler throws BioException.
 */
package ca.ualberta.proteus.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.BioException;

public class RerunAction extends Action {

	@Override
	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException,
			ClassNotFoundException {

		String ID = request.getParameter ("ID");
		if (ID == null)
			return actionMapping.findForward("fail");
		// Keeps only the text before the first semicolon, so "42;abc" becomes "42".
		if(ID.contains(";")) {
			ID = ID.substring(0, ID.indexOf(';'));
		}

		System.out.println("Re-running "+ ID);

		HashMap<Date, WebHitCounter.WebHit> hits = WebHitCounter.getInstance().getHits();
		Object[] dates = hits.keySet().toArray();
		// Date keys are Comparable, so they sort in time order; when several hits share the ID,
		// the earliest one is rerun.
		Arrays.sort(dates);
		
		for(Object date : dates) {
			Date key =  (Date)date;
			WebHitCounter.WebHit webHit = hits.get(key);
			// page hits have no job ID
			if (ID.equals(webHit.getID()))
				{
				SubmitForm submitForm = new SubmitForm();
				submitForm.setEmailInput(webHit.getEmail());
				submitForm.setSequence(webHit.getSequence());

				try {
					ProteusSubmitHandler.handleSubmission(request, submitForm);
				} catch (BioException e) {
					e.printStackTrace();
					return actionMapping.findForward("fail");
				}
				return actionMapping.findForward("success");
				}

		}

		return actionMapping.findForward("fail");
	}
}
