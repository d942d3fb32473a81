/*
 * Holds the sequence text posted to the BLAST page; reset sets it back to null before Struts fills
 * the form for a new request.
 */
package ca.ualberta.proteus.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class BlastForm extends ActionForm {

	private transient String sequence;
	
	public String getSequence(){
		return sequence;
	}
	
	public void setSequence(String sequence){
		this.sequence = sequence;
	}
	
	
	@Override
	public void reset(ActionMapping actionMapping, HttpServletRequest request) {
		sequence = null;

	}

}
