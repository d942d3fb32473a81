/*
 * Copies a range of groups out of a protein chain and joins two chains into one. Each result gets
 * fresh numbering: residue codes and atom serials both start at 1 and run across the whole new
 * chain. The main method reads a PDB file, splits its first chain into two overlapping pieces,
 * merges them back together and writes all three as PDB files.
 */
package ca.ualberta.cs.unsorted;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBFileReader;

public class ChainTools {

	public static Chain subchain(Chain chain, int start) {
		// The end defaults to the chain length, so every group from start to the last one is
		// copied.
		return subchain(chain, start, chain.getLength());
	}
	
	/**
	 * The end index is exclusive, so subchain(c, 0, 50) copies groups 0 to 49 and numbers them 1
	 * to 50.
	 */
	public static Chain subchain(Chain chain, int start, int end) {
		Chain subchain = new ChainImpl();
		
		int residueCounter = 1;
		int atomCounter = 1;
		
		for (int i=start; i < end; i++) {
			Group group = (Group) chain.getGroup(i).clone();
			// Residue codes start again from 1 whatever the source numbering was, while atom
			// serials keep counting across all the groups.
			group.setPDBCode(""+residueCounter++);
			for (Atom atom : (List<Atom>) group.getAtoms()) {
				atom.setPDBserial(atomCounter++);
			}
			subchain.addGroup(group);
		}
		
		return subchain;
	}
	
	/**
	 * Takes the first overlap groups of left, then right from jstart to its end, numbering them as
	 * one run and copying each original group's properties onto its clone.
	 */
	public static Chain merge(Chain left, Chain right, int overlap, int jstart) {
		Chain merged = new ChainImpl();
		
		int residueCounter = 1;
		int atomCounter = 1;
		
		for (int i=0; i < overlap; i++) {
			Group original = left.getGroup(i);
			Group group = (Group) original.clone();
			group.setPDBCode(""+residueCounter++);
			group.setProperties(original.getProperties());
			for (Atom atom : (List<Atom>) group.getAtoms()) {
				atom.setPDBserial(atomCounter++);
			}
			merged.addGroup(group);
		}
		
		for (int j=jstart; j < right.getLength(); j++) {
			Group original = right.getGroup(j);
			Group group = (Group) original.clone();
			group.setPDBCode(""+residueCounter++);
			group.setProperties(original.getProperties());
			for (Atom atom : (List<Atom>) group.getAtoms()) {
				atom.setPDBserial(atomCounter++);
			}
			merged.addGroup(group);
		}
		
		return merged;
	}
	
	public static void main(String[] args) throws IOException {
		Structure st = new PDBFileReader().getStructure("/Users/sampleuser/Downloads/1ubq.pdb");
		System.out.println("Structure has "+st.size()+" chain(s).");
		
		Chain c0 = st.getChain(0);
		System.out.println("The first chain has "+c0.getLength()+" group(s).");
		
		// The two pieces share source groups 45 to 49, so merge(left, right, 49, 4) takes c0
		// groups 0 to 48 from left and then right[4] onward, which is c0 group 49 onward, leaving
		// no gap and no repeat.
		Chain left = ChainTools.subchain(c0, 0, 50);
		Chain right = ChainTools.subchain(c0, 45);
		
		Structure lst = new StructureImpl();
		lst.addChain(left);
		String base = "/Users/sampleuser/Scratch/LabTools";
		BufferedWriter writer = new BufferedWriter(new FileWriter(base+File.separator+"1ubq_left.pdb"));
		writer.write(lst.toPDB());
		writer.close();
		
		Structure rst = new StructureImpl();
		rst.addChain(right);
		writer = new BufferedWriter(new FileWriter(base+File.separator+"1ubq_right.pdb"));
		writer.write(rst.toPDB());
		writer.close();
		
		Chain merged = ChainTools.merge(left, right, 49, 4);
		Structure mst = new StructureImpl();
		mst.addChain(merged);
		writer = new BufferedWriter(new FileWriter(base+File.separator+"1ubq_merged.pdb"));
		writer.write(mst.toPDB());
		writer.close();
	}

}
