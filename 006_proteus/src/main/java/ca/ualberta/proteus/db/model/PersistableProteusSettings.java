/*
 * Declares the settings of one prediction job as getter and setter pairs, which ActiveObjects maps
 * to table columns. The string ID is the primary key, and the sequence text gets a column of
 * precision 30000 so long sequences fit.
 */
package ca.ualberta.proteus.db.model;

import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.predictSPTM.Organism;

import java.io.File;

import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.SQLType;

import org.biojava.bio.seq.Sequence;

public interface PersistableProteusSettings {
	@SQLType(precision = 30000)
	String getSequenceStr();
	void setSequenceStr(String seqStr);

	boolean isTesting();
	void setTesting(boolean t);

	
	/**
	 * Callers must set a unique ID before saving, since it is the row key; the tests use random or
	 * thread-based values.
	 */
	@PrimaryKey
	String getID();
	void setID(String id);
	
	
	MethodSettings getMethod();
	void setMethod(MethodSettings m);


	boolean isRunEnergyMinimization();
	void setRunEnergyMinimization(boolean r);


	boolean isRunHomodeller();
	void setRunHomodeller(boolean r);


	String getTemplateID();
	void setTemplateID(String id);


	boolean isEvaluating();
	void setEvaluating(boolean e);


	Organism getOrganism();
	void setOrganism(Organism organism);


	boolean isRunSecondaryStructure();
	void setRunSecondaryStructure(boolean r);


	boolean isRunOnlyTM();
	void setRunOnlyTM(boolean r);


	Double getIdentityThreshold();
	void setIdentityThreshold(Double d);


	File getStructure();
	void setStructure(File f);
	
	
	//not persistable
	Sequence getSequence();
	void setSequence(Sequence s);


	
}
