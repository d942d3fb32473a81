/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;

/**
 * A chain of groups, in order.
 */
public interface Chain {

	/** The live list of groups. */
	ArrayList<Group> getGroups();

	/** The group at that list position, from 0. */
	Group getGroup(int position);

	/** Number of groups. */
	int getLength();

	/** The 1-letter types of the amino-acid groups, in order. */
	String getSequence();

	/** The chain ID. */
	String getName();

	void setName(String name);

	/** Adds the group itself, not a copy. */
	void addGroup(Group group);

	/** A copy with copied groups. */
	Object clone();
}
