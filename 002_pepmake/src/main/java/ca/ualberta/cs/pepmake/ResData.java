package ca.ualberta.cs.pepmake;

import ca.ualberta.cs.phipsi.PhiPsiException;
import ca.ualberta.cs.phipsi.PhiPsiRunner;
import ca.ualberta.cs.util.Config;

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
 * Per-residue record. The atoms, names and template arrays are slot tables indexed by AtomIndex
 * ordinal. A template slot holding -1E06 in X counts as unset. max_atom_index is the highest slot
 * in use, and loops over slots include it.
 */
public class ResData {
	private static final Logger logger = Logger.getLogger(ResData.class);
	/**
	 * Every slot index must stay below this. Too many side-chain atoms, or an appended OXT past
	 * slot 31, throws ArrayIndexOutOfBoundsException.
	 */
	static final int MAX_ATOMS = 32;
	static final int RESIDUE_ID_NOT_AVAILABLE = -1000000;
	double phi, psi, omega, chi, N_CA_C1_angle;
	/* Atoms */
	Atom[] atoms;
	String names[];
	Atom[] template;
	String resName;
	boolean fixed_position;
	Hbonds[] hbonds_acceptor, hbonds_donor, hbonds_intended_acc,
			hbonds_intended_don;
	int max_atom_index;
	int id;

	/**
	 * Constructor
	 */
	ResData() {
		// Template entries start out null. They are filled with sentinel atoms only by
		// readResidueCoordinatesFile and readAngles, and readTemplate calls setX on them, so one
		// of those must run first.
		atoms = new Atom[MAX_ATOMS];
		names = new String[MAX_ATOMS];
		template = new Atom[MAX_ATOMS];
		hbonds_acceptor = new Hbonds[2];
		hbonds_donor = new Hbonds[2];
		hbonds_intended_acc = new Hbonds[2];
		hbonds_intended_don = new Hbonds[2];
		for (int i = 0; i < 2; i++) {
			hbonds_acceptor[i] = new Hbonds();
			hbonds_donor[i] = new Hbonds();
			hbonds_intended_acc[i] = new Hbonds();
			hbonds_intended_don[i] = new Hbonds();
		}
	}

	/**
	 * Loads the residue template coordinates.
	 * 
	 * @param inputPdbFile
	 *            The pdb file.
	 * 
	 * @param pdb_file
	 *            The parsed pdb file. If null, the residues are read from the
	 *            residue coordinates file or from the template database.
	 * 
	 * @param runPhiPsi
	 *            If True, runs PhiPsi on the pdb file and reads in the residue
	 *            coordinates it writes. Otherwise, the residues are taken from
	 *            the parsed pdb file.
	 * 
	 * @param readCoordsFile
	 *            If True, reads in the coordinate information given in a
	 *            previous run of PhiPsi. So, the PhiPsi output must be provided
	 *            via a previous run.
	 * 
	 * @param resCoordsFile
	 *            The residue coordinates file (as output by the PhiPsi program)
	 *            to read in. Must be given if readCoordsFile is True.
	 * 
	 * @param numberOfResidues
	 *            The number of residues in the pdb file.
	 * 
	 * @param fixNterm
	 *            If True, the backbone coordinates of the templates read from
	 *            the template database are set to fixed values.
	 * 
	 * @return A list of residue templates.
	 * 
	 * @throws PepmakeException
	 */
	static List<ResData> loadResidueTemplates(File inputPdbFile,
			PDBFile pdb_file, boolean runPhiPsi, boolean readCoordsFile,
			File resCoordsFile, int numberOfResidues, boolean fixNterm)
			throws PepmakeException {
		return loadResidueTemplates(inputPdbFile, pdb_file, runPhiPsi,
				readCoordsFile, resCoordsFile, numberOfResidues, fixNterm, null);
	}

