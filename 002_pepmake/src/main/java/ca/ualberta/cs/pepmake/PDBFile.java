/*
 * Reads the atom records of one chain from a PDB text file and turns them into per-residue ResData
 * records with backbone and side-chain angles. parsePDBFile must run first: it fills atoms and
 * numRes through addAtom and parseAtom, keeping file order. toResData then walks that list one
 * residue at a time and builds each ResData with parseResidueFromPDBFile, which finds named atoms
 * with getNextAtomIndex and copies them with setAtom. It then marks residues that start a fixed
 * segment and finally calls compute_angles. Missing coordinates and angles travel as the sentinels
 * ATOM_COORD_NA and ANGLE_NA, and a coordinate is tested for absence by comparing its x value.
 */
package ca.ualberta.cs.pepmake;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.StructureException;

/**
 * Instances come from parsePDBFile. The atoms list stays in file order, and both toResData and
 * getNextAtomIndex treat a change of resNum between neighbouring entries as a residue boundary.
 */
public class PDBFile {
	private static final Logger logger = Logger.getLogger(PDBFile.class);

	/**
	 * Compared with == throughout, which works because the sentinel is only ever assigned, never
	 * computed.
	 */
	static final double ATOM_COORD_NA = -1e6; // coordinate not available

	static final double ANGLE_NA = -1e6; // angle not available

	/**
	 * CA-CA distance in ångströms, the PDB coordinate unit, above which two consecutive residues
	 * are treated as a chain break; bonded neighbours sit near 3.8.
	 */
	private static final double CA_CA_GAP_THRESHOLD = 4.0;

	/**
	 * Counts changes of resNum among accepted atoms; because resNum includes the insertion code,
	 * 52 and 52A count as two residues.
	 */
	int numRes;

	List<PDBAtom> atoms = new ArrayList<PDBAtom>();

