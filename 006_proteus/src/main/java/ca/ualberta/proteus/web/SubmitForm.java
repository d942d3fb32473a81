/*
 * Struts form bean that holds one submission's input. It carries uploaded sequence and 3D-template
 * files, a typed sequence, an email, the organism, a template ID, method and output choices, and
 * three run flags. SubmitAction calls reset and then sets each flag from whether its checkbox
 * parameter is present. RerunAction fills only the email and sequence, so a rerun uses the
 * defaults below for everything else.
 */
package ca.ualberta.proteus.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This class is used by the web app to store info about user input.
 * Can hold a sequence or a Fasta file.
 *
 */
public class SubmitForm extends ActionForm {
	
	/**
	 * transient marks these fields to be skipped by Java serialization.
	 */
	private transient FormFile file;
	private transient FormFile template3d;
	/**
	 * Defaults: energy minimization and secondary structure are on, homology modelling is off,
	 * method is "all", output is "web", and organism is empty.
	 */
	private transient boolean runEnergyMinimization = true;
	private transient boolean runHomodeller = false;
	private transient boolean runSecondaryStructure = true;
	private transient String templateID;
	private transient String method = "all";
	private transient String sequence;
	private transient String outputMethod = "web";
	private transient String organism = "";
	private transient String emailInput;

	public String getOrganism() {
		return organism;
	}
	public void setOrganism(String Organism) {
		this.organism = Organism;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public FormFile getFile() {
		// When no file was set, it falls back to the multipart handler's "file" element, without
		// storing it in the field.
		if(file == null && this.getMultipartRequestHandler()!=null) {
			FormFile f = (FormFile) this.getMultipartRequestHandler().getFileElements().get("file"); 
			return f;
		}
		return file;
	}

	public void setFile(FormFile file) {
		this.file = file;
	}
	
	/**
	 * Clears only file, so the other fields keep their earlier values; SubmitAction therefore sets
	 * each flag explicitly after calling this.
	 */
	public void reset(ActionMapping actionMapping,
			HttpServletRequest httpServletRequest) {
		file = null;
	}
	public FormFile getTemplate3d() {
		return template3d;
	}
	public void setTemplate3d(FormFile template3d) {
		this.template3d = template3d;
	}
	public boolean isRunEnergyMinimization() {
		return runEnergyMinimization;
	}
	public void setRunEnergyMinimization(boolean runEnergyMinimization) {
		this.runEnergyMinimization = runEnergyMinimization;
	}
	
	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	public String getOutputMethod() {
		return outputMethod;
	}
	public void setOutputMethod(String output) {
		this.outputMethod = output;
	}
	public String getEmailInput() {
		return emailInput;
	}
	public void setEmailInput(String emailInput) {
		this.emailInput = emailInput;
	}
	public boolean getRunHomodeller() {
		return runHomodeller;
	}
	public void setRunHomodeller(boolean homologModelling) {
		this.runHomodeller = homologModelling;
	}
	public boolean getRunSecondaryStructure() {
		return runSecondaryStructure;
	}
	public void setRunSecondaryStructure(boolean secondaryStructure) {
		this.runSecondaryStructure = secondaryStructure;
	}
}