	static List<ResData> loadResidueTemplates(File inputPdbFile,
			PDBFile pdb_file, boolean runPhiPsi, boolean readCoordsFile,
			File resCoordsFile, int numberOfResidues, boolean fixNterm,
			List<ResData> residues) throws PepmakeException {
		if (pdb_file != null) {
			if (runPhiPsi) {
				// Any resCoordsFile argument is replaced by the file PhiPsi writes.
				resCoordsFile = createResidueCoordinatesFile(inputPdbFile);
				residues = readResidueCoordinatesFile(numberOfResidues,
						resCoordsFile);
			} else {
				residues = pdb_file.toResData();
			}
		} else if (readCoordsFile) {
			residues = readResidueCoordinatesFile(numberOfResidues,
					resCoordsFile);
		} else {
			// In this branch the list passed in must already hold numberOfResidues entries, each
			// with resName set and template slots filled. The overload at the top passes null
			// here.
			for (int i = 0; i < numberOfResidues; i++)
				residues.get(i).readTemplate(fixNterm, i == 0,
						i == numberOfResidues - 1);
		}
		// This check runs only with assertions enabled.
		assert residues != null : "No residues.";
		return residues;
	}

	static File createResidueCoordinatesFile(File inputPdbFile)
			throws PepmakeException {
		try {
			// For example, input a.pdb is written to a.pdb.rescoords next to it.
			String outputFilename = inputPdbFile.getAbsolutePath()
					+ ".rescoords";
			// run PhiPsi on the input pdb file, writing the residue
			// coordinates file
			PhiPsiRunner runner = new PhiPsiRunner(new String[] { "--db", "-i",
					inputPdbFile.getAbsolutePath(), "-o", outputFilename });
			runner.run();
			return new File(outputFilename);
		} catch (PhiPsiException e) {
			String msg = "Error occurred trying to run PhiPsi on '"
					+ inputPdbFile.getAbsolutePath() + "'";
			logger.error(msg, e);
			throw new PepmakeException(msg);
		}
	}

