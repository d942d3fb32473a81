/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every group of every chain, model by model.
 */
public class GroupIterator implements Iterator<Group> {

	private final Iterator<Group> groups;

	public GroupIterator(Structure structure) {
		List<Group> all = new ArrayList<Group>();
		for (int m = 0; m < structure.nrModels(); m++) {
			for (Chain c : structure.getChains(m)) {
				all.addAll(c.getGroups());
			}
		}
		groups = all.iterator();
	}

	public boolean hasNext() {
		return groups.hasNext();
	}

	public Group next() {
		return groups.next();
	}
}
