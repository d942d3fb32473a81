/*
 * Holds the pasted sequence-list text for XAlignAction; reset clears it before each population so
 * an earlier value never carries over.
 */
package ca.ualberta.proteus.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * XAlign Struts Form
 * 
 */
public class XAlignForm extends ActionForm {
	/**
	 * transient keeps the text out of the form's serialized state.
	 */
	private transient String sequenceList;

	public String getSequenceList() {
		return sequenceList;
	}
	public void setSequenceList(String sequenceList) {
		this.sequenceList = sequenceList;
	}

	
	public void reset(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
		sequenceList = null;
	}
}
