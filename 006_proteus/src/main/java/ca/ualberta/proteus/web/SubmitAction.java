package ca.ualberta.proteus.web;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;

public class SubmitAction extends Action {
	
	private final static Logger logger = Logger.getLogger(InfoAction.class);	
	/**
	 * Read once when the class loads.
	 */
	private static boolean testing = Config.getConfig().getBooleanValue("testing");
	
	/*
	 * Checkboxes are valid in the jsp if their value attribute is set, but if they
	 * are in an unchecked state, they will not appear in the HTTP request. Hence this function
	 * is only meant to change the states of the checkboxes that are checked.
	*/
	public ActionForward execute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		ActionForward successForward = actionMapping.findForward("success");
		SubmitForm submitForm = (SubmitForm) actionForm;
		
		try {
			// reset clears only the uploaded file. The three flags are then set solely from
			// parameter presence.
			submitForm.reset(actionMapping, request);
		    submitForm.setRunHomodeller(request.getParameter("runHomodeller") != null);
			
			submitForm.setRunEnergyMinimization(request.getParameter("runEnergyMinimization") != null);
			
			submitForm.setRunSecondaryStructure(request.getParameter("runSecondaryStructure") != null);

			ProteusSubmitHandler.handleSubmission(request, submitForm);

		} catch (IllegalSymbolException e) {
			return handleInputError(request, e, actionMapping);	
		} catch (BioException e) {
			return handleInputError(request, e, actionMapping);	
		} catch (IllegalArgumentException e) {
			return handleInputError(request, e, actionMapping);
		}

		return successForward;
	}

	private ActionForward handleInputError(HttpServletRequest request,
			Exception e, ActionMapping actionMapping) {
		request.setAttribute("message", e.getMessage());
		// The stack trace is rendered into a string so the error page can show it as the "trace"
		// attribute.
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		
		e.printStackTrace(writer);
		request.setAttribute("trace", out.toString());
		return actionMapping.findForward("inputFailed");
	}
	
	/**
	 * Example: millis 1234567898765 with thread 42 gives "123456789876542", cut to "9876542". The
	 * thread digits use part of the seven characters.
	 */
	private String getUniqueSeqID(){
		String seqID = String.valueOf(System.currentTimeMillis()) + String.valueOf(Thread.currentThread().getId());
		//the thread ID is appended so that IDs generated at the same time still differ
		seqID = seqID.substring(seqID.length() - 7);  //take the last 7 characters only
		return seqID;
	}
	
	/**
	 * The first non-blank line is treated as a header if it starts with '>'; otherwise it counts
	 * as sequence data.
	 */
	private Sequence parseFasta(Reader reader, SymbolTokenization tokenization)
			throws IOException, IllegalSymbolException {

		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder buffer = new StringBuilder();

		String line = bufferedReader.readLine();
		
		line = line.replaceAll("\\s+", "");
		
		while(line.equals("")){ 
			line = bufferedReader.readLine();
			if(line == null) 
				break;
		}
		String header = getUniqueSeqID();
		if (line != null && line.startsWith(">")) {
			// ">ABCDEFGHI" is cut to ">ABCDEF", which becomes the name "ABCDEF" after
			// substring(1).
			if(line.length() > 7)
				header = line.substring(0,7);//take the first 7 characters only
			else
				header = line;//no need to change the name if it's small enough!
		}
		else {
			buffer.append(line);
		}
		
		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
		}
		// Uses ProteusTools.cleanSequence, not the private method below.
		String seqStr = ProteusTools.cleanSequence(buffer.toString());
		SimpleSymbolList newList = new SimpleSymbolList(tokenization, seqStr);
		return new SimpleSequence(newList, "", header.substring(1), null);
	}
	
	private String cleanSequence(String seqStr){
		if(seqStr == null){
			return null;
		}
		seqStr = seqStr.toUpperCase();
		seqStr = seqStr.replaceAll("\\s", "");
		seqStr = seqStr.replaceAll(" ", "");
		seqStr = seqStr.replace("\\w+", "");
		// matches() tests the whole string, so null is returned only for a one-character input
		// such as "1" or "J".
		if(seqStr.matches("\\W|\\d|[JZOBUXa-z]")){ //checks for any invalid character, including numbers
			return null;
		}
		return seqStr;
	}	
}