	/**
	 * triedChainID selects the chain. '*' accepts every chain and ignores TER. '?' adopts the
	 * chain letter of the first accepted atom line and then keeps only that chain. A concrete
	 * letter keeps only that chain, and in both of the last two cases reading stops at the first
	 * TER after accepted atoms.
	 */
	static PDBFile parsePDBFile(File file, char triedChainID) throws IOException {
		String line;
		boolean chainIDInPDBFile = false;
		char chainID = triedChainID;
		// Start value that a real first atom is not expected to match, so the first kept atom
		// always counts as a new residue.
		int lastResNum = -100000;
		PDBFile pdbFile = new PDBFile();

		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
		while ((line = in.readLine()) != null) {
			boolean isAtomLine = false;
			if (line.startsWith("ATOM ")) {
				isAtomLine = true;
				// Columns 18-20 hold the residue name; selenomethionine is rewritten to MET before
				// the residue filter below, so res_str_to_char accepts it.
				if (is_selenomethionine(line.substring(17, 20))) {
					line = convert_selenomethionine_line_to_methionine(line);
				}
			} else if (line.startsWith("HETATM ")) {
				// Short HETATM lines are skipped before columns 18-20 are read.
				if (line.length() < 35) {
					continue; // HETATM without residue name, ignore
				}
				if (is_selenomethionine(line.substring(17, 20))) {
					line = convert_selenomethionine_line_to_methionine(line);
					// Only selenomethionine HETATM lines become atom lines; any other HETATM
					// record leaves isAtomLine false and is ignored.
					isAtomLine = true;
				}
			}
			if (isAtomLine) {
				// Names other than the twenty standard residues and the aliases that
				// res_str_to_char knows are dropped, so atoms holds only amino-acid atoms.
				if (res_str_to_char(line.substring(17, 20)) == '?') {
					continue; // residue could not be converted, ignore
				}
				if ((line.charAt(21) == chainID) || (chainID == '*') || (chainID == '?')) {
					chainIDInPDBFile = true;
					// addAtom returns false for alternate locations, so only accepted atoms can
					// open a new residue; a residue number that comes back after a different one
					// is counted again.
					if (pdbFile.addAtom(line)) {
						if (pdbFile.atoms.get(pdbFile.atoms.size() - 1).resNum != lastResNum) {
							lastResNum = pdbFile.atoms.get(pdbFile.atoms.size() - 1).resNum;
							pdbFile.numRes++;
						}
					}
					// After the first accepted line, chainID is pinned to that line's chain, which
					// turns '?' into a concrete chain letter.
					if (chainID != '*')
						chainID = line.charAt(21);
				}
			} else if (chainIDInPDBFile && line.startsWith("TER ")) {
				// A TER seen before any matching atom is passed over, so earlier chains are
				// skipped rather than ending the read.
				if (chainID != '*') {
					break;
				}
			}
		}
		} finally {
			// Runs even when parseAtom throws on a malformed number, so the file is closed on
			// every path.
			in.close();
		}
		return pdbFile;
	}

	/**
	 * Column 17 is the alternate-location flag; only blank or 'A' is kept, so an atom with A and B
	 * conformers enters the list once, as A.
	 */
	private boolean addAtom(String line) {
		char altLoc = line.charAt(16);
		if ((altLoc != ' ') && (altLoc != 'A')) { // don't consider alternate atoms
			return false;
		}
		PDBAtom atom = parseAtom(line);
		atoms.add(atom);
		return true;
	}

	/**
	 * Normalises the four-character atom name in columns 13-16 and assigns an AtomType; the order
	 * of the tests matters because several patterns overlap. For example, "HB12" has an H, an
	 * upper-case letter and two digits, so its last digit moves to the front and it becomes "2HB1"
	 * with H_TYPE.
	 */
	private PDBAtom parseAtom(String line) {
		PDBAtom atom = new PDBAtom();
		atom.line = line;

		if ((atom.line.charAt(12) == 'H') && Character.isUpperCase(atom.line.charAt(13))
				&& Character.isDigit(atom.line.charAt(14)) && Character.isDigit(atom.line.charAt(15))) {
			atom.name = "" + atom.line.charAt(15) + atom.line.subSequence(12, 15);
			atom.type = AtomType.H_TYPE;
		} else if (atom.line.substring(12).startsWith(" HT") && Character.isDigit(atom.line.charAt(15))) {
			atom.name = atom.line.charAt(15) + "H  ";
			atom.type = AtomType.HN_TYPE;
		} else if ((atom.line.charAt(12) == ' ') && (atom.line.charAt(13) == 'H') && Character.isDigit(atom.line.charAt(14))
				&& (atom.line.charAt(15) == ' ')) {
			atom.name = atom.line.charAt(14) + "H  ";
			atom.type = AtomType.HN_TYPE;
		} else if (atom.line.substring(12).startsWith(" HN ")) {
			atom.name = " H  ";
			atom.type = AtomType.HN_TYPE;
		} else if (atom.line.substring(12).startsWith(" OT1")) {
			atom.name = " O  ";
			atom.type = AtomType.O_TYPE;
		} else if (atom.line.substring(12).startsWith(" OT2")) {
			atom.name = " OXT";
			atom.type = AtomType.OXT_TYPE;
		} else if (atom.line.substring(12).startsWith(" O1 ")) {
			atom.name = " O  ";
			atom.type = AtomType.O_TYPE;
		} else if (atom.line.substring(12).startsWith(" O2 ")) {
			atom.name = " OXT";
			atom.type = AtomType.OXT_TYPE;
		} else {
			// Every other name is kept as written. The alpha-hydrogen tests come before the
			// generic test of column 14 for 'H', and that hydrogen test comes before the CB and CG
			// tests, so " HG " is H_TYPE rather than CG_TYPE.
			atom.name = atom.line.substring(12, 16);
			if (atom.line.substring(12).startsWith(" CA ")) {
				atom.type = AtomType.CA_TYPE;
			} else if (atom.line.substring(12).startsWith(" N  ")) {
				atom.type = AtomType.N_TYPE;
			} else if (atom.line.substring(12).startsWith(" C  ")) {
				atom.type = AtomType.C_TYPE;
			} else if (atom.line.substring(12).startsWith(" H  ")) { // NH
				atom.type = AtomType.HN_TYPE;
			} else if (atom.line.substring(13).startsWith("H  ") && Character.isDigit(atom.line.charAt(12))) {
				atom.type = AtomType.HN_TYPE;
			} else if (atom.line.substring(12).startsWith(" HA ")) { // CAH
				atom.type = AtomType.HA_TYPE;
			} else if (atom.line.substring(12).startsWith("1HA ")) { // CAH
				atom.type = AtomType.HA_TYPE;
			} else if (atom.line.substring(12).startsWith("2HA ")) {
				atom.type = AtomType.HA2_TYPE;
			} else if (atom.line.charAt(13) == 'H') {
				atom.name = atom.line.substring(12, 16);
				atom.type = AtomType.H_TYPE;
			} else if (atom.line.substring(12).startsWith(" CB ")) {
				atom.type = AtomType.CB_TYPE;
			} else if (atom.line.substring(13).startsWith("CG") || atom.line.substring(13).startsWith("OG") || atom.line.substring(13).startsWith("SG")) {
				atom.type = AtomType.CG_TYPE;
			} else if (atom.line.substring(12).startsWith(" O  ")) {
				atom.type = AtomType.O_TYPE;
			} else if (atom.line.substring(12).startsWith(" OXT")) {
				atom.type = AtomType.OXT_TYPE;
			} else {
				atom.type = AtomType.UNKNOWN_TYPE;
			}
		}

		// The residue name is standardised only after the filter in parsePDBFile, so CYX or HID
		// are stored as CYS or HIS.
		atom.resName = atom.line.substring(17, 20);
		atom.resName = repairResName(atom.resName);
		// The residue number is read from the fixed columns 22-26. Its insertion code (column 26, a
		// letter or blank) is kept in the lowest five bits, so that 52 and 52A stay two residues;
		// toResData takes the number back as the residue's id. Coordinates are read from the
		// fixed columns 30-38, 38-46 and 46-54.
		char insertionCode = Character.toUpperCase(atom.line.charAt(26));
		// Example: " 52A" gives 52 * 32 + 1 = 1665 and " 52 " gives 1664. Letters up to 'Z' add at
		// most 26, which stays below 32. A blank or non-numeric field throws
		// NumberFormatException.
		atom.resNum = Integer.parseInt(atom.line.substring(22, 26).trim()) * 32
				+ (Character.isLetter(insertionCode) ? insertionCode - 'A' + 1 : 0);

		// A blank coordinate field or a line shorter than 54 characters throws, ending the whole
		// parse.
		atom.point.setX(Double.parseDouble(line.substring(30, 38).trim()));
		atom.point.setY(Double.parseDouble(line.substring(38, 46).trim()));
		atom.point.setZ(Double.parseDouble(line.substring(46, 54).trim()));

		return atom;
	}

	/**
	 * Finds the standard name for some residues with normally non-standard names.
	 */
	private static String repairResName(String resName) {
		if ("CYX".equals(resName)) {
			return "CYS";
		} else if ("HSD".equals(resName) || "HID".equals(resName) || "HIE".equals(resName)) {
			return "HIS";
		} else {
			return resName;
		}
	}

	/**
	 * Recognises the three residue codes that are rewritten to methionine.
	 */
	private static boolean is_selenomethionine(String resName) {
		if ("MSE".equals(resName) || "SEM".equals(resName) || "SME".equals(resName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces columns 18-20 with MET and, for the selenium atom, the name "SE  " or " SE " with "
	 * SD ". Each replacement has the same width as the text it replaces, so all later fixed
	 * columns keep their positions.
	 */
	private static String convert_selenomethionine_line_to_methionine(String line) {
		line = line.substring(0, 17) + "MET" + line.substring(20);
		if (line.substring(12).startsWith("SE ") || line.substring(12).startsWith(" SE")) {
			line = line.substring(0, 12) + " SD" + line.substring(15);
		}
		return line;
	}

	/**
	 * Used only as a filter in parsePDBFile: '?' means the residue is ignored.
	 */
	private static char res_str_to_char(String resName) {
		if ("ALA".equals(resName)) {
			return 'A';
		} else if ("CYS".equals(resName) || "CYX".equals(resName)) {
			return 'C';
		} else if ("ASP".equals(resName)) {
			return 'D';
		} else if ("GLU".equals(resName)) {
			return 'E';
		} else if ("PHE".equals(resName)) {
			return 'F';
		} else if ("GLY".equals(resName)) {
			return 'G';
		} else if ("HIS".equals(resName) || "HSD".equals(resName) || "HID".equals(resName) || "HIE".equals(resName)) {
			return 'H';
		} else if ("ILE".equals(resName)) {
			return 'I';
		} else if ("LYS".equals(resName)) {
			return 'K';
		} else if ("LEU".equals(resName)) {
			return 'L';
		} else if ("MET".equals(resName)) {
			return 'M';
		} else if ("ASN".equals(resName)) {
			return 'N';
		} else if ("PRO".equals(resName)) {
			return 'P';
		} else if ("GLN".equals(resName)) {
			return 'Q';
		} else if ("ARG".equals(resName)) {
			return 'R';
		} else if ("SER".equals(resName)) {
			return 'S';
		} else if ("THR".equals(resName)) {
			return 'T';
		} else if ("VAL".equals(resName)) {
			return 'V';
		} else if ("TRP".equals(resName)) {
			return 'W';
		} else if ("TYR".equals(resName)) {
			return 'Y';
		} else {
			return '?';
		}
	}

	/**
	 * Builds one ResData for each run of atoms sharing a resNum, in file order. The first residue
	 * is marked fixed, as is any residue whose predecessor lacks CA, C1 or N, or whose CA lies
	 * more than CA_CA_GAP_THRESHOLD from the predecessor's CA. Angles are filled only after the
	 * whole list exists, because they need both neighbours.
	 */
	List<ResData> toResData() throws PepmakeException {
		List<ResData> residueList = new ArrayList<ResData>();

		int lastResNum = -1000000;
		int resIndex = -1;
		for (int i = 0; i < atoms.size(); i++) {
			if (atoms.get(i).resNum == lastResNum) {
				continue;
			}

			lastResNum = atoms.get(i).resNum;
			resIndex++;
			ResData resData = parseResidueFromPDBFile(i);
			residueList.add(resData);
			resData.fixed_position = false;
			// The arithmetic shift floors, so a negative number also comes back whole: -5 with
			// insertion A is -159, and -159 >> 5 is -5.
			resData.id = atoms.get(i).resNum >> 5; // the number without the insertion code
			resData.resName = atoms.get(i).resName;
			if (resIndex == 0) {
				resData.fixed_position = true;
				logger.debug("Residue " + residueList.get(resIndex).resName + " " + residueList.get(resIndex).id
						+ " is fixed because it is the first residue.");
			} else if ((residueList.get(resIndex - 1).atoms[AtomIndex.CA.ordinal()].getX() != ATOM_COORD_NA)
					&& (residueList.get(resIndex - 1).atoms[AtomIndex.C1.ordinal()].getX() != ATOM_COORD_NA)
					&& (residueList.get(resIndex - 1).atoms[AtomIndex.N.ordinal()].getX() != ATOM_COORD_NA)) {

				// if there is a large gap between CA_i and CA_(i-1), then the position i is considered fixed.
				if (resData.atoms[AtomIndex.CA.ordinal()].getX() != ATOM_COORD_NA) {
					try {
						// The previous residue's N slot holds the nitrogen of the following
						// residue, which here is this one. If this residue has no CA, no distance
						// check is made and the residue stays unfixed.
						if (Calc.getDistance(residueList.get(resIndex - 1).atoms[AtomIndex.CA.ordinal()], resData.atoms[AtomIndex.CA.ordinal()]) > CA_CA_GAP_THRESHOLD) {
							resData.fixed_position = true;
							logger.debug("Residue " + resData.resName + " " + resData.id + " is fixed due to CA-CA distance.");
						}
					} catch (StructureException e) {
						String message = "Could not calculate distance for resIndex=" + resIndex;
						logger.error(message, e);
						throw new PepmakeException(message);
					}
				}
			} else {
				resData.fixed_position = true;
				logger.debug("Residue " + resData.resName + " " + resData.id + " is fixed due to previous residue missing atoms.");
			}
			if (resData.fixed_position) {
				logger.debug("Residue " + resData.resName + " " + resData.id + " is fixed.");
			}
		}

		try {
			// Any StructureException from the angle code is logged and rethrown as
			// PepmakeException, so callers see a single exception type.
			compute_angles(residueList);
		} catch (StructureException e) {
			String message = "Could not compute angles.";
			logger.error(message, e);
			throw new PepmakeException(message);
		}
		return residueList;
	}

	/**
	 * start_index must be the first atom of a residue run. Backbone, hydrogen, CB and CG atoms go
	 * into fixed AtomIndex slots; N and CA2, and also HN, are taken from the following residue.
	 * All other atoms of the residue fill slots after CG in file order. The filled array is then
	 * copied into template, canonicalForm is called, and default backbone positions are written
	 * into template where atoms are missing.
	 */
	private ResData parseResidueFromPDBFile(int start_index) throws PepmakeException {
		ResData resData = new ResData();

		int resNum = atoms.get(start_index).resNum;
		// Tried in this order and the first one present becomes CG; in threonine, for example, OG1
		// is chosen over CG2.
		String[] side_chain_names = { " OG ", " OG1", " OG2", " CG ", " CG1", " CG2", " SG " };
		String cgAtomName = "";

		// Every slot starts at the sentinel, so any atom not found tests as missing later; 32 is
		// also the limit checked before filling extra slots.
		for (int i = 0; i < 32; i++) {
			resData.atoms[i] = PepmakeUtil.createAtom(ATOM_COORD_NA, ATOM_COORD_NA, ATOM_COORD_NA);
			resData.names[i] = null;
		}

		int n_index = getNextAtomIndex(start_index, " N  ", NextAtom.SAME_RES);
		if (n_index >= 0) {
			setAtom(resData, n_index, AtomIndex.Np);
		}
		int ca_index = getNextAtomIndex(start_index, " CA ", NextAtom.SAME_RES);
		if (ca_index >= 0) {
			setAtom(resData, ca_index, AtomIndex.CA);
		}
		int c_index = getNextAtomIndex(start_index, " C  ", NextAtom.SAME_RES);
		if (c_index >= 0) {
			setAtom(resData, c_index, AtomIndex.C1);
		}
		int o_index = getNextAtomIndex(start_index, " O  ", NextAtom.SAME_RES);
		if (o_index >= 0) {
			setAtom(resData, o_index, AtomIndex.O);
		}
		// The amide hydrogen is searched for in the following residue, the same way as N and CA2
		// below.
		int hn_index = getNextAtomIndex(start_index, " H  ", NextAtom.NEXT_RES);
		int hnp_index = getNextAtomIndex(start_index, "1H  ", NextAtom.SAME_RES);
		int hnp2_index = getNextAtomIndex(start_index, "2H  ", NextAtom.SAME_RES);
		int hnp3_index = getNextAtomIndex(start_index, "3H  ", NextAtom.SAME_RES);
		int ha_index = getNextAtomIndex(start_index, " HA ", NextAtom.SAME_RES);
		int ha2_index = getNextAtomIndex(start_index, "2HA ", NextAtom.SAME_RES);
		int cb_index = getNextAtomIndex(start_index, " CB ", NextAtom.SAME_RES);

		int num_atoms = 4;
		if (hn_index >= 0) {
			setAtom(resData, hn_index, AtomIndex.HN);
			num_atoms++;
		}
		if (hnp_index >= 0) {
			setAtom(resData, hnp_index, AtomIndex.HNp);
			num_atoms++;
		}
		if (hnp2_index >= 0) {
			setAtom(resData, hnp2_index, AtomIndex.HNp2);
			num_atoms++;
		}
		if (hnp3_index >= 0) {
			setAtom(resData, hnp3_index, AtomIndex.HNp3);
			num_atoms++;
		}
		if (ha_index >= 0) {
			setAtom(resData, ha_index, AtomIndex.HA);
			num_atoms++;
		} else {
			// When HA is absent, 1HA fills the HA slot; ha_index is reused so that the skip test
			// and the template clearing below both refer to whichever atom was found.
			ha_index = getNextAtomIndex(start_index, "1HA ", NextAtom.SAME_RES);
			if (ha_index >= 0) {
				setAtom(resData, ha_index, AtomIndex.HA);
				num_atoms++;
			}
		}

		// A second alpha hydrogen (2HA) goes into the HA2 slot, which is where GLY's is written.
		if (ha2_index >= 0) {
			setAtom(resData, ha2_index, AtomIndex.HA2);
			num_atoms++;
		}
		if (cb_index >= 0) {
			setAtom(resData, cb_index, AtomIndex.CB);
			num_atoms++;
		}

		int cg_index = -1;
		for (int j = 0; j < side_chain_names.length; j++) {
			cg_index = getNextAtomIndex(start_index, side_chain_names[j], NextAtom.SAME_RES);
			if (cg_index >= 0) {
				setAtom(resData, cg_index, AtomIndex.CG);
				num_atoms++;
				cgAtomName = atoms.get(cg_index).name;
				break;
			}
		}

		// Both return -1 for the last residue in the list, or when the following residue lacks the
		// atom.
		int n2_index = getNextAtomIndex(start_index, " N  ", NextAtom.NEXT_RES);
		if (n2_index >= 0) {
			setAtom(resData, n2_index, AtomIndex.N);
		}

		int ca2_index = getNextAtomIndex(start_index, " CA ", NextAtom.NEXT_RES);
		if (ca2_index >= 0) {
			setAtom(resData, ca2_index, AtomIndex.CA2);
		}

		num_atoms += 2;

		// now all other atoms
		int atom_index = AtomIndex.CG.ordinal() + 1;
		// Stops at the first atom with a different resNum, so only the contiguous run starting at
		// start_index belongs to this residue.
		for (int pdb_index = start_index; (pdb_index < atoms.size()) && (atoms.get(pdb_index).resNum == resNum); pdb_index++) {
			if ((pdb_index == n_index) || (pdb_index == ca_index) || (pdb_index == c_index) || (pdb_index == o_index)
					|| (pdb_index == n2_index) || (pdb_index == ca2_index)) {
				// the backbone atoms that have been parsed before (N, CA, C, O for this residue, N and CA for the next residue)
				continue;
			}

			if ((pdb_index == hn_index) || (pdb_index == hnp_index) || (pdb_index == hnp2_index) || (pdb_index == hnp3_index) || (pdb_index == ha_index)
					|| (pdb_index == ha2_index) || (pdb_index == cb_index)) {
				// the optional atoms that have been parsed before
				continue;
			}
			if (pdb_index == cg_index) {
				// this is a CG-type atom that has been parsed before
				continue;
			}

			PDBAtom atom = atoms.get(pdb_index);
			// Any further atom that has a name looked up above, or the chosen CG name, is not
			// copied a second time.
			if (" N  ".equals(atom.name) || " CA ".equals(atom.name) || " C  ".equals(atom.name) || " O  ".equals(atom.name) || " H  ".equals(atom.name) || "1H  ".equals(atom.name)
					|| "2H  ".equals(atom.name) || "3H  ".equals(atom.name) || " HA ".equals(atom.name) || "1HA ".equals(atom.name) || "2HA ".equals(atom.name) || " CB ".equals(atom.name)
					|| (cgAtomName.length() > 0 && atom.name.startsWith(cgAtomName))) {
				// this atom has been parsed before
				continue;
			}

			// More extra atoms than the slots above CG can hold ends the parse with an exception.
			if (atom_index >= 32) {
				logger.error("ERROR: atom_index >= MAX_ATOMS (phipsi.c, parseResidueFromPDBFile())");
				throw new IllegalStateException("ERROR: atom_index >= MAX_ATOMS (phipsi.c, parseResidueFromPDBFile())");
			}
			resData.names[atom_index] = atom.name;
			resData.atoms[atom_index] = PepmakeUtil.createAtom(atom.point);

			atom_index++;
			num_atoms++;
		}

		// Highest slot that holds real coordinates, or 0 when none do; compute_angles limits its
		// OXT search to this bound.
		resData.max_atom_index = 0;
		for (int i = 0; i < 32; i++) {
			if (resData.atoms[i].getX() != ATOM_COORD_NA) {
				resData.max_atom_index = i;
			}
			// template is filled from atoms before canonicalForm runs.
			resData.template[i] = PepmakeUtil.createAtom(resData.atoms[i]);
		}

		// canonicalForm is told whether the following residue's N is missing.
		resData.canonicalForm(n2_index < 0);

		// default atoms if some of the skeleton is missing
		if (n_index < 0) {
			// Defaults go only into names and template, never into atoms, so compute_angles still
			// sees these atoms as missing.
			logger.debug("*** using default Np");
			resData.names[AtomIndex.Np.ordinal()] = " N  ";
			resData.template[AtomIndex.Np.ordinal()] = PepmakeUtil.createAtom(-0.496989, 1.405916, 0.0);
		}
		if (ca_index < 0) {
			logger.debug("*** using default CA");
			resData.names[AtomIndex.CA.ordinal()] = " CA ";
			resData.template[AtomIndex.CA.ordinal()] = PepmakeUtil.createAtom(0.0, 0.0, 0.0);
		}
		if (c_index < 0) {
			logger.debug("*** using default C1");
			resData.names[AtomIndex.C1.ordinal()] = " C  ";
			resData.template[AtomIndex.C1.ordinal()] = PepmakeUtil.createAtom(1.53, 0.0, 0.0);
		}
		if (o_index < 0) {
			logger.debug("*** using default O");
			resData.names[AtomIndex.O.ordinal()] = " O  ";
			resData.template[AtomIndex.O.ordinal()] = PepmakeUtil.createAtom(2.1686, 1.0629, 0.0);
		}
		if (n2_index < 0) {
			logger.debug("*** using default N");
			resData.names[AtomIndex.N.ordinal()] = " N  ";
			resData.template[AtomIndex.N.ordinal()] = PepmakeUtil.createAtom(2.0669, -1.2059, 0.0);
		}
		if (ca2_index < 0) {
			logger.debug("*** using default CA2");
			resData.names[AtomIndex.CA2.ordinal()] = " CA ";
			resData.template[AtomIndex.CA2.ordinal()] = PepmakeUtil.createAtom(3.5188, -1.4359, 0.0);
		}

		// delete template entries for non-existing Hydrogen atoms
		if (hnp_index < 0) {
			// The template slots of HNp, HNp2, HNp3 and HA are set to the sentinel when the atom
			// was not found.
			resData.template[AtomIndex.HNp.ordinal()] = PepmakeUtil.createAtom(ATOM_COORD_NA, ATOM_COORD_NA, ATOM_COORD_NA);
		}
		if (hnp2_index < 0) {
			resData.template[AtomIndex.HNp2.ordinal()] = PepmakeUtil.createAtom(ATOM_COORD_NA, ATOM_COORD_NA, ATOM_COORD_NA);
		}
		if (hnp3_index < 0) {
			resData.template[AtomIndex.HNp3.ordinal()] = PepmakeUtil.createAtom(ATOM_COORD_NA, ATOM_COORD_NA, ATOM_COORD_NA);
		}
		if (ha_index < 0) {
			resData.template[AtomIndex.HA.ordinal()] = PepmakeUtil.createAtom(ATOM_COORD_NA, ATOM_COORD_NA, ATOM_COORD_NA);
		}
		return resData;
	}

	/**
	 * getNextAtomIndex accepts only SAME_RES and NEXT_RES and throws for ANY_RES.
	 */
	private enum NextAtom {
		ANY_RES, SAME_RES, NEXT_RES
	}

	/**
	 * Scans forward from first_index. SAME_RES returns the first atom with the exact name inside
	 * the run of first_index's resNum. NEXT_RES skips that run and searches only the run that
	 * follows. Both return -1 once their run ends or the list runs out. Example: with N, CA, C, O
	 * of residue 10 at indexes 0-3 and N, CA of residue 11 at 4-5, a NEXT_RES search for " CA "
	 * from 0 returns 5.
	 */
	private int getNextAtomIndex(int first_index, String atom_name, NextAtom mode) {
		boolean first_res = true;
		int next_res_num = -999999;

		if (atom_name.length() != 4) {
			String message = "getNextAtomIndex(): atom_name parameter does not have length 4 (pdbfile.c)";
			logger.error(message);
			throw new IllegalArgumentException(message);
		}

		int first_res_num = atoms.get(first_index).resNum;
		for (int i = first_index; i < atoms.size(); i++) {
			switch (mode) {
			case SAME_RES:
				if (atoms.get(i).resNum != first_res_num)
					return -1;
				break;
			case NEXT_RES:
				if (first_res) {
					if (atoms.get(i).resNum == first_res_num) {
						continue;
					}
					first_res = false;
					next_res_num = atoms.get(i).resNum;
				}
				if (!first_res && atoms.get(i).resNum != next_res_num)
					return -1;
				break;
			case ANY_RES: {
				String message = "getNextAtomIndex(): Illegal mode parameter.";
				logger.error(message);
				throw new IllegalArgumentException(message);
			}
			default:
				break;
			}
			if (atom_name.equals(atoms.get(i).name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Copies the atom's name and coordinates into the slot given by the enum's ordinal.
	 */
	private void setAtom(ResData res_data, int atom_pos, AtomIndex aidx) {
		PDBAtom atom = atoms.get(atom_pos);
		res_data.names[aidx.ordinal()] = atom.name;
		res_data.atoms[aidx.ordinal()] = PepmakeUtil.createAtom(atom.point);
	}

	/**
	 * For each residue, fills phi, psi, omega, chi and the N-CA-C angle, each ANGLE_NA when any
	 * input atom is missing. Because each residue's N slot holds the following residue's nitrogen,
	 * the previous residue's N is this residue's own nitrogen. Phi is therefore
	 * C(i-1)-N(i)-CA(i)-C(i). The first residue uses its own Np, since it has no predecessor.
	 */
	private void compute_angles(List<ResData> residueList) throws StructureException {
		for (int index = 0; index < residueList.size(); index++) {
			ResData resData = residueList.get(index);
			if (index == 0) {
				resData.phi = ANGLE_NA;
			} else if ((residueList.get(index - 1).atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA)
					|| (residueList.get(index - 1).atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA)
					|| (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA || (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA))) {
				resData.phi = ANGLE_NA;
			} else {
				resData.phi = Calc.torsionAngle(residueList.get(index - 1).atoms[AtomIndex.C1.ordinal()], residueList.get(index - 1).atoms[AtomIndex.N.ordinal()],
						resData.atoms[AtomIndex.CA.ordinal()], resData.atoms[AtomIndex.C1.ordinal()]);
			}

			// The first residue has no predecessor, so psi uses its own Np as the nitrogen.
			if (index == 0) {
				if ((resData.atoms[AtomIndex.Np.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
						|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA)) {
					resData.psi = ANGLE_NA;
				} else {
					resData.psi = Calc.torsionAngle(resData.atoms[AtomIndex.Np.ordinal()], resData.atoms[AtomIndex.CA.ordinal()], resData.atoms[AtomIndex.C1.ordinal()],
							resData.atoms[AtomIndex.N.ordinal()]);
				}
			} else if (index == (residueList.size() - 1)) {
				// last residue (might have O and OXT instead of N and CA2)
				int oxt_aidx = -1;
				// either CO-OH terminus (oxt_aidx != -1: angle between N_(i-1) - CA_(i) - C_(i) - OXT)
				for (int i = AtomIndex.HN.ordinal(); i <= resData.max_atom_index; i++) {
					// If several slots are named OXT, the highest slot wins.
					if ((resData.names[i] != null) && (resData.names[i].startsWith(" OXT"))) {
						oxt_aidx = i;
					}
				}
				if (oxt_aidx >= 0) {
					if ((residueList.get(index - 1).atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
							|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[oxt_aidx].getX() == ATOM_COORD_NA)) {
						resData.psi = ANGLE_NA;
					} else {
						resData.psi = Calc.torsionAngle(residueList.get(index - 1).atoms[AtomIndex.N.ordinal()], resData.atoms[AtomIndex.CA.ordinal()],
								resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[oxt_aidx]);
					}
				} else if ((residueList.get(index - 1).atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
						|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.O.ordinal()].getX() == ATOM_COORD_NA)) {
					// or COO- terminus (angle between N_(i-1) - CA_(i) - C_(i) - O_(i))
					resData.psi = ANGLE_NA;
				} else {
					// The N-CA-C-O torsion is shifted by 180 degrees to put it on the same scale
					// as the N-CA-C-N torsion; for example -150 becomes 30 and 120 becomes -60.
					resData.psi = Calc.torsionAngle(residueList.get(index - 1).atoms[AtomIndex.N.ordinal()], resData.atoms[AtomIndex.CA.ordinal()],
							resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[AtomIndex.O.ordinal()]);
					// shift the angle by 180 degrees
					if (resData.psi > 0) {
						resData.psi = resData.psi - 180.0;
					} else {
						resData.psi = resData.psi + 180.0;
					}
				}
			} else {
				// normal case: angle between N_(i-1) - CA_(i) - C_(i) - N_(i)
				if ((residueList.get(index - 1).atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
						|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA)) {
					// fall back to the Np atom of this residue
					if ((resData.atoms[AtomIndex.Np.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
							|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA)) {
						resData.psi = ANGLE_NA;
					} else {
						resData.psi = Calc.torsionAngle(resData.atoms[AtomIndex.Np.ordinal()], resData.atoms[AtomIndex.CA.ordinal()],
								resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[AtomIndex.N.ordinal()]);
					}
				} else {
					resData.psi = Calc.torsionAngle(residueList.get(index - 1).atoms[AtomIndex.N.ordinal()], resData.atoms[AtomIndex.CA.ordinal()],
							resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[AtomIndex.N.ordinal()]);
				}
			}

			// compute omega angle, only if there is a next residue
			if (index < (residueList.size() - 1)) {
				// Omega needs the following residue's N and CA2, so it is left unset here for the
				// last residue.
				if ((resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA)
						|| (resData.atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA2.ordinal()].getX() == ATOM_COORD_NA)) {
					resData.omega = ANGLE_NA;
				} else {
					resData.omega = Calc.torsionAngle(resData.atoms[AtomIndex.CA.ordinal()], resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[AtomIndex.N.ordinal()],
							resData.atoms[AtomIndex.CA2.ordinal()]);
				}
			}

			// calculate chi angle (N-CA-CB-CG)
			if (resData.resName.startsWith("GLY") || resData.resName.startsWith("ALA")) {
				// These residues have no CG in their side chain, so chi is set to ANGLE_NA without
				// looking at atoms.
				resData.chi = ANGLE_NA;
			} else if (index == 0) {
				if ((resData.atoms[AtomIndex.Np.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
						|| (resData.atoms[AtomIndex.CB.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CG.ordinal()].getX() == ATOM_COORD_NA)) {
					resData.chi = ANGLE_NA;
				} else {
					resData.chi = Calc.torsionAngle(resData.atoms[AtomIndex.Np.ordinal()], resData.atoms[AtomIndex.CA.ordinal()], resData.atoms[AtomIndex.CB.ordinal()],
							resData.atoms[AtomIndex.CG.ordinal()]);
				}
			} else if ((residueList.get(index - 1).atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
					|| (resData.atoms[AtomIndex.CB.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CG.ordinal()].getX() == ATOM_COORD_NA)) {
				resData.chi = ANGLE_NA;
			} else {
				resData.chi = Calc.torsionAngle(residueList.get(index - 1).atoms[AtomIndex.N.ordinal()], resData.atoms[AtomIndex.CA.ordinal()],
						resData.atoms[AtomIndex.CB.ordinal()], resData.atoms[AtomIndex.CG.ordinal()]);
			}

			// Angle between N-CA and C-CA vectors:
			if (index == 0) {
				if ((resData.atoms[AtomIndex.Np.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
						|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA)) {
					resData.N_CA_C1_angle = ANGLE_NA;
				} else {
					// Both vectors point away from CA, so Calc.angle gives the bond angle at CA,
					// in degrees like the torsions above.
					resData.N_CA_C1_angle = Calc.angle(Calc.substract(resData.atoms[AtomIndex.Np.ordinal()], resData.atoms[AtomIndex.CA.ordinal()]),
							Calc.substract(resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[AtomIndex.CA.ordinal()]));
				}
			} else if ((residueList.get(index - 1).atoms[AtomIndex.N.ordinal()].getX() == ATOM_COORD_NA) || (resData.atoms[AtomIndex.CA.ordinal()].getX() == ATOM_COORD_NA)
					|| (resData.atoms[AtomIndex.C1.ordinal()].getX() == ATOM_COORD_NA)) {
				resData.N_CA_C1_angle = ANGLE_NA;
			} else {
				resData.N_CA_C1_angle = Calc.angle(Calc.substract(residueList.get(index - 1).atoms[AtomIndex.N.ordinal()], resData.atoms[AtomIndex.CA.ordinal()]),
						Calc.substract(resData.atoms[AtomIndex.C1.ordinal()], resData.atoms[AtomIndex.CA.ordinal()]));
			}

			// Debug output lists phi, psi, omega and chi, tab-separated, for each residue.
			logger.debug(resData.resName + " " + resData.id + ":\t" + resData.phi + "\t" + resData.psi + "\t" + resData.omega + "\t" + resData.chi);
		}
	}

	/**
	 * Holds one accepted atom line, with its name already normalised by parseAtom.
	 */
	private class PDBAtom {
		Atom point = new AtomImpl();

		AtomType type; // type of the atom

		int resNum; // residue number times 32 plus the insertion code's place in the alphabet

		String name; // name

		String resName; // residue name

		String line; // complete line string
	}

	/**
	 * Set by parseAtom from the normalised atom name.
	 */
	private enum AtomType {
		UNKNOWN_TYPE, HN_TYPE, H_TYPE, N_TYPE, O_TYPE, C_TYPE, CA_TYPE, CB_TYPE, CG_TYPE, HA_TYPE, HA2_TYPE, OXT_TYPE
	}
}
