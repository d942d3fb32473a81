/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.structure.io.FileConvert;

/**
 * Plain structure; a new one has no models.
 */
public class StructureImpl implements Structure {

	private List<List<Chain>> models = new ArrayList<List<Chain>>();
	private Map<String, Object> header = newHeader();
	private List<Map<String, Integer>> connections = new ArrayList<Map<String, Integer>>();
	private String name = "";
	private String pdbCode;
	private boolean nmr;

	public StructureImpl() {
	}

	private static Map<String, Object> newHeader() {
		Map<String, Object> h = new HashMap<String, Object>();
		h.put("technique", "");
		return h;
	}

	public void addChain(Chain chain) {
		if (models.isEmpty()) {
			models.add(new ArrayList<Chain>());
		}
		models.get(0).add(chain);
	}

	/** Appends a model. */
	public void addModel(List<Chain> chains) {
		models.add(chains);
	}

	public Chain getChain(int position) {
		return getChain(0, position);
	}

	public Chain getChain(int model, int position) {
		return models.get(model).get(position);
	}

	public List<Chain> getChains(int model) {
		return models.get(model);
	}

	public Map<String, Object> getHeader() {
		return header;
	}

	public void setHeader(Map<String, Object> header) {
		this.header = header;
	}

	public List<Map<String, Integer>> getConnections() {
		return connections;
	}

	public void setConnections(List<Map<String, Integer>> connections) {
		this.connections = connections;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPDBCode() {
		return pdbCode;
	}

	public void setPDBCode(String code) {
		pdbCode = code;
	}

	public boolean isNmr() {
		return nmr;
	}

	public void setNmr(boolean nmr) {
		this.nmr = nmr;
	}

	public int nrModels() {
		return models.size();
	}

	public int size() {
		return models.isEmpty() ? 0 : models.get(0).size();
	}

	public int size(int model) {
		return models.get(model).size();
	}

	public String toPDB() {
		return new FileConvert(this).toPDB();
	}

	public Object clone() {
		StructureImpl s = new StructureImpl();
		s.header = new HashMap<String, Object>(header);
		s.connections = new ArrayList<Map<String, Integer>>(connections);
		s.name = name;
		s.pdbCode = pdbCode;
		s.nmr = nmr;
		for (List<Chain> model : models) {
			List<Chain> copy = new ArrayList<Chain>();
			for (Chain c : model) {
				copy.add((Chain) c.clone());
			}
			s.models.add(copy);
		}
		return s;
	}

	public String toString() {
		return "Structure " + pdbCode + " models: " + models.size() + " chains: " + size();
	}
}
