/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure;

import java.util.ArrayList;

/**
 * Plain chain. Its own methods work on the group list directly, never through the overridable
 * getters, so a subclass may guard those.
 */
public class ChainImpl implements Chain {

	private ArrayList<Group> groups = new ArrayList<Group>();
	private String name = "";
	private String swissprotId;

	public ChainImpl() {
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	/**
	 * The groups of one type ("amino", "hetatm", "nucleotide"), in a new list.
	 */
	public ArrayList<Group> getGroups(String type) {
		ArrayList<Group> list = new ArrayList<Group>();
		for (Group g : groups) {
			if (g.getType().equals(type)) {
				list.add(g);
			}
		}
		return list;
	}

	public Group getGroup(int position) {
		return groups.get(position);
	}

	public int getLength() {
		return groups.size();
	}

	/** Number of amino-acid groups. */
	public int getLengthAminos() {
		int n = 0;
		for (Group g : groups) {
			if (g instanceof AminoAcid) {
				n++;
			}
		}
		return n;
	}

	/**
	 * One character per amino-acid group: its type, or 'x' where it has none.
	 */
	public String getSequence() {
		StringBuilder seq = new StringBuilder();
		for (Group g : groups) {
			if (g instanceof AminoAcid) {
				Character type = ((AminoAcid) g).getAminoType();
				seq.append(type == null ? 'x' : type.charValue());
			}
		}
		return seq.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSwissprotId() {
		return swissprotId;
	}

	public void setSwissprotId(String id) {
		swissprotId = id;
	}

	public void addGroup(Group group) {
		groups.add(group);
	}

	public Object clone() {
		ChainImpl c = new ChainImpl();
		c.name = name;
		c.swissprotId = swissprotId;
		for (Group g : groups) {
			c.groups.add((Group) g.clone());
		}
		return c;
	}

	public String toString() {
		return "Chain " + name + " groups: " + groups.size();
	}
}