	private static List<ResData> readResidueCoordinatesFile(
			int numberOfResidues, File resCoordsFile) throws PepmakeException {
		List<ResData> residues = new ArrayList<ResData>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(resCoordsFile));
			String line = null;
			for (int i = 0; i < numberOfResidues; i++) {
				ResData res_data = new ResData();
				residues.add(res_data);

				// initialize template
				for (int j = 0; j < ResData.MAX_ATOMS; j++) {
					// -1E06 in all three coordinates marks the slot as unset for canonicalForm.
					res_data.template[j] = PepmakeUtil.createAtom(-1E06,
							-1E06, -1E06);
					res_data.names[j] = null;
					res_data.atoms[j] = new AtomImpl();
				}

				// If the file runs out early, the remaining residues keep sentinel templates and a
				// null resName.
				if ((line = br.readLine()) != null) {
					// line has format:
					// (resName) chi N_CA_C1_angle numberOfAtoms
					String[] fields = line.split("\\s+");

					// The header must start with the residue name. A leading space would make
					// fields[0] empty and shift every field by one.
					res_data.resName = fields[0];
					double chi = Double.parseDouble(fields[1].trim());
					double N_CA_C1_angle = Double.parseDouble(fields[2].trim());
					// Exactly m atom lines follow this header.
					int m = Integer.parseInt(fields[3].trim());

					logger.debug("chi=" + chi + ", N_CA_C1_angle="
							+ N_CA_C1_angle + ", n=" + m);

					res_data.chi = chi;
					res_data.N_CA_C1_angle = N_CA_C1_angle;

					res_data.max_atom_index = 0;
					// index of largest atom

					/* keep track of which atom types have already been seen */
					boolean[] atom_type_established = new boolean[AtomIndex
							.values().length];

					// index of the beginning of our search in atoms list
					// (discounts previously existing main backbone atoms and
					// CB)
					int atom_index = AtomIndex.CG.ordinal();

					for (int j = 0; j < m; j++) {
						if ((line = br.readLine()) != null) {
							// Columns 1 to 4 hold the atom name, so every atom line needs at least
							// 5 characters.
							String ligandName = line.substring(1, 5);
							// names has format "1HD2" with the numebr first,
							// molecule code second.
							// The coordinates follow from column 5 on, with or without spaces
							// before them.
							String[] coords = line.substring(5).trim().split("\\s+");
							double x = Double.parseDouble(coords[0].trim());
							double y = Double.parseDouble(coords[1].trim());
							double z = Double.parseDouble(coords[2].trim());

							AtomIndex whichAtom = AtomIndex
									.getAtomIndexFromAtomName(ligandName);
							int slot = whichAtom == null ? -1 : whichAtom.ordinal();

							// Unrecognised names take the next free slot after CG, in file order.
							// The first one gets CG + 1.
							if (whichAtom == null) {
								atom_index++;
								slot = atom_index;
							} else if (whichAtom == AtomIndex.Np) {
								// The first Np keeps the Np slot, and a second Np is stored in the
								// N slot. CA and CA2 below follow the same rule.
								if (!atom_type_established[whichAtom.ordinal()]) {
									atom_type_established[whichAtom.ordinal()] = true;
								} else {
									slot = AtomIndex.N.ordinal();
								}
							} else if (whichAtom == AtomIndex.CA) {
								if (!atom_type_established[whichAtom.ordinal()]) {
									atom_type_established[whichAtom.ordinal()] = true;
								} else {
									slot = AtomIndex.CA2.ordinal();
								}
							} else if (whichAtom == AtomIndex.CG)

								if (!atom_type_established[whichAtom.ordinal()]) {
									// A second CG is handled like an unrecognised name and takes
									// the next free slot.
									atom_type_established[whichAtom.ordinal()] = true;
								} else {
									// we already have a CG atom, so this is a
									// second one.
									atom_index++;
									slot = atom_index;
								}

							res_data.names[slot] = ligandName;
							res_data.template[slot].setX(x);
							res_data.template[slot].setY(y);
							res_data.template[slot].setZ(z);

							if (slot > res_data.max_atom_index) {
								res_data.max_atom_index = slot;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			String msg = "Error reading '" + resCoordsFile.getAbsolutePath()
					+ "'";
			logger.error(msg, e);
			throw new PepmakeException(msg);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.warn("Could not close '"
						+ resCoordsFile.getAbsolutePath() + "'", e);
			}
		}

		logger.debug("Printing back what we read in:");
		for (ResData res_data : residues) {
			// Template coordinates
			logger.debug("max_atom_index = " + res_data.max_atom_index
					+ ", chi = " + res_data.chi);
			for (int i = 0; i <= res_data.max_atom_index; i++) {
				logger.debug("  " + res_data.names[i] + " "
						+ res_data.template[i].getX() + " "
						+ res_data.template[i].getY() + " "
						+ res_data.template[i].getZ());

			}
		}

		return residues;
	}

	/**
	 * Convert a residue to canonical form.
	 * 
	 * @param fixNterm
	 *            If true, orient the residue using its OXT atom and Np;
	 *            otherwise orient it using the torsion angle of Np, CA, C1
	 *            and N.
	 * 
	 * @throws PepmakeException
	 * 
	 */
	void canonicalForm(boolean fixNterm) throws PepmakeException {
		// pos is the template array itself, so every assignment below rewrites this residue's
		// template in place.
		Atom[] pos = template;
		String[] n = names;
		int max_atom = max_atom_index;

		Atom targetX = PepmakeUtil.createAtom(1.0, 0.0, 0.0);

		// First, move atoms so that CA is the center
		try {
			// Np is translated on its own because the loop below starts after CA. Np is not
			// checked for the sentinel.
			pos[AtomIndex.Np.ordinal()] = Calc.substract(
					pos[AtomIndex.Np.ordinal()], pos[AtomIndex.CA.ordinal()]);
		} catch (StructureException e) {
			String msg = "Could not perform subtraction of Np ("
					+ pos[AtomIndex.Np.ordinal()].getX() + ", "
					+ pos[AtomIndex.Np.ordinal()].getY() + ", "
					+ pos[AtomIndex.Np.ordinal()].getZ() + ") and CA ("
					+ pos[AtomIndex.CA.ordinal()].getX() + ", "
					+ pos[AtomIndex.CA.ordinal()].getY() + ", "
					+ pos[AtomIndex.CA.ordinal()].getZ() + ") atoms.";
			logger.error(msg, e);
			throw new PepmakeException(msg);
		}

		// CA must stay untouched until every other atom has been shifted by it. If CA were zeroed
		// first, every later subtraction would subtract the origin and move nothing.
		for (int i = AtomIndex.CA.ordinal() + 1; i <= max_atom; i++) {
			// Unset slots are skipped so their X stays exactly -1E06. Every later sentinel test
			// depends on that exact equality.
			if (pos[i].getX() != -1E06) {
				try {
					pos[i] = Calc.substract(pos[i], pos[AtomIndex.CA.ordinal()]);
				} catch (StructureException e) {
					String msg = "Could not perform subtraction of atom " + i
							+ " (" + pos[i].getX() + ", " + pos[i].getY() + ", "
							+ pos[i].getZ() + ") and CA ("
							+ pos[AtomIndex.CA.ordinal()].getX() + ", "
							+ pos[AtomIndex.CA.ordinal()].getY() + ", "
							+ pos[AtomIndex.CA.ordinal()].getZ() + ") atoms.";
					logger.error(msg, e);
					throw new PepmakeException(msg);
				}
			}
		}

		// CA itself goes last, which leaves it at the origin.
		try {
			pos[AtomIndex.CA.ordinal()] = Calc.substract(pos[AtomIndex.CA.ordinal()],
					pos[AtomIndex.CA.ordinal()]);
		} catch (StructureException e) {
			String msg = "Could not perform subtraction of atom "
					+ "CA ("
					+ pos[AtomIndex.CA.ordinal()].getX()
					+ ", "
					+ pos[AtomIndex.CA.ordinal()].getY()
					+ ", "
					+ pos[AtomIndex.CA.ordinal()].getZ()
					+ ") and CA ("
					+ pos[AtomIndex.CA.ordinal()].getX()
					+ ", "
					+ pos[AtomIndex.CA.ordinal()].getY()
					+ ", "
					+ pos[AtomIndex.CA.ordinal()].getZ()
					+ ") atoms.";
			logger.error(msg, e);
			throw new PepmakeException(msg);
		}

		// Second, rotate about Z so C1 lies in the XZ plane
		double z_rot = Calc.angle(
				PepmakeUtil.createAtom(pos[AtomIndex.C1.ordinal()].getX(),
						pos[AtomIndex.C1.ordinal()].getY(), 0.0), targetX);
		// Calc.angle is unsigned, so the side C1 lies on picks the direction. For example, C1
		// projected to (1, 1) gives 45; since Y > 0 the rotation used is 315.
		if (pos[AtomIndex.C1.ordinal()].getY() > 0.0)
			z_rot = 360.0 - z_rot;

		try {
			for (int i = 0; i <= max_atom; i++) {
				if (pos[i].getX() != -1E06)
					PepmakeUtil.rotateZ(pos[i], z_rot);
			}
		} catch (StructureException e) {
			logger.error(e.getMessage(), e);
			throw new PepmakeException(e.getMessage());
		}

		// Third, rotate about Y so C1 is on the X axis
		double y_rot = Calc.angle(
				PepmakeUtil.createAtom(pos[AtomIndex.C1.ordinal()].getX(), 0.0,
						pos[AtomIndex.C1.ordinal()].getZ()), targetX);
		// The same sign rule applies in the XZ plane. After this step C1 lies on the X axis, so
		// the X rotations below leave CA and C1 fixed.
		if (pos[AtomIndex.C1.ordinal()].getZ() < 0.0)
			y_rot = 360.0 - y_rot;
		try {
			for (int i = 0; i <= max_atom; i++) {
				if (pos[i].getX() != -1E06)
					PepmakeUtil.rotateY(pos[i], y_rot);
			}
		} catch (StructureException e) {
			logger.error(e.getMessage(), e);
			throw new PepmakeException(e.getMessage());
		}

		if (fixNterm) {
			int o_atom = -1;
			// Find OXT
			for (int i = AtomIndex.HN.ordinal(); i <= max_atom; i++) {

				// The leading space matters: readTemplate writes the name as " OXT".
				if (n[i] != null && n[i].startsWith(" OXT")) {
					o_atom = i;
					break;
				}
			}
			if (o_atom >= 0) {
				// rotate about X by the angle derived from OXT's
				// position in the YZ plane
				double x_rot2 = 180.0
						- Math.atan(pos[o_atom].getZ() / pos[o_atom].getY())
						* 180.0 / Math.PI;
				// atan(z/y) only covers -90..90, so the sign of Y picks the half-plane. For
				// example, OXT at y=1, z=1 gives 180 - 45 = 135; at y=-1, z=-1 it gives 180 + 135
				// = 315.
				if (pos[o_atom].getY() < 0.0)
					x_rot2 = 180.0 + x_rot2;

				try {
					for (int i = 0; i <= max_atom; i++)
						if (pos[i].getX() != -1E06)
							PepmakeUtil.rotateX(pos[i], x_rot2);
				} catch (StructureException e) {
					logger.error(e.getMessage(), e);
					throw new PepmakeException(e.getMessage());
				}
			}
			// Rotate Np and the atoms after HN (except OXT) about X by the
			// angle between Np's YZ projection and the Y axis
			double x_rot3 = Calc.angle(
					PepmakeUtil.createAtom(0.0, pos[AtomIndex.Np.ordinal()].getY(),
							pos[AtomIndex.Np.ordinal()].getZ()),
					PepmakeUtil.createAtom(0.0, 1.0, 0.0));
			// Same unsigned-angle rule, measured against the Y axis, with the sign taken from Z.
			if (pos[AtomIndex.Np.ordinal()].getZ() > 0.0)
				x_rot3 = 360.0 - x_rot3;
			try {
				// Only Np and named, set slots after HN are turned, and OXT is excluded, so the
				// frame fixed by OXT is kept. HN and the slots before it stay put.
				PepmakeUtil.rotateX(pos[AtomIndex.Np.ordinal()], x_rot3); // Also
																// do
																// backbone
																// hydrogens
				for (int i = AtomIndex.HN.ordinal() + 1; i <= max_atom; i++)
					if (n[i] != null && n[i].startsWith(" OXT") == false
							&& pos[i].getX() != -1E06)
						PepmakeUtil.rotateX(pos[i], x_rot3);
			} catch (StructureException e) {
				logger.error(e.getMessage(), e);
				throw new PepmakeException(e.getMessage());
			}
		} else {
			// At this point, we need to rotate the molecule so
			// that the torsion angle formed by Np, CA, C1 and N is 180
			// degrees
			try {
				// The torsion is measured before any X rotation. Rotating every atom rigidly would
				// not change it anyway.
				double torsion_angle = Calc.torsionAngle(pos[AtomIndex.Np.ordinal()],
						pos[AtomIndex.CA.ordinal()], pos[AtomIndex.C1.ordinal()],
						pos[AtomIndex.N.ordinal()]);

				double x_rot2 = 180.0
						- Math.atan(pos[AtomIndex.N.ordinal()].getZ()
								/ pos[AtomIndex.N.ordinal()].getY()) * 180.0 / Math.PI;
				if (pos[AtomIndex.N.ordinal()].getY() < 0.0)
					x_rot2 = 180.0 + x_rot2;

				// For example, a torsion of -60 gives 120.
				double x_rot3 = 180.0 + torsion_angle;
				for (int i = 0; i <= max_atom; i++)
					if (pos[i].getX() != -1E06)
						PepmakeUtil.rotateX(pos[i], x_rot2);

				// Np was already turned by x_rot2 above. This turns it again, together with every
				// set slot after HN.
				PepmakeUtil.rotateX(pos[AtomIndex.Np.ordinal()], x_rot3); // Also do
																	// backbone
																	// hydrogens
				for (int i = AtomIndex.HN.ordinal() + 1; i <= max_atom; i++)
					if (pos[i].getX() != -1E06)
						PepmakeUtil.rotateX(pos[i], x_rot3);
			} catch (StructureException e) {
				String msg = "Could not calculate torsion angle for atoms Np ("
						+ pos[AtomIndex.Np.ordinal()].getX() + ", "
						+ pos[AtomIndex.Np.ordinal()].getY() + ", "
						+ pos[AtomIndex.Np.ordinal()].getZ() + "), CA ("
						+ pos[AtomIndex.CA.ordinal()].getX() + ", "
						+ pos[AtomIndex.CA.ordinal()].getY() + ", "
						+ pos[AtomIndex.CA.ordinal()].getZ() + "), C1 ("
						+ pos[AtomIndex.C1.ordinal()].getX() + ", "
						+ pos[AtomIndex.C1.ordinal()].getY() + ", "
						+ pos[AtomIndex.C1.ordinal()].getZ() + "), and N ("
						+ pos[AtomIndex.N.ordinal()].getX() + ", "
						+ pos[AtomIndex.N.ordinal()].getY() + ", "
						+ pos[AtomIndex.N.ordinal()].getZ() + ")";
				logger.error(msg, e);
				throw new PepmakeException(msg);
			}
		}
	}

	void readTemplate(boolean fixNterm, boolean isFirst, boolean isLast)
			throws PepmakeException {
		double lowest_chi = 1000.0;
		double chi = 0.0;
		fixed_position = false;

		String res_location = Config.getString("template_database_dir")
				+ File.separator + resName + ".db";

		String line = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(res_location));
			int n = 0;
			int line_length = 2; // starting value is not 0 or 1 so the loop
									// is entered
			while (((line = br.readLine()) != null) && (line_length >= 2)) {
				// A line that splits into fewer than 2 fields, such as a blank line, ends the read
				// after that line. One more line is consumed by the loop test, but it is never
				// used.
				String[] fields = line.split("\\s+");
				line_length = fields.length;

				int atom_index = -1;

				// Two fields make a short header of chi and atom count. Otherwise the line must
				// have at least four fields: name, chi, an angle and the count.
				if (line_length == 2) {
					// header with chi and number of atoms only
					chi = Double.parseDouble(fields[0].trim());
					n = Integer.parseInt(fields[1].trim());
				} else if (line_length >= 2) {
					String resNameN = fields[0].trim();
					chi = Double.parseDouble(fields[1].trim());
					// The value is discarded, but a malformed third field still throws
					// NumberFormatException.
					Double.parseDouble(fields[2].trim());
					n = Integer.parseInt(fields[3].trim());

					logger.debug("resName is " + resNameN);
				}
				if (line_length >= 2) {
					logger.debug("chi=" + this.chi + ", n=" + n);

					// only the atoms of a block closer in chi than all
					// previous blocks are registered
					boolean appropriate_chi = false;
					double chi_dist = Rama.angleDist(chi, this.chi);
					// The first block is always taken if its distance is below 1000. A later block
					// replaces it only when strictly closer to this residue's chi, and on a tie
					// the earlier block wins.
					if (chi_dist < lowest_chi) {
						lowest_chi = chi_dist;
						appropriate_chi = true;
						max_atom_index = 0; // index of largest atom
						logger.debug("Reading! " + n);
					}

					String[] coords;

					// index of the beginning of our search in atoms
					// list
					// (discounts previously existing main backbone
					// atoms
					// and CB)
					boolean[] atom_type_established = new boolean[AtomIndex
							.values().length];

					// The slot counter and the seen-flags restart with every block.
					atom_index = AtomIndex.CG.ordinal();

					for (int i = 0; i < n; i++) {

						// Lines of blocks that are not taken are still read, which keeps the
						// reader aligned with the next header.
						if ((line = br.readLine()) != null) {
							String name = line.substring(1, 5);

							if (appropriate_chi != false) {

								coords = line.substring(5).trim()
										.split("\\s+");
								double x = Double.parseDouble(coords[0]
										.trim());
								double y = Double.parseDouble(coords[1]
										.trim());
								double z = Double.parseDouble(coords[2]
										.trim());

								AtomIndex whichAtom = AtomIndex
										.getAtomIndexFromAtomName(name);

								int aindex = -1;

								if (whichAtom != null) {
									aindex = whichAtom.ordinal();
								}

								if (whichAtom == AtomIndex.Np) {
									if (!atom_type_established[whichAtom
											.ordinal()]) {
										atom_type_established[whichAtom
												.ordinal()] = true;
									} else {
										aindex = AtomIndex.N.ordinal();
									}
								} else if (whichAtom == AtomIndex.CA) {
									if (!atom_type_established[whichAtom
											.ordinal()]) {
										atom_type_established[whichAtom
												.ordinal()] = true;
									} else {
										aindex = AtomIndex.CA2
												.ordinal();
									}
								} else if (whichAtom == AtomIndex.CG)

									if (!atom_type_established[whichAtom
											.ordinal()]) {
										atom_type_established[whichAtom
												.ordinal()] = true;
									} else {
										// there is already a CG atom
										// in
										// the list, so this is a second
										// CG atom.
										aindex = -1;
									}

								// An unknown name or a second CG gets the next slot after CG.
								if (aindex < 0) {
									atom_index++;
									aindex = atom_index;
								}

								names[aindex] = name;
								template[aindex].setX(x);
								template[aindex].setY(y);
								template[aindex].setZ(z);
								if (aindex > max_atom_index) {
									max_atom_index = aindex;
								}
							}
						}

					}
				}
			}
		} catch (IOException e) {
			String msg = "Error reading '" + res_location + "'";
			logger.error(msg, e);
			throw new PepmakeException(msg);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.warn("Error trying to close '" + res_location + "'", e);
			}
		}

