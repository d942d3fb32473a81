/*
 * Stand-in for the legacy BioJava 1.x structure API (org.biojava.bio.structure.io), which no
 * registry serves. Written from this project's calls; only the members it uses.
 */
package org.biojava.bio.structure.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.HetatomImpl;
import org.biojava.bio.structure.NucleotideImpl;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureImpl;

/**
 * Reads fixed-column PDB text: HEADER (id code), EXPDTA (technique), MODEL/ENDMDL, ATOM and
 * HETATM. Atoms go into groups by chain ID, residue number, insertion code and name; hetero
 * groups stay in the chain of their chain ID. Of alternate locations the first is kept.
 * Other records are skipped.
 */
public class PDBFileParser {

	private static final String AMINO_NAMES = "ALA ARG ASN ASP CYS GLN GLU GLY HIS ILE LEU LYS MET PHE PRO SER THR TRP TYR VAL";
	private static final String AMINO_CODES = "ARNDCQEGHILKMFPSTWYV";
	private static final String NUCLEOTIDES = " A C G T U DA DC DG DT DU ";

	public PDBFileParser() {
	}

	public Structure parsePDBFile(InputStream in) throws IOException {
		return parsePDBFile(new BufferedReader(new InputStreamReader(in)));
	}

	public Structure parsePDBFile(BufferedReader in) throws IOException {
		StructureImpl structure = new StructureImpl();
		List<Chain> model = null;
		Map<String, Chain> chains = null;
		String technique = "";
		String line;
		while ((line = in.readLine()) != null) {
			// BioJava's own parser also reads records such as SEQRES, COMPND and CONECT, while
			// this stub reads only HEADER, EXPDTA, MODEL, ATOM and HETATM and passes over the
			// rest.
			String record = field(line, 0, 6);
			if (record.equals("HEADER")) {
				String id = field(line, 62, 66).trim();
				if (id.length() > 0) {
					structure.setPDBCode(id);
					structure.setName(id);
				}
			} else if (record.equals("EXPDTA")) {
				technique = (technique + " " + field(line, 10, 80).trim()).trim();
			} else if (record.equals("MODEL ")) {
				model = null;
			} else if (record.equals("ATOM  ") || record.equals("HETATM")) {
				if (model == null) {
					model = new ArrayList<Chain>();
					chains = new HashMap<String, Chain>();
					structure.addModel(model);
				}
				String chainId = field(line, 21, 22);
				Chain chain = chains.get(chainId);
				if (chain == null) {
					chain = new ChainImpl();
					chain.setName(chainId);
					chains.put(chainId, chain);
					model.add(chain);
				}
				addAtom(chain, line, record.equals("ATOM  "));
			}
		}
		// Only the technique goes into the header map here, whereas BioJava's parser also fills it
		// with fields such as the id code and resolution.
		structure.getHeader().put("technique", technique);
		structure.setNmr(technique.contains("NMR") || structure.nrModels() > 1);
		return structure;
	}

	private void addAtom(Chain chain, String line, boolean atomRecord) throws IOException {
		String resName = field(line, 17, 20).trim();
		String code = field(line, 22, 26).trim() + field(line, 26, 27).trim();
		List<Group> groups = chain.getGroups();
		Group group = groups.isEmpty() ? null : groups.get(groups.size() - 1);
		if (group == null || !code.equals(group.getPDBCode()) || !resName.equals(group.getPDBName())) {
			group = newGroup(resName, atomRecord);
			group.setPDBCode(code);
			try {
				group.setPDBName(resName);
			} catch (PDBParseException e) {
				throw new IOException(e.getMessage());
			}
			chain.addGroup(group);
		}
		AtomImpl atom = new AtomImpl();
		atom.setFullName(field(line, 12, 16));
		atom.setName(atom.getFullName().trim());
		if (group.hasAtom(atom.getName())) {
			return; // an alternate location of an atom already read
		}
		try {
			atom.setPDBserial(Integer.parseInt(field(line, 6, 11).trim()));
		} catch (NumberFormatException e) {
			atom.setPDBserial(0);
		}
		try {
			atom.setX(Double.parseDouble(field(line, 30, 38).trim()));
			atom.setY(Double.parseDouble(field(line, 38, 46).trim()));
			atom.setZ(Double.parseDouble(field(line, 46, 54).trim()));
		} catch (NumberFormatException e) {
			throw new IOException("Bad coordinates: " + line);
		}
		atom.setOccupancy(number(field(line, 54, 60)));
		atom.setTempFactor(number(field(line, 60, 66)));
		group.addAtom(atom);
	}

	private static Group newGroup(String resName, boolean atomRecord) {
		int i = AMINO_NAMES.indexOf(resName);
		if (resName.length() == 3 && i >= 0 && i % 4 == 0) {
			AminoAcidImpl aa = new AminoAcidImpl();
			aa.setAminoType(AMINO_CODES.charAt(i / 4));
			return aa;
		}
		if (resName.length() > 0 && NUCLEOTIDES.contains(" " + resName + " ")) {
			return new NucleotideImpl();
		}
		if (atomRecord) {
			AminoAcidImpl aa = new AminoAcidImpl();
			aa.setAminoType('x');
			return aa;
		}
		return new HetatomImpl();
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Columns from (0-based) up to to, blank-padded where the line is short. */
	private static String field(String line, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++) {
			s.append(i < line.length() ? line.charAt(i) : ' ');
		}
		return s.toString();
	}
}
