/*
 * Holds the inputs and switches for one prediction run: the protein sequence, an optional
 * structure file, an identifier, a method choice, an organism, an identity threshold and several
 * run flags. The sequence is kept both as a BioJava Sequence and as its residue string, so
 * getSequence can rebuild the Sequence from the string when it is null or throws on use.
 * setSequence keeps the two in step, while setSequenceStr replaces only the string. The two copy
 * constructors fill a new instance from another ProteusSettings or from any ProteusSettingsIntf.
 */
package ca.ualberta.proteus.program;

import ca.ualberta.proteus.db.model.ProteusSettingsIntf;
import ca.ualberta.proteus.program.predictSPTM.Organism;

import java.io.File;
import java.io.Serializable;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

public class ProteusSettings implements Serializable, ProteusSettingsIntf {
	static final int serialVersionUID = 10200;

	private Sequence sequence = null;
	/**
	 * Residue string kept beside sequence; getSequence builds a new Sequence from it when the
	 * stored one is missing or unusable.
	 */
	private String sequenceStr = null;
	private File structure = null;
	private boolean testing = false;
	private String ID;

	/**
	 * Defaults to MethodSettings.ALL unless set or copied.
	 */
	private MethodSettings method = MethodSettings.ALL;

	private boolean runEnergyMinimization;
	private boolean runHomodeller;
	private String templateID = null;
	private boolean evaluating;
	private Organism organism = null;
	/**
	 * True by default, unlike the other run flags, which start false.
	 */
	private boolean runSecondaryStructure = true;
	private boolean runOnlyTM = false;

	/**
	 * Boxed so it can stay null until a value is set or copied.
	 */
	private Double identityThreshold = null;

	public ProteusSettings() {

	}

	/**
	 * Shallow copy: the sequence, structure file and organism objects are shared with the source,
	 * not duplicated.
	 */
	public ProteusSettings(ProteusSettings baseSettings2) {
		// Goes through setSequence so that sequenceStr is refreshed as well. If the source
		// sequence is null, the copied sequenceStr is kept.
		sequenceStr = baseSettings2.sequenceStr;
		setSequence(baseSettings2.sequence);
		structure = baseSettings2.structure;
		testing = baseSettings2.testing;
		ID = baseSettings2.ID;
		method = baseSettings2.method;
		runEnergyMinimization = baseSettings2.runEnergyMinimization;
		runHomodeller = baseSettings2.runHomodeller;
		templateID = baseSettings2.templateID;
		evaluating = baseSettings2.evaluating;
		organism = baseSettings2.organism;
		identityThreshold = baseSettings2.identityThreshold;
		runSecondaryStructure = baseSettings2.runSecondaryStructure;

	}

	/**
	 * Reads only through the interface getters, so sequenceStr comes from the source's
	 * getSequence(); if that returns null, sequenceStr stays null, and testing keeps its default
	 * of false.
	 */
	public ProteusSettings(ProteusSettingsIntf baseSettings2) {
		structure = baseSettings2.getStructure();
		setSequence(baseSettings2.getSequence());
		ID = baseSettings2.getID();
		method = baseSettings2.getMethod();
		runEnergyMinimization = baseSettings2.isRunEnergyMinimization();
		runHomodeller = baseSettings2.isRunHomodeller();
		templateID = baseSettings2.getTemplateID();
		evaluating = baseSettings2.isEvaluating();
		organism = baseSettings2.getOrganism();
		identityThreshold = baseSettings2.getIdentityThreshold();
		runSecondaryStructure = baseSettings2.isRunSecondaryStructure();

	}

	/**
	 * Returns the sequence, rebuilding it from the stored sequence string
	 * when it is missing or no longer usable.
	 */
	public Sequence getSequence() {
		// Calling seqString() probes whether the stored sequence still works; if it throws, or if
		// building from the string throws (for example with a null string), the catch block tries
		// again. Example: sequence null, sequenceStr "MKT", ID "p1" gives a new protein sequence
		// named "p1".
		try {
			if (sequence != null)
				sequence.seqString();
			else
				sequence = ProteinTools.createProteinSequence(sequenceStr,
						ID);
		} catch (Throwable e) {
			// The retry needs a non-null string and keeps the old sequence's name when one
			// existed; if it fails too, the error is printed and whatever sequence holds, possibly
			// null, is returned.
			try {
				if (sequenceStr != null)
					sequence = ProteinTools.createProteinSequence(sequenceStr,
							sequence != null ? sequence.getName() : ID);
			} catch (IllegalSymbolException e1) {
				e1.printStackTrace();
			}
		}
		return sequence;
	}

	public void setSequence(Sequence sequence) {
		this.sequence = sequence;
		// A null argument leaves sequenceStr untouched, so a later getSequence can still rebuild
		// from the earlier string.
		if (sequence != null)
			sequenceStr = sequence.seqString();
	}

	public String getSequenceStr() {
		return sequenceStr;
	}

	/**
	 * Does not touch sequence: getSequence keeps returning the old Sequence for as long as it
	 * still works.
	 */
	public void setSequenceStr(String sequenceStr) {
		this.sequenceStr = sequenceStr;
	}

	public Double getIdentityThreshold() {
		return identityThreshold;
	}

	public void setIdentityThreshold(Double identityThreshold) {
		this.identityThreshold = identityThreshold;
	}

	public File getStructure() {
		return structure;
	}

	public void setStructure(File structure) {
		this.structure = structure;
	}

	public boolean isTesting() {
		return testing;
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public MethodSettings getMethod() {
		return method;
	}

	public void setMethod(MethodSettings method) {
		this.method = method;
	}

	public void setRunEnergyMinimization(boolean b) {
		runEnergyMinimization = b;
	}

	public boolean isRunEnergyMinimization() {
		return runEnergyMinimization;
	}

	public boolean isRunHomodeller() {
		return runHomodeller;
	}

	public void setRunHomodeller(boolean runHomodeller) {
		this.runHomodeller = runHomodeller;
	}

	public void setTemplateID(String finalString) {
		templateID = finalString;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setEvaluating(boolean evaluating) {
		this.evaluating = evaluating;
	}

	public boolean isEvaluating() {
		return evaluating;
	}

	@Override
	public void setOrganism(Organism organism) {
		this.organism = organism;
	}

	public Organism getOrganism() {
		return organism;
	}

	@Override
	public void setRunSecondaryStructure(boolean runSecondaryStructure) {
		this.runSecondaryStructure = runSecondaryStructure;
	}

	public boolean isRunSecondaryStructure() {
		return runSecondaryStructure;
	}

	public boolean isRunOnlyTM() {
		return runOnlyTM;
	}

	public void setRunOnlyTM(boolean runOnlyTM) {
		this.runOnlyTM = runOnlyTM;
	}

}