		// If fixNterm is true, set backbone coordinates
		if (fixNterm) {
			// CA sits at the origin and C1 at 1.53 along +X, which matches the frame canonicalForm
			// produces. O, N and CA2 also lie in the Z = 0 plane. Their distances are about 1.24
			// for C1 to O, 1.32 for C1 to N, and 1.47 for N to CA2.
			template[AtomIndex.CA.ordinal()] = PepmakeUtil
					.createAtom(0.0, 0.0, 0.0);
			template[AtomIndex.C1.ordinal()] = PepmakeUtil.createAtom(1.53, 0.0,
					0.0);
			template[AtomIndex.O.ordinal()] = PepmakeUtil.createAtom(2.1686,
					1.0629, 0.0);
			template[AtomIndex.N.ordinal()] = PepmakeUtil.createAtom(2.0669,
					-1.2059, 0.0);
			template[AtomIndex.CA2.ordinal()] = PepmakeUtil.createAtom(3.5188,
					-1.4359, 0.0);
		}
		if (isFirst) {
			// The names are padded to four characters, like the names read from column 1.
			names[AtomIndex.HNp.ordinal()] = "1H  ";
			names[AtomIndex.HNp2.ordinal()] = "2H  ";
			names[AtomIndex.HNp3.ordinal()] = "3H  ";

			template[AtomIndex.Np.ordinal()] = PepmakeUtil.createAtom(-0.496989,
					1.405916, 0.0);
			template[AtomIndex.HNp.ordinal()] = PepmakeUtil.createAtom(
					0.204055, 2.021366, -0.460723);
			template[AtomIndex.HNp2.ordinal()] = PepmakeUtil.createAtom(
					-1.396522, 1.455698, -0.519867);
			template[AtomIndex.HNp3.ordinal()] = PepmakeUtil.createAtom(
					-0.644574, 1.721908, 0.980245);
		}
		if (isLast) {
			// OXT is appended after the highest used slot and counted in max_atom_index. That is
			// how canonicalForm finds it by name.
			template[max_atom_index + 1] = PepmakeUtil.createAtom(2.107932,
					-1.090784, -0.000000);
			names[max_atom_index + 1] = " OXT";
			max_atom_index += 1;
		}
	}

	/**
	 * Reads residue information from a file, including angles, names, positions
	 * etc.
	 * 
	 * @param file
	 * @param n
	 * @return list with residue info
	 * @throws IOException
	 */
	static List<ResData> readAngles(File file, int n) throws IOException {
		return readAngles(file, null, n);
	}

	boolean readResidue(String buffer) {
		String[] fields = buffer.trim().split("\\s+");
		// On a wrong field count nothing is changed. The caller only logs the failure and goes on.
		if (fields.length != 7) {
			return false;
		}
		id = Integer.parseInt(fields[0]);
		resName = fields[1];
		phi = Double.parseDouble(fields[2]);
		psi = Double.parseDouble(fields[3]);
		omega = Double.parseDouble(fields[4]);
		chi = Double.parseDouble(fields[5]);
		// The seventh field is parsed only as a check, and a bad value throws
		// NumberFormatException. Format errors in the other numeric fields also propagate.
		Integer.parseInt(fields[6]);
		return true;
	}

	/**
	 * Reads residue information from a file, including angles, names, positions
	 * etc.
	 * 
	 * @param file
	 * @param n
	 * @return list with residue info
	 * @throws IOException
	 */
	static List<ResData> readAngles(File file, List<ResData> residues, int n)
			throws IOException {
		// New residues get sentinel templates and max_atom_index 0.
		if (residues == null) {
			residues = new ArrayList<ResData>();
			for (int i = 0; i < n; i++) {
				ResData res_data = new ResData();
				residues.add(res_data);

				// initialize template
				for (int j = 0; j < ResData.MAX_ATOMS; j++) {
					res_data.template[j] = PepmakeUtil.createAtom(-1E06,
							-1E06, -1E06);
					res_data.names[j] = null;
					res_data.atoms[j] = new AtomImpl();
				}
			}
		}
		BufferedReader br = new BufferedReader(new FileReader(file));
		String line = null;
		for (int i = 0; i < n; i++) {
			// The file must have at least n lines. A null line is passed on to readResidue, which
			// calls trim on it.
			line = br.readLine();
			ResData residue = residues.get(i);
			boolean success = residue.readResidue(line);
			if (!success) {
				logger.error("Read residue failed");
			}
			logger.debug(i + ": " + residue.resName + " " + residue.phi + " "
					+ residue.psi + " " + residue.omega);
			for (int j = 0; j <= residue.max_atom_index; j++) {
				logger.debug("\t" + residue.names[j] + ", ");
			}
			logger.debug("");
		}
		br.close();

		return residues;
	}

	static void predict_N_CA_C1_angles(List<ResData> residues, int numberOfResidues) {
		for (int i = 0; i < numberOfResidues; i++) {
			// if the next residue is a pro, then this residue is in the xpr
			// (X-pro) category and the angles are looked up in the
			// xpr_N_CA_C1_angle_lookup list.
			boolean xpr = false;

			// The last residue is never treated as followed by PRO.
			if ((i + 1 < numberOfResidues)
					&& residues.get(i + 1).resName.startsWith("PRO")) {
				xpr = true;
			}

			// populate the N_CA_C1_angle field
			residues.get(i).predict_N_CA_C1_angle(xpr);
		}
	}

	private void predict_N_CA_C1_angle(boolean xpr) {
		// The X-pro table takes precedence, so even a GLY or PRO followed by PRO uses it.
		if (xpr == true) {
			// pro categories
			N_CA_C1_angle = AngleLookup.lookup_N_CA_C1_angle(
					AngleLookup.xpr_N_CA_C1_angle_lookup, phi, psi);
			// next, decide which category
		} else if (resName.startsWith("GLY")) {
			N_CA_C1_angle = AngleLookup.lookup_N_CA_C1_angle(
					AngleLookup.gly_N_CA_C1_angle_lookup, phi, psi);
		} else if (resName.startsWith("PRO")) {
			N_CA_C1_angle = AngleLookup.lookup_N_CA_C1_angle(
					AngleLookup.pro_N_CA_C1_angle_lookup, phi, psi);
		} else {
			N_CA_C1_angle = AngleLookup.lookup_N_CA_C1_angle(
					AngleLookup.general_N_CA_C1_angle_lookup, phi, psi);
		}
	}

}
