/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.List;
import java.util.Map;

/**
 * A structure: one or more models, each a list of chains. The methods without a model number
 * address model 0.
 */
public interface Structure {

	/** Adds the chain itself to model 0, which is made when there is none. */
	void addChain(Chain chain);

	Chain getChain(int position);

	Chain getChain(int model, int position);

	/** The live list of chains of a model. */
	List<Chain> getChains(int model);

	/** Header records; "technique" always holds the EXPDTA text, "" when there was none. */
	Map<String, Object> getHeader();

	List<Map<String, Integer>> getConnections();

	String getName();

	/** The PDB id, null when no HEADER record gave one. */
	String getPDBCode();

	void setPDBCode(String code);

	boolean isNmr();

	int nrModels();

	/** Number of chains in model 0. */
	int size();

	int size(int model);

	/** The structure as PDB text. */
	String toPDB();

	/** A deep copy: models, chains, groups and atoms. */
	Object clone();
}
