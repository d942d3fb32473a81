/*
 * Builds three-dimensional peptide coordinates from per-residue torsion angles (phi, psi, omega,
 * chi) and residue templates, optionally starting from a PDB file, and writes them as PDB ATOM
 * records. main parses the command line into a Pepmake, and its run() drives the pipeline: read
 * angles and templates, repair the carbonyl O, build the residues from index 0 upward, then
 * optionally close a gap and align intended hydrogen bonds with cyclic coordinate descent (CCD),
 * repair torsion angles, and print. Every step shares one List<ResData>, whose atoms and template
 * arrays are indexed by AtomIndex, with X == -1E06 marking a missing atom. Each residue also holds
 * the N and CA (as N and CA2) of the residue after it, so residue j is placed from residue j-1 and
 * must be built after it. getStructureFromAnglesFile is a second entry point that keeps comparable
 * data as properties of BioJava Groups in a single Chain.
 */
package ca.ualberta.cs.pepmake;

import ca.ualberta.cs.util.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.AminoAcidImpl;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.ChainImpl;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.PDBParseException;

/**
 * Instances carry the run configuration set by the constructor, and only run() reads these fields.
 * The building, gap-closure, hydrogen-bond and repair steps are static methods that receive the
 * residue list and flags as arguments. The Chain-based instance methods used by
 * getStructureFromAnglesFile read no instance fields either.
 */
public class Pepmake {

    private static final Logger logger = Logger.getLogger(Pepmake.class);


    /////////////////////////////     FIELDS

    private File inputAnglesFile;
    /**
     * When set, run hands it to ResData.loadResidueTemplates as the template source and, on the
     * angles-only path, reads the angles again afterwards. main refuses it together with a PDB
     * file and requires an angles file alongside it.
     */
    private File residueCoordinatesFile;
    /**
     * A non-null value selects the PDB path in run: the residue count and templates come from this
     * file. main then turns off chi rotation, and also omega adjustment unless -t, -h, -g or -gid
     * is given.
     */
    private File inputPDBFile;
    /**
     * Created or truncated by printPDBAtoms as the last step of run; main defaults it to
     * OUTPUT.pdb in the working directory.
     */
    private File outputPDBFile;
    /**
     * When true, run calls repairAngles after gap closure and hydrogen-bond alignment, so the
     * repair works on the coordinates those steps produced.
     */
    private boolean fixTorsionAngles;
    /**
     * run reads close_gap from this object without a null check, so it must be set before run is
     * called; the no-argument constructor leaves it null.
     */
    private GapClosureParameters gapClosureParameters;
    /**
     * When true, run parses inputHbondsFile and then calls alignBetaSheets1, so that file must be
     * non-null in that case.
     */
    private boolean formHbonds;
    /**
     * Each line names an acceptor residue ID and then a donor residue ID; other text and anything
     * after # are ignored by parseHbondsFile.
     */
    private File inputHbondsFile;
    /**
     * Handed to ResData.loadResidueTemplates and to the two template re-reads in closeGapCCD; main
     * sets it with --fixbb.
     */
    boolean ignoreDBBackbone;
    /**
     * Reaches nextPeptide as its adjustOmega argument. closeGapCCD, adjustSegmentCCD,
     * rebuildPeptideSegment, alignBetaSheets1, repairAngles and modifySegmentAngles carry it in
     * their parameter named UNK_sidechain.
     */
    boolean adjustOmega;
    /**
     * Passed down to rotatePhiPsi, where false skips the side-chain chi rotation for every
     * residue.
     */
    boolean rotateChi;
    /**
     * Passed to printPDBAtoms as UNK_sidechain: false limits side-chain heavy atoms to CG and OXT
     * and drops side-chain hydrogens.
     */
    boolean sideChain;

    

    //////////////////////////////      CONSTANTS

    /* Ideal backbone template coordinates used to build the peptide.
    CA is at the origin and C1 lies on the X axis. */
    private static Atom [] template = {
        PepmakeUtil.createAtom( 0.0,    0.0,    0.0),
        PepmakeUtil.createAtom( 1.53,   0.0,    0.0),
        PepmakeUtil.createAtom( 2.1686, 1.0629, 0.0),
        PepmakeUtil.createAtom( 2.0669, -1.2059,0.0),
        PepmakeUtil.createAtom( 3.5188, -1.4359,0.0),
        PepmakeUtil.createAtom( 1.5223, -2.0446,0.0)
    };

    /**
     * Sentinel meaning no residue ID was given. main writes the same literal -1000000 into the
     * GapClosureParameters ID fields, while closeGapCCD compares them against this constant, so
     * the two values must stay equal.
     */
    private static final int RESIDUE_ID_NOT_AVAILABLE = -1000000;

    /* Thresholds for gap closure with CCD: */
    private static final double CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD = 0.000001;
    /**
     * Close-gap mode aligns the C-anchor's CA, C1 and N with copies of their positions saved
     * before the segment was rebuilt.
     */
    private static final int CCD_MODE_CLOSE_GAP = 0;
    /**
     * Hydrogen-bond mode builds two alignment points for each intended bond whose partner lies
     * outside the bonded segment.
     */
    private static final int CCD_MODE_ALIGN_HBONDS = 1;
    /**
     * Upper bound on CCD passes. adjustSegmentCCD stops at this count, and its trend check also
     * gives up early when the projected pass count reaches it.
     */
    private static final int CCD_MAX_ITER = 5000;
    
    /**
     * Residues in a repair segment, both anchors included: repairAngles uses j-1 to j+6, and
     * closeGapCCD tries N-anchors down to nine residues before the C-anchor.
     */
    private static final int CCD_SEG_LENGTH = 8;
    /**
     * repairAngles skips a segment whose length from anchor to anchor, both included, is below 4,
     * which would leave fewer than 2 flexible residues.
     */
    private static final int MIN_CCD_SEG_LENGTH = 4;
    
    // Hydrogen bond alignment:
    private static final double HBOND_IDEAL_O_H_DIST = 1.9;
    /**
     * Per-bond RMSD target. adjustSegmentCCD squares it and multiplies by the bond count (points /
     * 2); e.g. 3 bonds give 0.04 * 3 = 0.12 as the sum-of-squares threshold.
     */
    private static final double HBOND_ALIGN_RMSD_THRESHOLD = 0.2;
    
    /**
     * Number of flexible residues allowed on each side of a hydrogen-bonded run (7);
     * alignBetaSheets1 keeps saved angles for two such regions, 14 rows in all.
     */
    private static final int HBOND_ALIGN_FLEXIBLE_REGION_LENGTH = CCD_SEG_LENGTH - 1;
    
    /**
     * alignBetaSheets1 closes a run once more than this many consecutive residues lack an intended
     * hydrogen bond, i.e. at the second such residue.
     */
    private static final int MAX_GAP_ALONG_BETA_STRAND = 1;
    /**
     * A CCD change to one angle at or below this many degrees is neither stored nor applied to the
     * coordinates, which keeps rounding noise from producing rotations.
     */
    private static final double ANGLE_CHANGE_THRESHOLD = 0.00002;
    
    // Dummy value used in preditor input to indicate that no angle was given
    private static final double PREDITOR_ANGLE_NA = -666;



    ///////////////////////////////     PUBLIC INTERFACE

    /**
     * Builds a polypeptide according to the angles specified
     * in anglesFilePath, and returns the result as a BioJava
     * Structure.
     *
     * @param anglesFilePath
     * @return
     * @throws PepmakeException
     */
    public Structure getStructureFromAnglesFile(String anglesFilePath) throws PepmakeException {
        // Read file into Chain objects:
        Structure structure = new StructureImpl();
        // All residues go into this one chain in file order; the later steps address them by
        // position, and position i+1 is taken as the residue after i.
        Chain chain = new ChainImpl();
        structure.addChain(chain);
        // Declared outside the try so the finally block can close it whatever the loop throws.
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(anglesFilePath));
            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                // Each line must hold at least seven whitespace-separated fields: PDB code,
                // residue name, phi, psi, omega, chi and an integer number. A shorter or blank
                // line throws ArrayIndexOutOfBoundsException and a non-numeric field throws
                // NumberFormatException; neither is caught here.
                String[] tokens = inputLine.trim().split("\\s+");
                // The values become Group properties; autoboxing stores the angles as Double and
                // num as Integer, the types predictNCaC1angles and readTemplate cast them back to.
                Group group = new AminoAcidImpl();
                chain.addGroup(group);
                ((AminoAcid) group).setPDBCode(tokens[0]);
                ((AminoAcid) group).setPDBName(tokens[1]);
                ((AminoAcid) group).setProperty("phi", Double.parseDouble(tokens[2]));
                ((AminoAcid) group).setProperty("psi", Double.parseDouble(tokens[3]));
                ((AminoAcid) group).setProperty("omega", Double.parseDouble(tokens[4]));
                ((AminoAcid) group).setProperty("chi", Double.parseDouble(tokens[5]));
                ((AminoAcid) group).setProperty("num", Integer.parseInt(tokens[6]));
            }
        }
        catch (IOException e) {
            // I/O failures are logged with their cause and rethrown as PepmakeException carrying
            // only the message.
            String message = "Could not open/read file '" + anglesFilePath + "'";
            logger.error(message, e);
            throw new PepmakeException(message);
        }
        catch (PDBParseException e) {
            // PDBParseException can come from setting the residue's PDB name and is reported the
            // same way.
            String message = "Error parsing file '" + anglesFilePath + "'";
            logger.error(message, e);
            throw new PepmakeException(message);
        }
        finally {
            // A failure to close is only logged, so it cannot replace an exception already leaving
            // the try block.
            try {
                if (in != null) in.close();
            }
            catch (IOException e) {
                logger.warn("Could not close " + anglesFilePath, e);
            }
        }

        // Create coordinates as follows:
        // 1. N-CA-C1 angles are predicted.
        // 2. Template coordinates are assigned for each residue.
        // 3. The C=O geometry of the templates is repaired.
        // 4. Polypeptide is built sequentially from N-terminal to C-terminal end.
        
        predictNCaC1angles(chain);
        // Passing true replaces each database backbone with the ideal coordinates after reading.
        // This step must run before repairOGeometry, which reads the template-* properties it
        // sets, and before buildPeptide, which needs the fixedPosition property it sets to false.
        loadResidueTemplates(chain, true);
        repairOGeometry(chain);
        buildPeptide(chain);
        
        // The returned structure holds the same chain, so its groups carry every property set by
        // the steps above.
        return structure;
    }



    /////////////////////////////       PRIVATE INTERFACE

    /**
     * For each Residue in chain, predicts N-CA-C1 angle based
     * on phi, psi, and next residue, and saves the angle as
     * a property of the Residue.
     *
     * @param chain
     */
    private void predictNCaC1angles(Chain chain) {

        // One pass over the chain; each residue's lookup depends only on its own phi and psi and
        // the name of the residue after it.
        int n = chain.getLength();
        for (int i = 0; i < n; i++) {

            // Get info from next residue:
            boolean nextResPro = false;
            // The last residue has no successor, so it falls through to the table for its own
            // residue type.
            if (i + 1 < n) {
                // A following proline overrides the residue's own type: a GLY before a PRO uses
                // the xpr table, not the gly table.
                if ("PRO".equals(chain.getGroup(i + 1).getPDBName())) nextResPro = true;
            }

            Group group = chain.getGroup(i);
            // Unboxing casts: phi and psi must have been stored as Double, and a missing property
            // makes this throw NullPointerException.
            double phi = (Double) group.getProperty("phi");
            double psi = (Double) group.getProperty("psi");
            if (nextResPro) {
                group.setProperty("N-CA-C1", AngleLookup.lookup_N_CA_C1_angle(
                        AngleLookup.xpr_N_CA_C1_angle_lookup, phi, psi));
            }
            else { // Next residue is not PRO.
                String residueName = group.getPDBName();
                if ("GLY".equals(residueName)) {
                    group.setProperty("N-CA-C1", AngleLookup.lookup_N_CA_C1_angle(
                            AngleLookup.gly_N_CA_C1_angle_lookup, phi, psi));
                }
                else if ("PRO".equals(residueName)) {
                    group.setProperty("N-CA-C1", AngleLookup.lookup_N_CA_C1_angle(
                            AngleLookup.pro_N_CA_C1_angle_lookup, phi, psi));
                }
                else { // Residue is not GLY or PRO.
                    group.setProperty("N-CA-C1", AngleLookup.lookup_N_CA_C1_angle(
                            AngleLookup.general_N_CA_C1_angle_lookup, phi, psi));
                }
            }
        }
    }

    /**
     * Loads into a Residue all templates and metadata
     * from residue database file, and save them as properties
     * of the Residues.
     *
     * @param chain
     * @throws PepmakeException
     */
    private void loadResidueTemplates(Chain chain, boolean fix_peptide_bb) throws PepmakeException {

        int n = chain.getLength();
        for (int i = 0; i < n; i++) {
            // The first residue gets the N-terminal hydrogens and the last one the OXT atom; a
            // one-residue chain gets both.
            readTemplate(chain.getGroup(i), fix_peptide_bb, i == 0, i == n - 1);
        }
    }

    /**
     * Loads template data from a residue template database
     * into a Residue.
     * @param group
     */
    private void readTemplate(Group group, boolean fix_peptide_bb, boolean n_terminal, boolean c_terminal) throws PepmakeException {

        // Read in the template data, and keep the atoms of the
        // record whose chi is closest to the residue's chi.
        
        group.setProperty("fixedPosition", false);
        // Any record whose chi distance is below this start value is taken as the first match.
        // Each later record must be strictly closer to replace it, so on a tie the earlier record
        // wins.
        double closest_chi_diff = 1000.0;
        
        // One database file per residue type, named after the PDB residue name, e.g. GLY.db inside
        // the configured template_database_dir.
        String templateFileName = Config.getString("template_database_dir") + File.separator +
                group.getPDBName() + ".db";
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(templateFileName));
            String inputLine = null;
            // Starts at 2 so the loop reads the first header; afterwards it holds the token count
            // of the last header read.
            int numTokens = 2;
            while ((inputLine = in.readLine()) != null && numTokens >= 2) {
                String resName = null;
                // Unlike the atom lines below, the header is split without trimming, so leading
                // whitespace adds an empty first token and shifts every field by one.
                String[] tokens = inputLine.split("\\s+");
                numTokens = tokens.length;
                double chi;
                int numAtoms;
                // A header with exactly two tokens holds chi and the atom count; any other count
                // is read as name, chi, energy and atom count.
                if (numTokens != 2) {
                    resName = tokens[0].trim();
                    chi = Double.parseDouble(tokens[1].trim());
                    // The energy is parsed and discarded, so a malformed value still aborts the
                    // read with NumberFormatException.
                    Double.parseDouble(tokens[2].trim()); // energy, not used
                    numAtoms = Integer.parseInt(tokens[3].trim());
                    logger.debug("resName is " + resName);
                }
                else {
                    chi = Double.parseDouble(tokens[0].trim());
                    numAtoms = Integer.parseInt(tokens[1].trim());
                }
                if (numTokens >= 2) {
                    logger.debug("chi=" + group.getProperty("chi") + ", n=" + numAtoms);
                    // match decides whether this record's atom lines are stored. A later, closer
                    // record overwrites the same property keys, but atoms it does not list keep
                    // the values from the earlier match.
                    boolean match = false;
                    double chi_diff = Rama.angleDist(chi, (Double) group.getProperty("chi"));
                    if (chi_diff < closest_chi_diff) {
                        closest_chi_diff = chi_diff;
                        match = true;
                    }

                    boolean saw_Np = false;
                    boolean saw_CA = false;
                    boolean saw_CG = false;
                    // Atom lines are read even when match is false, which keeps the reader
                    // positioned at the next header.
                    for (int s = 0; s < numAtoms; s++) {

                        inputLine = in.readLine();
                        // A record cut short by end of file stops storing atoms, and the outer
                        // loop then ends on the null line.
                        if (inputLine != null && match) {
                            tokens = inputLine.trim().split("\\s+");

                            // Get atom name and convert it to the
                            // naming scheme used here:
                            String atomName = convertAtomName(tokens[0]);

                            // Only the first occurrence of CG is kept.
                            if ("CG".equals(atomName)) {
                                // convertAtomName also maps CG1, CG2, OG, OG1, OG2 and SG to CG,
                                // so when a record lists two of these the second gets a null name
                                // and is stored under the key template-null.
                                if (!saw_CG) {
                                    saw_CG = true;
                                }
                                else {
                                    atomName = null;
                                }
                            }

                            // A second Np is the N of the next residue,
                            // and a second CA is CA2:
                            if ("Np".equals(atomName)) {
                                // Because convertAtomName turns every N into Np, the record's
                                // first N becomes template-Np and a second one becomes template-N,
                                // the key the backbone code reads.
                                if (!saw_Np) {
                                    saw_Np = true;
                                }
                                else {
                                    atomName = "N";
                                }
                            }
                            else if ("CA".equals(atomName)) {
                                if (!saw_CA) {
                                    saw_CA = true;
                                }
                                else {
                                    atomName = "CA2";
                                }
                            }

                            // Each stored atom is a new AtomImpl under the key template-<name>,
                            // e.g. template-CB; fields 1 to 3 of the trimmed line are x, y and z.
                            Atom atom = new AtomImpl();
                            atom.setName(atomName);
                            atom.setX(Double.parseDouble(tokens[1]));
                            atom.setY(Double.parseDouble(tokens[2]));
                            atom.setZ(Double.parseDouble(tokens[3]));
                            group.setProperty("template-" + atomName, atom);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            String message = "Error reading '" + templateFileName + "'";
            logger.error(message, e);
            throw new PepmakeException(message);
        }
        finally {
            try {
                if (in != null) in.close();
            }
            catch (IOException e) {
                logger.warn("Error trying to close '" + templateFileName + "'", e);
            }
        }

        // If the peptide backbone is fixed, use the ideal backbone geometry:
        if (fix_peptide_bb) {
            // CA
            group.setProperty("template-CA", PepmakeUtil.createAtom(0.0, 0.0, 0.0));
            // Carbonyl carbon (C1)
            group.setProperty("template-C1", PepmakeUtil.createAtom(1.53, 0.0, 0.0));
            // Carbonyl oxygen (O)
            group.setProperty("template-O", PepmakeUtil.createAtom(2.1686, 1.0629, 0.0));
            // N (for the residue after this one)
            group.setProperty("template-N", PepmakeUtil.createAtom(2.0669, -1.2059, 0.0));
            // CA2
            group.setProperty("template-CA2", PepmakeUtil.createAtom(3.5188, -1.4359, 0.0));
        }

        // For the first residue the three N-terminal hydrogens are found or created and renamed
        // 1H, 2H and 3H. convertAtomName maps those names back to HNp, HNp2 and HNp3, the keys of
        // the template coordinates set below, which is how buildPeptide finds positions for them.
        if (n_terminal) {
            for(int i=1; i<=3; i++) {
                Atom atom = null;
                try {
                    // Looks up HNp, HNp2 and HNp3; getAtom reports an absent atom with
                    // StructureException, and the catch adds a new, empty atom in its place.
                    atom = group.getAtom("HNp" + (i == 1 ? "" : i));
                }
                catch (StructureException e) {
                    atom = new AtomImpl();
                    group.addAtom(atom);
                }
                atom.setName(i + "H");
            }
            // N
            group.setProperty("template-Np", PepmakeUtil.createAtom(
                    -0.496989, 1.405916, 0.0
            ));
            // Hydrogens:
            // H
            group.setProperty("template-HNp", PepmakeUtil.createAtom(
                    0.204055, 2.021366, -0.460723
            ));
            // H2
            group.setProperty("template-HNp2", PepmakeUtil.createAtom(
                    -1.396522, 1.455698, -0.519867
            ));
            // H3
            group.setProperty("template-HNp3", PepmakeUtil.createAtom(
                    -0.644574, 1.721908, 0.980245
            ));
        }

        // The last residue gets an OXT atom in the group; convertAtomName leaves OXT unchanged, so
        // buildPeptide finds its coordinates under template-OXT.
        if (c_terminal) {
            Atom O2 = PepmakeUtil.createAtom(2.107932, -1.090784, -0.000000);
            group.setProperty("template-OXT", O2);
            Atom atom = new AtomImpl();
            atom.setName("OXT");
            group.addAtom(atom);
        }
    }

    /**
     * Maps PDB atom names to the template keys used in this class: N becomes Np and C becomes C1,
     * the backbone hydrogens take their HN, HNp and HA forms, the first side-chain heavy atoms
     * collapse to CG, and any unlisted name is returned unchanged.
     */
    private String convertAtomName(String name) {


        // Map from PDB atom names to the names used in the
        // database files:

        if ("CA".equals(name) || "O".equals(name) || "HA".equals(name) ||
            "CB".equals(name) || "CG".equals(name))
        {
            // These names are the same in both schemes.
            return name;
        }
        else if ("N".equals(name)) { return "Np"; }
        else if ("C".equals(name)) { return "C1"; }

        else if ("H".equals(name))  { return "HN"; }
        else if ("1H".equals(name)) { return "HNp"; }
        else if ("2H".equals(name)) { return "HNp2"; }
        else if ("3H".equals(name)) { return "HNp3"; }

        else if ("1HA".equals(name)) { return "HA"; }
        else if ("2HA".equals(name)) { return "HA2"; }

        else if ("CG1".equals(name) || "CG2".equals(name) || "OG".equals(name) ||
                 "OG1".equals(name) || "OG2".equals(name) || "SG".equals(name))
        {
            // Every first side-chain heavy atom shares the single CG slot whatever its element,
            // e.g. SG of cysteine or OG of serine.
            return "CG";
        }

        // Unlisted names such as OXT or CD pass through unchanged.
        return name;
    }

    /**
     * Repairs the C=O position in the template of each residue
     * in the chain to a standard position.
     *
     * @param chain
     * @throws PepmakeException
     */
    private void repairOGeometry(Chain chain) throws PepmakeException {
        // Ideal C=O length in Angstroms for the rebuilt O position.
        double C_O_bond_length = 1.24;
        // Only an O farther than this from the rebuilt position is moved; a smaller deviation
        // keeps the template's own O.
        double O_position_error_threshold = 0.34;

        // If the O position as found in the template is grossly incorrect, 
        // repair the template's O geometry.  It is grossly incorrect if it is
        // more than 0.34 angstroms away from the ideal position.
        for (int residueIndex = 0; residueIndex < chain.getLength(); residueIndex++) {

            Group residue = chain.getGroup(residueIndex);

            // Place O atom 1.24 A from C1 in the direction 
            // of the sum of the unit vectors along the 
            // CA->C1 and N->C1 directions.
            Atom template_C1 = (Atom) residue.getProperty("template-C1");
            // A residue lacking a template atom gets the matching static template entry (entries
            // 1, 0, 3 and 2 for C1, CA, N and O), and that same Atom object is stored as its
            // property.
            if (template_C1 == null) {
                template_C1 = template[1];
                residue.setProperty("template-C1", template_C1);
            }
            Atom template_CA = (Atom) residue.getProperty("template-CA");
            if (template_CA == null) {
                template_CA = template[0];
                residue.setProperty("template-CA", template_CA);
            }
            Atom template_N = (Atom) residue.getProperty("template-N");
            if (template_N == null) {
                template_N = template[3];
                residue.setProperty("template-N", template_N);
            }
            Atom template_O = (Atom) residue.getProperty("template-O");
            if (template_O == null) {
                template_O = template[2];
                residue.setProperty("template-O", template_O);
            }
            Atom template_O_unitvec;
            try {
                // Both unit vectors point into C1, so their sum bisects the CA-C1-N angle on the
                // outside. With the ideal template, CA (0,0,0), C1 (1.53,0,0) and N
                // (2.0669,-1.2059,0) give (1,0,0) and (-0.407,0.914,0); the normalised sum scaled
                // by 1.24 and added to C1 lands near (2.205,1.040,0), about 0.04 A from the
                // template O, so that O is kept.
                template_O_unitvec = Calc.unitVector(Calc.add(
                        
                        Calc.unitVector(Calc.substract(
                                template_C1,
                                template_CA)),
                        
                        Calc.unitVector(Calc.substract(
                                template_C1,
                                template_N))

                        ));

            
                // Multiply this by the C=O bond length:
                PepmakeUtil.scale(template_O_unitvec, C_O_bond_length);

                // Translate back relative to C1:
                Atom repaired_O_position = Calc.add(template_C1, template_O_unitvec);

                // Distance from the template O to the rebuilt O; this alone decides whether the
                // repair is applied.
                double O_error_dist = Calc.getDistance(template_O, repaired_O_position);

                if (O_error_dist > O_position_error_threshold) {
                    // Then move the O atom to the new position:
                    template_O.setX(repaired_O_position.getX());
                    // The existing Atom is updated in place, so the template-O property keeps
                    // referring to the same object.
                    template_O.setY(repaired_O_position.getY());
                    template_O.setZ(repaired_O_position.getZ());
                }
                
            }
            catch (StructureException e) {
                // Calc reports failures through StructureException; it is logged and wrapped as
                // PepmakeException.
                String message = "Error trying to repair O geometry.";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }
    }

    /**
     * Chain-based builder: sets the first residue's existing atoms to their template coordinates,
     * then visits every residue not marked fixedPosition together with its predecessor.
     */
    private void buildPeptide(Chain chain) throws PepmakeException {

        Group residue0 = chain.getGroup(0);
        // fixedPosition must be present as a Boolean; readTemplate sets it to false for every
        // residue it reads.
        if (!(Boolean) residue0.getProperty("fixedPosition")) {
            try {
                // Copies coordinates for the atoms the first group already holds, looking each one
                // up by its converted name, e.g. atom 1H reads template-HNp.
                for (int atomIndex = 0; atomIndex < residue0.size(); atomIndex++) {
                    Atom atom = residue0.getAtom(atomIndex);
                    Atom templateAtom = (Atom) residue0.getProperty("template-" + convertAtomName(atom.getName()));
                    atom.setX(templateAtom.getX());
                    atom.setY(templateAtom.getY());
                    atom.setZ(templateAtom.getZ());
                }
            }
            catch (StructureException e) {
                String message = "Could not retrieve atom.";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }

        // Residues are visited from the N-terminus so each predecessor comes first; residue 0 gets
        // a null predecessor.
        for (int residueIndex = 0; residueIndex < chain.getLength(); residueIndex++) {
            Group residue = chain.getGroup(residueIndex);
            if (!(Boolean) residue.getProperty("fixedPosition")) {
                Group prevResidue = null;
                if (residueIndex > 0) {
                    prevResidue = chain.getGroup(residueIndex - 1);
                }
                rotatePhiPsi(residue, prevResidue);
            }
        }
    }

    private void rotatePhiPsi(Group residue, Group prevResidue) throws PepmakeException {

        // Preparation:
        try {
            Atom ca_c1_vec = Calc.unitVector(Calc.substract(
                    residue.getAtom("C1"),
                    residue.getAtom("CA")
            ));
            Atom n_ca_vec = null;
            if (prevResidue != null) {
                n_ca_vec = Calc.unitVector(Calc.substract(
                        prevResidue.getAtom("CA2"),
                        prevResidue.getAtom("N")
                ));
            }
        }
        catch (StructureException e) {
            // getAtom and the Calc calls report failures with StructureException, which is logged
            // and rethrown as PepmakeException.
            String message = "Could not perform calculation on atom positions.";
            logger.error(message, e);
            throw new PepmakeException(message);
        }
    }





    //////////////////////////  CONSTRUCTORS //////////////////////////

    public Pepmake() {}
	
    /**
     * Stores every setting as given, without checks. main validates the combinations before
     * calling it, and run needs inputAnglesFile when no PDB file is given, gapClosureParameters in
     * every case, and inputHbondsFile when formHbonds is true.
     */
    public Pepmake(
            File inputAnglesFile,
            File residueCoordinatesFile,
            File inputPDBFile,
            File outputPDBFile,
            boolean fixTorsionAngles,
            GapClosureParameters gapClosureParameters,
            boolean formHbonds,
            File inputHbondsFile,
            boolean ignoreDBBackbone,
            boolean adjustOmega,
            boolean rotateChi,
            boolean sideChain)
    {
        this.inputAnglesFile = inputAnglesFile;
        this.residueCoordinatesFile = residueCoordinatesFile;
        this.inputPDBFile = inputPDBFile;
        this.outputPDBFile = outputPDBFile;
        this.fixTorsionAngles = fixTorsionAngles;
        this.gapClosureParameters = gapClosureParameters;
        this.formHbonds = formHbonds;
        this.inputHbondsFile = inputHbondsFile;
        this.ignoreDBBackbone = ignoreDBBackbone;
        this.adjustOmega = adjustOmega;
        this.rotateChi = rotateChi;
        this.sideChain = sideChain;
    }
    
    
    
    /**
     * Runs the ResData pipeline in a fixed order, each step leaving coordinates that the next one
     * reads: load angles and templates, repair O, build, then optional gap closure, hydrogen-bond
     * alignment and torsion repair, and finally write the PDB file. Library failures are logged
     * and rethrown as PepmakeException, so a failed step ends the run before any output is
     * written.
     */
    public void run() throws PepmakeException {

        // Stays null on the angles-only path and is handed to ResData.loadResidueTemplates either
        // way.
        PDBFile inputPDB = null;
        // residues is reassigned from the return value of each ResData call below.
        List<ResData> residues = new ArrayList<ResData>();
        int numRes;

        if (inputPDBFile != null) {
            // assert checks only when assertions are enabled (-ea); main has already verified that
            // the file exists.
            assert inputPDBFile.exists();
            // Get the number of residues in the peptide:
            try {
                // The parsed PDB is kept in inputPDB and handed to ResData.loadResidueTemplates
                // below along with the file.
                inputPDB = PDBFile.parsePDBFile(inputPDBFile, '?');
                numRes = inputPDB.numRes;
            }
            catch (IOException e) {
                String message = "Could not parse '" + inputPDBFile.getAbsolutePath() + "'";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }
        else {
            // Angles-only input: main guarantees an angles file whenever no PDB file is given.
            assert inputAnglesFile.exists();
            // Get the number of residues in the peptide:
            try {
                // countResidues counts lines up to the first one ResData.readResidue rejects.
                numRes = countResidues(inputAnglesFile);
            }
            catch (IOException e) {
                String message = "Could not read '" + inputAnglesFile.getAbsolutePath() + "'";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }
        logger.debug("Residues = " + numRes);

        // With zero residues nothing is built and no output file is created, and run returns
        // normally.
        if (numRes > 0) {

            // PDB path: templates come from the PDB, and an angles file, if given, then overrides
            // the angles of the loaded residues.
            if (inputPDBFile != null) {
                
                residues = ResData.loadResidueTemplates(inputPDBFile, inputPDB, false, 
                        residueCoordinatesFile != null, residueCoordinatesFile, numRes, 
                        ignoreDBBackbone);
                
                // Read in phi, psi, omega, and chi values from the
                // angles file provided.
                if (inputAnglesFile != null) {
                    assert inputAnglesFile.exists();
                    try {
                        residues = ResData.readAngles(inputAnglesFile, residues, numRes);
                    }
                    catch (IOException e) {
                        String message = "Error reading '" + inputAnglesFile.getAbsolutePath() + "'.";
                        logger.error(message, e);
                        throw new PepmakeException(message);
                    }
                }
                
            }
            else {
                
                // Read in angles file:
                try {
                    // Angles-only path: readAngles creates the residues, and their phi and psi
                    // feed the N-CA-C1 prediction before templates are attached.
                    residues = ResData.readAngles(inputAnglesFile, numRes);
                }
                catch (IOException e) {
                    String message = "Error reading '" + inputAnglesFile.getAbsolutePath() + "'.";
                    logger.error(message, e);
                    throw new PepmakeException(message);
                }

                // For each residue, fill in predicted N-CA-C1 angle based on
                // phi, psi angle for the residue, and the next residue.
                ResData.predict_N_CA_C1_angles(residues, numRes);
                
                // Read in residue template coordinates.
                residues = ResData.loadResidueTemplates(inputPDBFile, inputPDB, false,
                        residueCoordinatesFile != null, residueCoordinatesFile, numRes,
                        ignoreDBBackbone, residues);

                // A residue coordinates file gives new residues, which take the angles again.
                if (residueCoordinatesFile != null) {
                    try {
                        residues = ResData.readAngles(inputAnglesFile, residues, numRes);
                    }
                    catch (IOException e) {
                        String message = "Error reading '" + inputAnglesFile.getAbsolutePath() + "'.";
                        logger.error(message, e);
                        throw new PepmakeException(message);
                    }
                }
            }


            // If the O position as found in the template is grossly incorrect,
            // repair the template's O geometry.
            try {
                // Must run before buildPeptide, which copies the template coordinates, O included,
                // into the atoms.
                residues = repair_O_geometry(residues, numRes);
            }
            catch (StructureException e) {
                String message = "Could not repair O-geometry.";
                logger.error(message, e);
                throw new PepmakeException(message);
            }

            // Build the peptide and fill in its atomic coordinates:
            buildPeptide(residues, numRes, adjustOmega, rotateChi);


            // gapClosureParameters is read without a null check. closeGapCCD either throws or
            // returns a result, and a false result ends the run here with no output file.
            if (gapClosureParameters.close_gap) {

                // adjustOmega goes into the parameter closeGapCCD calls UNK_sidechain, which it
                // forwards to nextPeptide as adjustOmega.
                if (!closeGapCCD(
                        residues, numRes, gapClosureParameters,
                        ignoreDBBackbone, adjustOmega, rotateChi
                     ))
                {
                    logger.error("Gap closure failed.");
                    throw new PepmakeException("Gap closure failed.");
                }
            }

            // If hydrogen bonds to be formed, parse hydrogen bonds list
            // file, then try to align segments along beta sheets to form
            // the given backbone hydrogen bonds.
            if (formHbonds) {

                // Parse hydrogen bonds list file, updating
                // hbonds_intended_don and hbonds_intended_acc
                // for each residue.
                try {
                    // Resets every residue's intended partners to -1 before filling them, so
                    // alignBetaSheets1 sees only this file's bonds.
                    parseHbondsFile(inputHbondsFile, residues, numRes);
                }
                catch (IOException e) {
                    String message = "Could not parse '" + inputHbondsFile.getAbsolutePath() + "'.";
                    logger.error(message, e);
                    throw new PepmakeException(message);
                }

                // Try to align segments along beta sheets to
                // form the given backbone hydrogen bonds.
                try {
                    // Runs after gap closure, so the alignment starts from the closed structure.
                    alignBetaSheets1(residues, numRes, adjustOmega, rotateChi);
                }
                catch (StructureException e) {
                    String message = "Could not align beta sheets.";
                    logger.error(message, e);
                    throw new PepmakeException(message);
                }
            }

            // Fix any grossly incorrect torsion angles (phi, psi, omega)
            // by adjusting them to the closest point in Ramachandran space where they
            // will be allowed:
            if (fixTorsionAngles) {
                try {
                    // A null preference map makes every residue eligible for repair in
                    // repairAngles.
                    repairAngles(residues, numRes, null, adjustOmega, rotateChi);
                }
                catch (StructureException e) {
                    String message = "Could not repair angles.";
                    logger.error(message, e);
                    throw new PepmakeException(message);
                }
            }

            // Print out the residue coordinates
            // to the PDB output file.
            try {
                // PrintWriter's FileNotFoundException is an IOException, so an output file that
                // cannot be created is reported here.
                printPDBAtoms(outputPDBFile, residues, numRes, sideChain);
            }
            catch (IOException e) {
                String message = "Could not write out file '" + outputPDBFile.getAbsolutePath() + "'.";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }
    }


    /**
     * Returns the number of residues in the dihedral angles file.
     * @param file
     */
    private static int countResidues(File file) throws IOException {

        // Counts lines from the start until ResData.readResidue rejects one; lines after the first
        // rejected line are not counted, and an empty file gives 0.
        int n = 0;

        // One ResData is reused as a parse buffer; only the accept or reject result of each line
        // matters.
        ResData residue = new ResData();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                if (!residue.readResidue(inputLine)) {
                    break;
                }
                n++;
            }
        }
        finally {
            try {
                // A close failure is only logged, so the count is still returned.
                if (in != null) in.close();
            }
            catch (IOException e) {
                logger.warn("Cannot close " + file.getAbsolutePath() + ".", e);
            }
        }
        return n;
    }


    /**
     * Repairs O geometry in the template for each residue.
     * @param residues
     * @param numRes
     */
    private static List<ResData> repair_O_geometry(List<ResData> residues, int numRes) throws StructureException {

        // Same rule as repairOGeometry, applied to the ResData template arrays of the first numRes
        // residues.
        double C_O_bond_length = 1.24;
        double O_position_error_threshold = 0.34;

        // If the O position as found in the template is grossly incorrect, 
        // repair the template's O geometry.  It is grossly incorrect if it is
        // more than 0.34 angstroms away from the ideal position.
        for(int j=0; j<numRes; j++) {

            // Place O atom 1.24 A from C1 in the direction 
            // of the sum of the unit vectors along the 
            // CA->C1 and N->C1 directions.
            Atom a1 = Calc.unitVector(Calc.substract(
                    residues.get(j).template[AtomIndex.C1.ordinal()],
                    residues.get(j).template[AtomIndex.CA.ordinal()]
            ));
            Atom a2 = Calc.unitVector(Calc.substract(
                    residues.get(j).template[AtomIndex.C1.ordinal()],
                    residues.get(j).template[AtomIndex.N.ordinal()]
            ));

            // Unit bisector pointing away from CA and the next N; with the ideal template it is
            // about (0.545,0.839,0), which puts the rebuilt O near (2.205,1.040,0).
            Atom a3 = Calc.unitVector(Calc.add(a1, a2));

            // multiply this by the C-O bond length:
            PepmakeUtil.scale(a3, C_O_bond_length);

            // translate back relative to C1:
            Atom new_O = Calc.add(residues.get(j).template[AtomIndex.C1.ordinal()], a3);

            // An O within 0.34 A of the rebuilt position keeps its template coordinates.
            double O_error_dist = Calc.getDistance(residues.get(j).template[AtomIndex.O.ordinal()], new_O);

            if (O_error_dist > O_position_error_threshold) {
                // move the O atom to the new position
                residues.get(j).template[AtomIndex.O.ordinal()] = PepmakeUtil.createAtom(new_O);
            }
        }
        
        // Returns the same list it was given, changed in place.
        return residues;
    }


    /**
     * Constructs the peptide by filling in the atomic coordinates
     * for each residue.
     * @param residues
     * @param numRes
     */
    private static void buildPeptide(List<ResData> residues, int numRes, boolean adjustOmega,
                                     boolean rotateChi) throws PepmakeException {

        // Fill in the residue template coordinates for the lead
        // residue.  If the lead residue is already set in a fixed 
        // position in a pdb file, then use those coordinates instead.
        if (!residues.get(0).fixed_position) {
            // Residue 0 has no predecessor to copy from, so its backbone is seeded from the static
            // template; a fixed residue 0 keeps its PDB coordinates and anchors the chain.
            initResData(residues.get(0));
        }

        // Construct the full residue coordinates for each residue.
        for (int j = 0; j < numRes; j++) {
            // Ascending order is required because nextPeptide places residue j from residue j-1's
            // finished coordinates.
            ResData currRes = residues.get(j);
            // If coordinates are already set from a PDB input
            // file, then don't assign new coordinates.
            if(!currRes.fixed_position) {
                // backbone false rebuilds every atom, side chain included.
                nextPeptide(currRes, j, residues, false, adjustOmega, rotateChi);
            }
        }
    }


    /**
     * Initializes the backbone atoms of a residue with the
     * ideal template coordinates.
     * @param residue
     */
    private static void initResData(ResData residue) {

        // The static template lists CA, C1, O, N, CA2 and HN, so its entries go to the slots from
        // CA on. repairOGeometry also reads entries 0 to 3 as CA, C1, O and N. Other atoms keep
        // their values.
        for (int i = 0; i <= AtomIndex.CA2.ordinal(); i++) {
            // Slot CA.ordinal()+i receives template entry i, so the static template's order must
            // follow the AtomIndex order from CA up to CA2.
            residue.atoms[AtomIndex.CA.ordinal() + i] = PepmakeUtil.createAtom(template[i]);
        }
    }
    

    /**
     * Joins the backbone atoms of residue j to the previous
     * residue (j-1), optionally adjusts omega, and then sets
     * phi, psi and chi.
     * @param residue
     * @param j
     * @param residues
     * @param backbone true if only the backbone should be adjusted.
     */
    private static void nextPeptide(ResData residue, int j, List<ResData> residues,
            boolean backbone, boolean adjustOmega, boolean rotateChi) throws PepmakeException {

        // The copied predecessor atoms are the starting frame: applyTemplate reads CA, C1 and N
        // from these slots to orient the template. Residue 0 keeps whatever its slots already
        // hold.
        if (j > 0) {
            copyPosition(residues.get(j - 1), residue);
        }
        
        // Replaces the atoms with this residue's template, oriented like the frame above; the
        // torsion rotations below start from this pose.
        applyTemplate(residue);

        if (adjustOmega) {

            // Target omega. real_omega below is what the template pose gives, and the difference
            // is applied; e.g. a target of 180 against a measured 175 rotates by 5 degrees.
            double omega = residue.omega;

            // Use the current CA, C(carbonyl), N and CA2 positions
            // to get the resulting omega torsion angle:
            try {

                // Torsion CA-C1-N-CA2 inside this residue: C1 and N form the peptide bond to the
                // next residue, whose CA is stored as CA2.
                double real_omega = Calc.torsionAngle(
                        residue.atoms[AtomIndex.CA.ordinal()],
                        residue.atoms[AtomIndex.C1.ordinal()],
                        residue.atoms[AtomIndex.N.ordinal()],
                        residue.atoms[AtomIndex.CA2.ordinal()]
                );

                // Rotate so that the desired omega torsion angle is attained:

                // N-C1 bond is the rotation axis:
                Atom rotation_axis = Calc.unitVector(Calc.substract(
                        residue.atoms[AtomIndex.N.ordinal()],
                        residue.atoms[AtomIndex.C1.ordinal()]));

                // C1 lies on the axis. Atoms are translated so C1 sits at the origin, rotated, and
                // translated back, which makes the rotation axis pass through C1.
                Atom origin = PepmakeUtil.createAtom(residue.atoms[AtomIndex.C1.ordinal()]);

                // Translate C1 to the origin:
                residue.atoms[AtomIndex.CA2.ordinal()] =
                        Calc.substract(residue.atoms[AtomIndex.CA2.ordinal()], origin);
                // Translate H too, if it's there
                if (!backbone && residue.atoms[AtomIndex.HN.ordinal()].getX() != -1E06) {
                    residue.atoms[AtomIndex.HN.ordinal()] =
                            Calc.substract(residue.atoms[AtomIndex.HN.ordinal()], origin);
                }

                // Rotate the CA2 atom and H atom by the angle from real_omega to omega:
                PepmakeUtil.rotateCC(residue.atoms[AtomIndex.CA2.ordinal()],
                        rotation_axis, omega - real_omega);
                // HN follows CA2 only when present and not in backbone-only mode; X == -1E06 marks
                // it missing, and leaving it untouched keeps that exact marker.
                if (!backbone && residue.atoms[AtomIndex.HN.ordinal()].getX() != -1E06) {
                    PepmakeUtil.rotateCC(residue.atoms[AtomIndex.HN.ordinal()],
                            rotation_axis, omega - real_omega);
                }

                // Translate the atoms back away from the origin:
                residue.atoms[AtomIndex.CA2.ordinal()] =
                        Calc.add(residue.atoms[AtomIndex.CA2.ordinal()], origin);
                if (!backbone && residue.atoms[AtomIndex.HN.ordinal()].getX() != -1E06) {
                    residue.atoms[AtomIndex.HN.ordinal()] =
                            Calc.add(residue.atoms[AtomIndex.HN.ordinal()], origin);
                }
            }
            catch (StructureException e) {
                String message = "Error performing calculation.";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }

        // Adjust the phi, psi and chi torsion angles to the desired values.
        try {
            // Sets phi, psi and chi and moves the residue so its CA sits on the predecessor's CA2.
            rotatePhiPsi(j, residues, backbone, rotateChi);
        }
        catch (StructureException e) {
            // rotatePhiPsi reports Calc failures with StructureException; the residue index is
            // added to the message.
            String message = "Error rotating phi/psi at position " + j + ".";
            logger.error(message, e);
            throw new PepmakeException(message);
        }
    }

    
    /**
     * Copies slots 0 through source.max_atom_index; destination slots above that index keep their
     * previous contents.
     */
    private static void copyPosition(ResData source, ResData dest) {
        for(int i=0; i<=source.max_atom_index; i++) {
            dest.atoms[i] = PepmakeUtil.createAtom(source.atoms[i]);
        }
    }
    

    /**
     * Replaces the atoms of the residue by its template coordinates,
     * placed with the orientation the residue's atoms had before.
     * Missing atoms (X == -1E06) are skipped, and atoms beyond
     * max_atom_index are marked as missing.
     * @param basres
     */
    private static void applyTemplate(ResData basres) throws PepmakeException {

        // Unit X axis, the reference for the two alignment angles measured below.
        Atom x_unit = PepmakeUtil.createAtom(1.0, 0.0, 0.0);

        // The three rotation angles are recorded so the template can be turned back into the
        // residue's original orientation at the end.
        double x_rot = 0.0;
        double y_rot = 0.0;
        double z_rot = 0.0;

        // Move the CA atom to the coordinate system origin.
        Atom temp_origin = PepmakeUtil.createAtom(basres.atoms[AtomIndex.CA.ordinal()]);
        // Missing atoms are skipped so they keep the exact -1E06 value that every missing-atom
        // check compares against.
        for(int j=0; j<=basres.max_atom_index; j++) {
            if (basres.atoms[j].getX() != -1E06) {
                try {
                    basres.atoms[j] = Calc.substract(basres.atoms[j], temp_origin);
                }
                catch (StructureException e) {
                    String message = "Could not calculate difference for atoms (" +
                            basres.atoms[j].getX() + ", " + basres.atoms[j].getY() + ", " + basres.atoms[j].getZ() + ") and (" +
                            temp_origin.getX() + ", " + temp_origin.getY() + ", " + temp_origin.getZ() + ")";
                    logger.error(message, e);
                    throw new PepmakeException(message);
                }
            }
        }

        // Rotate about the Z axis so that C1 lies in the X-Z plane.
        // To undo the rotation, rotate by -1*rotation angle.
        try {
            // Calc.angle returns an unsigned angle from 0 to 180 degrees, so the Y sign below
            // picks the direction: a C1 projection at (1,1,0) gives 45, which becomes 315 because
            // y > 0.
            double a = Calc.angle(  PepmakeUtil.createAtom(basres.atoms[AtomIndex.C1.ordinal()].getX(),
                                                           basres.atoms[AtomIndex.C1.ordinal()].getY(),
                                                           0.0),
                                    x_unit);
            // It needs to be opposite for the y-positive hemisphere
            if (basres.atoms[AtomIndex.C1.ordinal()].getY() > 0) {
                a = 360 - a;
            }
            // z_rot records the Z rotation so it can be undone last.
            z_rot = a;
            // Rotate all atoms by that angle, skipping missing atoms.
            for(int j=0; j<=basres.max_atom_index; j++) {
                if (basres.atoms[j].getX() != -1E06) {
                    PepmakeUtil.rotateZ(basres.atoms[j], a);
                }
            }

            // Now rotate about the Y axis so that the Z coordinate
            // of C1 becomes 0.  This puts it along the X axis.
            a = Calc.angle(
                    PepmakeUtil.createAtom(basres.atoms[AtomIndex.C1.ordinal()].getX(), 0.0, 
                            basres.atoms[AtomIndex.C1.ordinal()].getZ()),
                    x_unit
            );
            // It needs to be opposite for the z-negative hemisphere:
            if (basres.atoms[AtomIndex.C1.ordinal()].getZ() < 0) {
                // Same hemisphere rule for the Y rotation: a negative Z takes 360 minus the angle.
                a = 360 - a;
            }
            y_rot = a;

            // Rotate all the atoms by that angle.
            for (int j = 0; j <= basres.max_atom_index; j++) {
                if (basres.atoms[j].getX() != -1E06) {
                    PepmakeUtil.rotateY(basres.atoms[j], a);
                }
            }

            // Now rotate about the X axis using the position of N:
            a = 180 - Math.atan(basres.atoms[AtomIndex.N.ordinal()].getZ() /
                    basres.atoms[AtomIndex.N.ordinal()].getY()) * 180 / Math.PI;
            // Again, it needs to be opposite for the y-negative hemisphere:
            if(basres.atoms[AtomIndex.N.ordinal()].getY() < 0) {
                a = 180 + a;
            }
            // The X rotation comes from N's z/y ratio in degrees: N at y=1, z=1 gives atan 45 and
            // a = 135, and y < 0 adds 180. For y = 0 with z nonzero the ratio is infinite and atan
            // gives plus or minus 90 degrees.
            x_rot = a;

            // Rotate all the atoms by that angle:
            for (int j = 0; j <= basres.max_atom_index; j++) {
                if (basres.atoms[j].getX() != -1E06) {
                    PepmakeUtil.rotateX(basres.atoms[j], a);
                }
            }

            // Now copy the template coordinates into the residue:
            for (int j = 0; j <= basres.max_atom_index; j++) {
                // The template coordinates are copied into the pose just reached, with CA at the
                // origin and C1 on the X axis, so the template is expected in that frame, as the
                // ideal backbone coordinates are. Template atoms at -1E06 stay missing because the
                // loop below skips them.
                basres.atoms[j] = PepmakeUtil.createAtom(basres.template[j]);
            }
            // Mark the remaining atoms as missing:
            for (int j = basres.max_atom_index + 1; j < 32; j++) {
                // The atom arrays have 32 slots; slots above max_atom_index are reset to the
                // missing marker so no coordinates copied from the predecessor remain.
                basres.atoms[j] = PepmakeUtil.createAtom(-1E06, -1E06, -1E06);
            }

            // Now rotate back about X, Y, and Z axes, respectively, and
            // translate back.
            for (int j = 0; j <= basres.max_atom_index; j++) {
                // Undoes the Z, Y and X rotations by applying the negated angles in reverse order,
                // X first, and then adds back the CA position.
                if (basres.atoms[j].getX() != -1E06) {
                    PepmakeUtil.rotateX(basres.atoms[j], -1 * x_rot);
                    PepmakeUtil.rotateY(basres.atoms[j], -1 * y_rot);
                    PepmakeUtil.rotateZ(basres.atoms[j], -1 * z_rot);
                    // Restore the coordinates (translate).
                    basres.atoms[j] = Calc.add(basres.atoms[j], temp_origin);
                }
            }
        }
        catch (StructureException e) {
            // Calc failures during the reorientation are logged and rethrown as PepmakeException
            // with the same message.
            logger.error(e.getMessage(), e);
            throw new PepmakeException(e.getMessage());
        }
    }


    /**
     * Rotates the phi, psi, chi torsion angles of residue.
     *
     * j: index of the current residue in residues.
     * residues: all residues
     * backbone: true if only the backbone should be adjusted.
     */
    private static void rotatePhiPsi(
            int j,
            List<ResData> residues,
            boolean backbone,
            boolean rotateChi) throws StructureException {

        ResData residue = residues.get(j);
        ResData prevRes = null;

        // Set this to true to see desired, calculated, and actual phi, psi, and chi.
        boolean debug = false;

        // For phi debugging:
        int debugResIndex = 0;


        // isPRO and UNK_sidechain below feed only the debug PDB dumps.
        boolean isPRO = "PRO".equals(residue.resName);


        boolean UNK_sidechain = true;
        // phi_debug and psi_debug stay -1 unless debug is on.
        double phi_debug = -1, psi_debug = -1;

        if (j > 0) {
            prevRes = residues.get(j - 1);
        }

        // The debug block writes step-by-step PDB snapshots for residue debugResIndex under
        // coords_for_Grapher and changes no coordinates.
        if (debug) {
            phi_debug = residue.phi;
            psi_debug = residue.psi;

            if (j == debugResIndex) {
                logger.debug("Saving debug info for residue " + j);
                logger.debug("Intended rotation: phi = " + residue.phi +
                        ", psi = " + residue.psi +
                        ", chi = " + residue.chi);
            }

            if (j == debugResIndex && prevRes != null) {
                outputDebugCoords("coords_for_Grapher/00_prev.pdb",
                        prevRes.resName, prevRes.id,
                        prevRes.atoms, UNK_sidechain, isPRO
                );
                // Output translated coordinates, by translating CA2 to the origin:
                Atom[] translatedAtoms = new Atom[32];
                for(int i=0; i<=prevRes.max_atom_index; i++) {
                    if (prevRes.atoms[i].getX() != -1E06) {
                        translatedAtoms[i] = Calc.substract(
                                prevRes.atoms[i],
                                prevRes.atoms[AtomIndex.CA2.ordinal()]
                        );
                    }
                }
                outputDebugCoords("coords_for_Grapher/01_prev_trans.pdb",
                        prevRes.resName, prevRes.id, translatedAtoms,
                        UNK_sidechain, isPRO
                );
            }
            if (j == debugResIndex) {
                outputDebugCoords("coords_for_Grapher/02_init.pdb",
                        residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);
            }
        }

        // Get the current CA->C1 bond direction, and the previous
        // residue's N->CA2 bond direction.
        Atom bond_curr_CA_C1 = Calc.unitVector(Calc.substract(
                residue.atoms[AtomIndex.C1.ordinal()],
                residue.atoms[AtomIndex.CA.ordinal()]));
        Atom bond_last_N_CA = null;
        if (prevRes != null) {
            // The predecessor's N and CA2 are this residue's N and CA, so this is the direction of
            // the N-CA bond along which the new residue attaches.
            bond_last_N_CA = Calc.unitVector(Calc.substract(
                    prevRes.atoms[AtomIndex.CA2.ordinal()],
                    prevRes.atoms[AtomIndex.N.ordinal()]));
        }
        else {
            // For the first residue use the X axis:
            bond_last_N_CA = PepmakeUtil.createAtom(1.0, 0.0, 0.0);
        }

        if (debug && j == debugResIndex) {
            Atom old_norm = Calc.unitVector(Calc.vectorProduct(bond_curr_CA_C1, bond_last_N_CA));
            try {
                BufferedWriter out = new BufferedWriter(new FileWriter("coords_for_Grapher/03_vec.txt"));
                out.write("0.0\t0.0\t0.0");
                out.write("" + bond_curr_CA_C1.getX() + "\t" + bond_curr_CA_C1.getY() + "\t" + bond_curr_CA_C1.getZ());
                out.write("0.0\t0.0\t0.0");
                out.write("" + bond_last_N_CA.getX() + "\t" + bond_last_N_CA.getY() + "\t" + bond_last_N_CA.getZ());
                out.write("0.0\t0.0\t0.0");
                out.write("" + old_norm.getX() + "\t" + old_norm.getY() + "\t" + old_norm.getZ());
                out.close();
            }
            catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
        }

        // Translate the current peptide's CA position to the origin:
        Atom trans_curr_CA_C1 = PepmakeUtil.createAtom(residue.atoms[AtomIndex.CA.ordinal()]);
        // In backbone-only mode slots 0 to CA2 are moved without the missing-atom check, so those
        // slots are expected to hold coordinates.
        if (!backbone) {
            for(int i=0; i<=residue.max_atom_index; i++) {
                if (residue.atoms[i].getX() != -1E06) {
                    residue.atoms[i] = Calc.substract(residue.atoms[i], trans_curr_CA_C1);
                }
            }
        }
        else {
            // Just do the backbone:
            for (int i = 0; i <= AtomIndex.CA2.ordinal(); i++) {
                residue.atoms[i] = Calc.substract(residue.atoms[i], trans_curr_CA_C1);
            }
        }

        if (debug && j == debugResIndex) {
            outputDebugCoords("coords_for_Grapher/04_to_origin.pdb",
                    residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);
        }


        // Now align the CA-C1 vector from the current peptide
        // so that it is parallel to the N-CA vector from
        // the last peptide.

        // Perform the rotation if the cross product is non-zero and
        // there is a previous residue.
        Atom vec_cross1 = Calc.vectorProduct(bond_curr_CA_C1, bond_last_N_CA);
        // A zero cross product means the two bonds are already parallel or antiparallel and offer
        // no axis. The first residue skips this alignment because its reference is just the X
        // axis.
        if ((vec_cross1.getX() != 0.0 || vec_cross1.getY() != 0.0 || vec_cross1.getZ() != 0.0) &&
                prevRes != null)
        {
            Atom vec_rot1 = Calc.unitVector(vec_cross1);
            // Now find angle between the vectors.
            double rot1_angle = Calc.angle(bond_last_N_CA, bond_curr_CA_C1);
            // Rotate the current residue by that angle.
            if (!backbone) {
                for (int k = 0; k <= residue.max_atom_index; k++) {
                    if (residue.atoms[k].getX() != -1E06) {
                        PepmakeUtil.rotateCC(residue.atoms[k], vec_rot1, rot1_angle);
                    }
                }
            }
            else {
                // Just handle the backbone:
                for (int k = 0; k <= AtomIndex.CA2.ordinal(); k++) {
                    PepmakeUtil.rotateCC(residue.atoms[k], vec_rot1, rot1_angle);
                }
            }

            // The second alignment fixes the twist about the N-CA axis: cross1 is the
            // predecessor's C1->N bond and cross2 this residue's own C1->N, each turned into the
            // normal of its plane with the axis.
            Atom cross1 = Calc.substract(prevRes.atoms[AtomIndex.N.ordinal()], prevRes.atoms[AtomIndex.C1.ordinal()]);
            Atom cross2 = Calc.substract(residue.atoms[AtomIndex.N.ordinal()], residue.atoms[AtomIndex.C1.ordinal()]);
            Atom bond_N_CA = bond_last_N_CA;
            // Normals of the two planes containing the N-CA axis:
            cross1 = Calc.unitVector(Calc.vectorProduct(cross1, bond_N_CA));
            cross2 = Calc.unitVector(Calc.vectorProduct(cross2, bond_N_CA));

            // Rotate about the N-CA axis by the angle between the two normals:
            Atom vprod = Calc.vectorProduct(cross1, cross2);
            // Calc.angle is unsigned, so the side of the axis on which the normals' cross product
            // lies decides the rotation's sign.
            double rot2_angle = Calc.angle(cross1, cross2);
            if (Calc.skalarProduct(bond_N_CA, vprod) > 0.0) {
                rot2_angle = -rot2_angle;
            }
            if (!backbone) {
                for (int k = 0; k <= residue.max_atom_index; k++) {
                    if (residue.atoms[k].getX() != -1E06) {
                        PepmakeUtil.rotateCC(residue.atoms[k], bond_N_CA, rot2_angle);
                    }
                }
            }
            else {
                for (int k = 0; k <= AtomIndex.CA2.ordinal(); k++) {
                    PepmakeUtil.rotateCC(residue.atoms[k], bond_N_CA, rot2_angle);
                }
            }
        }

        if (debug && j == debugResIndex) {
            outputDebugCoords("coords_for_Grapher/05_N_CA_par_CA_C1.pdb",
                    residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);
        }

        // Rotate the peptide to the predicted N-CA-C1 angle
        Atom n_ca_c1_axis = bond_last_N_CA;
        // After the alignment CA->C1 runs straight along N->CA, a 180-degree N-CA-C1 angle, so
        // rotating by 180 minus the predicted angle leaves exactly that angle: a prediction of 111
        // gives a 69-degree rotation. The axis is perpendicular to the N-CA direction and to the
        // C1-N vector.
        Atom c1_rot = Calc.vectorProduct(
                n_ca_c1_axis,
                Calc.substract(residue.atoms[AtomIndex.C1.ordinal()], residue.atoms[AtomIndex.N.ordinal()])
        );
        c1_rot = Calc.unitVector(c1_rot);
        double c1_rot_angle = residue.N_CA_C1_angle;
        logger.trace("N_CA_C1_angle = " + c1_rot_angle);
        if (!backbone) {
            for (int k = 0; k <= residue.max_atom_index; k++) {
               if (residue.atoms[k].getX() != -1E06) {
                    PepmakeUtil.rotateCC(residue.atoms[k], c1_rot, 180 - c1_rot_angle);
                }
           }
        }
        else {
            for (int k = 0; k <= AtomIndex.CA2.ordinal(); k++) {
                PepmakeUtil.rotateCC(residue.atoms[k], c1_rot, 180 - c1_rot_angle);
            }
        }

        if (debug && j == debugResIndex) {
            outputDebugCoords("coords_for_Grapher/06_after_rotate_N_CA_C1_angle.pdb",
                    residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);
        }

        // Set Psi to correct value.
        // (Psi-180 is the rotation around the CA-C1 axis.)
        Atom ca_c1_vec = Calc.unitVector(Calc.substract(
                residue.atoms[AtomIndex.C1.ordinal()],
                residue.atoms[AtomIndex.CA.ordinal()]
        ));


        // A psi of -1E06 means none was given and leaves these atoms in place. O, the next N, CA2,
        // HN and OXT are the atoms turned about the CA-C1 axis; a psi of 180 gives a zero rotation
        // and -60 gives -240.
        if (residue.psi != -1E06) {
            PepmakeUtil.rotateCC(
                    residue.atoms[AtomIndex.O.ordinal()],
                    ca_c1_vec,
                    residue.psi - 180
            );
            PepmakeUtil.rotateCC(
                    residue.atoms[AtomIndex.N.ordinal()],
                    ca_c1_vec,
                    residue.psi - 180
            );
            PepmakeUtil.rotateCC(
                    residue.atoms[AtomIndex.CA2.ordinal()],
                    ca_c1_vec,
                    residue.psi - 180
            );
            if (!backbone && residue.atoms[AtomIndex.HN.ordinal()].getX() != -1E06) {
                PepmakeUtil.rotateCC(
                        residue.atoms[AtomIndex.HN.ordinal()],
                        ca_c1_vec,
                        residue.psi - 180
                );
            }
            // Rotate the C-terminal OXT atom too:
            for (int i = AtomIndex.CG.ordinal(); i <= residue.max_atom_index; i++) {
                // OXT is found among the slots from CG up by its four-character PDB name; the
                // first match is turned and the search stops.
                if (residue.names[i] != null) {
                    if (residue.names[i].startsWith(" OXT")) {
                        PepmakeUtil.rotateCC(residue.atoms[i], ca_c1_vec, residue.psi - 180);
                        break;
                    }
                }
            }
        }

        if (debug && j == debugResIndex) {
            outputDebugCoords("coords_for_Grapher/07_after_psi.pdb",
                    residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);
        }

        // Finally set Phi. Here we rotate only this peptide.
        if(residue.phi != -1E06) {
            // Phi is applied as an absolute rotation about the N-CA axis, which passes through the
            // origin where CA now sits, so CA stays put; slots below C1 are not rotated.
            if(!backbone) {
                // Rotate the whole residue.
                for(int k=AtomIndex.C1.ordinal(); k<=AtomIndex.HN.ordinal(); k++) {
                    if(residue.atoms[k].getX() != -1E06) {
                        PepmakeUtil.rotateCC(residue.atoms[k], bond_last_N_CA, residue.phi);
                    }
                }
                for(int k=AtomIndex.HA.ordinal(); k<=residue.max_atom_index; k++) {
                    if(residue.atoms[k].getX() != -1E06) {
                        PepmakeUtil.rotateCC(residue.atoms[k], bond_last_N_CA, residue.phi);
                    }
                }
            }
            else {
                // Just do the backbone:
                for(int k=AtomIndex.C1.ordinal(); k<=AtomIndex.CA2.ordinal(); k++) {
                    PepmakeUtil.rotateCC(residue.atoms[k], bond_last_N_CA, residue.phi);
                }
            }
        }

        if (debug && j == debugResIndex) {
            outputDebugCoords("coords_for_Grapher/08_after_phi.pdb",
                    residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);
        }


        // Now rotate the side-chain to the correct chi angle.
        // Skip this step if only the backbone positions are
        // being set.
        if (rotateChi && !backbone && !"GLY".equals(residue.resName) &&
            !"ALA".equals(residue.resName) &&
            residue.atoms[AtomIndex.CB.ordinal()].getX() != -1E06 &&
            residue.atoms[AtomIndex.CG.ordinal()].getX() != -1E06)
        {
            // First, find the current torsion angle.
            double torsion;

            // CA is still at the origin here while the predecessor is already in place.
            // Subtracting the predecessor's CA2, this residue's final CA position, puts the
            // predecessor's N (this residue's N) in the same frame as the current atoms.
            if (prevRes != null) {

                // Use the N of the previous residue, translated so that
                // its CA2 is at the origin.
                Atom N_prev = null;
                Atom CA_curr = null;
                Atom CB_curr = null;
                Atom CG_curr = null;

                Atom[] translatedAtoms = new Atom[32];
                for(int i=0; i<=prevRes.max_atom_index; i++) {
                   translatedAtoms[i] = Calc.substract(
                        prevRes.atoms[i],
                        prevRes.atoms[AtomIndex.CA2.ordinal()]
                    );
                }
                N_prev = translatedAtoms[AtomIndex.N.ordinal()];

                CA_curr = residue.atoms[AtomIndex.CA.ordinal()];
                CB_curr = residue.atoms[AtomIndex.CB.ordinal()];
                CG_curr = residue.atoms[AtomIndex.CG.ordinal()];

                // Current chi as the N-CA-CB-CG torsion.
                torsion = Calc.torsionAngle(
                    N_prev,
                    CA_curr,
                    CB_curr,
                    CG_curr
                );

                StringBuilder buffer = new StringBuilder();

                buffer.append("   torsion of " + torsion + " from:");

                buffer.append("   N: " +
                        "(" + N_prev.getX() + ", " +
                        N_prev.getY() + ", " +
                        N_prev.getZ() + "), ");
                buffer.append("CA: " +
                        "(" + CA_curr.getX() + ", " +
                        CA_curr.getY() + ", " +
                        CA_curr.getZ() + "), ");
                buffer.append("CB: " +
                        "(" + CB_curr.getX() + ", " +
                        CB_curr.getY() + ", " +
                        CB_curr.getZ() + "), ");
                buffer.append("CG: " +
                        "(" + CG_curr.getX() + ", " +
                        CG_curr.getY() + ", " +
                        CG_curr.getZ() + ")");

                logger.debug(buffer.toString());
            }
            else {
                // this is the beginning residue: 

                Atom Np_curr = residue.atoms[AtomIndex.Np.ordinal()];
                Atom CA_curr = residue.atoms[AtomIndex.CA.ordinal()];
                Atom CB_curr = residue.atoms[AtomIndex.CB.ordinal()];
                Atom CG_curr = residue.atoms[AtomIndex.CG.ordinal()];

                // The first residue has no predecessor and uses its own N-terminal N (Np) for the
                // torsion.
                torsion = Calc.torsionAngle(Np_curr, CA_curr, CB_curr, CG_curr);

                StringBuilder buffer = new StringBuilder();

                buffer.append("   torsion of " + torsion + " from:");

                buffer.append("   Np: " +
                        "(" + Np_curr.getX() + ", " +
                        Np_curr.getY() + ", " +
                        Np_curr.getZ() + "), ");
                buffer.append("CA: " +
                        "(" + CA_curr.getX() + ", " +
                        CA_curr.getY() + ", " +
                        CA_curr.getZ() + "), ");
                buffer.append("CB: " +
                        "(" + CB_curr.getX() + ", " +
                        CB_curr.getY() + ", " +
                        CB_curr.getZ() + "), ");
                buffer.append("CG: " +
                        "(" + CG_curr.getX() + ", " +
                        CG_curr.getY() + ", " +
                        CG_curr.getZ() + ")");

                logger.debug(buffer.toString());
            }
            // Now rotate the side chain of this residue:
            Atom ca_cb_vec = Calc.unitVector(Calc.substract(
                    residue.atoms[AtomIndex.CB.ordinal()],
                    residue.atoms[AtomIndex.CA.ordinal()]
            ));
            // Chi is set only when rotateChi is on, outside backbone-only mode, for residues other
            // than GLY and ALA that have CB and CG. Every slot from CG up turns about the CA-CB
            // axis by the desired minus the current chi, e.g. desired -60 against current 175
            // rotates by -235; the axis passes through CA at the origin, and OXT is left out
            // because it belongs to the backbone.
            for(int k=AtomIndex.CG.ordinal(); k<=residue.max_atom_index; k++) {
                // Exception for OXT C-term atom:
                if(!" OXT".equals(residue.names[k])) {
                    PepmakeUtil.rotateCC(residue.atoms[k], ca_cb_vec, residue.chi - torsion);
                }
            }

            // Report the achieved chi angle:
            if (debug) {

                double achieved_torsion = 0;

                if (prevRes != null) {

                    Atom[] translatedAtoms = new Atom[32];
                    for(int i=0; i<=prevRes.max_atom_index; i++) {
                       translatedAtoms[i] = Calc.substract(
                            prevRes.atoms[i],
                            prevRes.atoms[AtomIndex.CA2.ordinal()]
                        );
                    }

                    achieved_torsion = Calc.torsionAngle(
                            translatedAtoms[AtomIndex.N.ordinal()],
                            residue.atoms[AtomIndex.CA.ordinal()],
                            residue.atoms[AtomIndex.CB.ordinal()],
                            residue.atoms[AtomIndex.CG.ordinal()]);
                }
                else {
                    achieved_torsion = Calc.torsionAngle(
                            residue.atoms[AtomIndex.Np.ordinal()],
                            residue.atoms[AtomIndex.CA.ordinal()],
                            residue.atoms[AtomIndex.CB.ordinal()],
                            residue.atoms[AtomIndex.CG.ordinal()]);
                }

                logger.debug("   chi: prev = " + torsion +
                        ", intended = " + residue.chi +
                        ", achieved = " + achieved_torsion);
            }
        }


        if(debug && j==debugResIndex)
            outputDebugCoords("coords_for_Grapher/09_after_chi.pdb", residue.resName, residue.id, residue.atoms,
                    UNK_sidechain, isPRO);


        // Now translate the residue so that its CA sits at the
        // previous residue's CA2:
        Atom origin2 = null;
        // The predecessor's CA2 is where this residue's CA belongs; the first residue keeps its CA
        // at the origin.
        if (prevRes != null) {
            origin2 = PepmakeUtil.createAtom(prevRes.atoms[AtomIndex.CA2.ordinal()]);
        }
        else {
            origin2 = PepmakeUtil.createAtom(0.0, 0.0, 0.0);
        }
        if (!backbone) {
            for(int k=0; k<=residue.max_atom_index; k++) {
                if(residue.atoms[k].getX() != -1E06) {
                    residue.atoms[k] = Calc.add(residue.atoms[k], origin2);
                }
            }
        }
        else {
            // Just do the backbone:
            for(int k=0; k<= AtomIndex.CA2.ordinal(); k++) {
                residue.atoms[k] = Calc.add(residue.atoms[k], origin2);
            }
        }

        if(debug && j==debugResIndex)
            outputDebugCoords("coords_for_Grapher/10_done.pdb", residue.resName, residue.id, residue.atoms, UNK_sidechain, isPRO);

        // Debug-only report of the achieved phi, psi and chi against the requested values; it
        // changes no coordinates.
        if(debug) {
            if(j==debugResIndex && prevRes != null) {
                try {
                    BufferedWriter out = new BufferedWriter(new FileWriter("coords_for_Grapher/phi_atoms.txt"));
                    out.write(prevRes.atoms[AtomIndex.C1.ordinal()].getX() + "\t" +
                            prevRes.atoms[AtomIndex.C1.ordinal()].getY() + "\t" +
                            prevRes.atoms[AtomIndex.C1.ordinal()].getZ());
                    out.write(prevRes.atoms[AtomIndex.N.ordinal()].getX() + "\t" +
                            prevRes.atoms[AtomIndex.N.ordinal()].getY() + "\t" +
                            prevRes.atoms[AtomIndex.N.ordinal()].getZ());
                    out.write(prevRes.atoms[AtomIndex.CA2.ordinal()].getX() + "\t" +
                            prevRes.atoms[AtomIndex.CA2.ordinal()].getY() + "\t" +
                            prevRes.atoms[AtomIndex.CA2.ordinal()].getZ());
                    out.write(residue.atoms[AtomIndex.CA.ordinal()].getX() + "\t" +
                            residue.atoms[AtomIndex.CA.ordinal()].getY() + "\t" +
                            residue.atoms[AtomIndex.CA.ordinal()].getZ());
                    out.write(residue.atoms[AtomIndex.C1.ordinal()].getX() + "\t" +
                            residue.atoms[AtomIndex.C1.ordinal()].getY() + "\t" +
                            residue.atoms[AtomIndex.C1.ordinal()].getZ());
                    out.close();
                }
                catch (IOException e) {
                    logger.warn(e.getMessage(), e);
                }
                double achieved_phi = Calc.torsionAngle(
                        prevRes.atoms[AtomIndex.C1.ordinal()],
                        prevRes.atoms[AtomIndex.N.ordinal()],
                        residue.atoms[AtomIndex.CA.ordinal()],
                        residue.atoms[AtomIndex.C1.ordinal()]);
                logger.debug("Acheived phi = " + achieved_phi);

                double achieved_psi = Calc.torsionAngle(
                        prevRes.atoms[AtomIndex.N.ordinal()],
                        residue.atoms[AtomIndex.CA.ordinal()],
                        residue.atoms[AtomIndex.C1.ordinal()],
                        residue.atoms[AtomIndex.N.ordinal()]);
                logger.debug("Acheived psi = " + achieved_psi);
            }

            if(prevRes != null) {
                double achieved_phi = Calc.torsionAngle(
                        prevRes.atoms[AtomIndex.C1.ordinal()],
                        prevRes.atoms[AtomIndex.N.ordinal()],
                        residue.atoms[AtomIndex.CA.ordinal()],
                        residue.atoms[AtomIndex.C1.ordinal()]);
                double achieved_psi = Calc.torsionAngle(
                        prevRes.atoms[AtomIndex.N.ordinal()],
                        residue.atoms[AtomIndex.CA.ordinal()],
                        residue.atoms[AtomIndex.C1.ordinal()],
                        residue.atoms[AtomIndex.N.ordinal()]);
                if (!"ALA".equals(residue.resName) && !"GLY".equals(residue.resName) && 
                        residue.atoms[AtomIndex.CB.ordinal()].getX() != -1E06 &&
                        residue.atoms[AtomIndex.CG.ordinal()].getX() != -1E06)
                {
                    double achieved_chi = Calc.torsionAngle(
                            prevRes.atoms[AtomIndex.N.ordinal()],
                            residue.atoms[AtomIndex.CA.ordinal()],
                            residue.atoms[AtomIndex.CB.ordinal()],
                            residue.atoms[AtomIndex.CG.ordinal()]);

                    logger.debug(j+" ("+residue.resName+", "+residue.max_atom_index+"): "+
                            "phi "+phi_debug+" - "+achieved_phi+" = "+(phi_debug-achieved_phi)+", "+
                            "psi "+psi_debug+" - "+achieved_psi+" = "+(psi_debug-achieved_psi)+", "+
                            "chi "+residue.chi+" - "+achieved_chi+" = "+(residue.chi-achieved_chi));
                }
                else { // No chi angle to compute:
                    logger.debug(j+" ("+residue.resName+", "+residue.max_atom_index+"): "+
                            "phi "+phi_debug+" - "+achieved_phi+" = "+(phi_debug-achieved_phi)+", "+
                            "psi "+psi_debug+" - "+achieved_psi+" = "+(psi_debug-achieved_psi)+", "+
                            "chi N/A");
                }
            }
            logger.debug("");
        }
    }
    
    /**
     * Outputs residue coordinates to a PDB file for debugging purposes.
     * @param filename
     * @param resName
     * @param resIndex
     * @param residueAtoms
     * @param UNK_sidechain
     * @param is_PRO
     */
    private static void outputDebugCoords(String filename, String resName, int resIndex,
                                   Atom[] residueAtoms, boolean UNK_sidechain,
                                   boolean is_PRO)
    {
        // Writes the residue's N, CA, C and O (plus CB, CG and, for PRO, the slot after CG as CD)
        // under its own name, then the stored next-residue N, CA2 and H as residue UNK numbered
        // resIndex + 1.
        try {
            PrintWriter out = new PrintWriter(filename);
            // Side-chain atoms CB and CG (and CD for PRO) are only
            // printed if UNK_sidechain is true.
            int serial_num = 1;
            String atomFmt = "ATOM %6d %4s %s %5d    %8.3lf%8.3lf%8.3lf  1.00  1.00      TAG\n";

            out.printf(atomFmt, serial_num++, " N  ", resName, resIndex,
                    residueAtoms[AtomIndex.Np.ordinal()].getX(),
                    residueAtoms[AtomIndex.Np.ordinal()].getY(),
                    residueAtoms[AtomIndex.Np.ordinal()].getZ());

            out.printf(atomFmt, serial_num++, " CA ", resName, resIndex,
                    residueAtoms[AtomIndex.CA.ordinal()].getX(),
                    residueAtoms[AtomIndex.CA.ordinal()].getY(),
                    residueAtoms[AtomIndex.CA.ordinal()].getZ());

            out.printf(atomFmt, serial_num++, " C  ", resName, resIndex,
                    residueAtoms[AtomIndex.C1.ordinal()].getX(),
                    residueAtoms[AtomIndex.C1.ordinal()].getY(),
                    residueAtoms[AtomIndex.C1.ordinal()].getZ());

            out.printf(atomFmt, serial_num++, " O  ", resName, resIndex,
                    residueAtoms[AtomIndex.O.ordinal()].getX(),
                    residueAtoms[AtomIndex.O.ordinal()].getY(),
                    residueAtoms[AtomIndex.O.ordinal()].getZ());

            if (UNK_sidechain) {
                out.printf(atomFmt, serial_num++, " CB ", resName, resIndex,
                    residueAtoms[AtomIndex.CB.ordinal()].getX(),
                    residueAtoms[AtomIndex.CB.ordinal()].getY(),
                    residueAtoms[AtomIndex.CB.ordinal()].getZ());

                out.printf(atomFmt, serial_num++, " CG ", resName, resIndex,
                    residueAtoms[AtomIndex.CG.ordinal()].getX(),
                    residueAtoms[AtomIndex.CG.ordinal()].getY(),
                    residueAtoms[AtomIndex.CG.ordinal()].getZ());
                
                if (is_PRO) {
                    out.printf(atomFmt, serial_num++, " CD ", resName, resIndex,
                        residueAtoms[AtomIndex.CG.ordinal() + 1].getX(),
                        residueAtoms[AtomIndex.CG.ordinal() + 1].getY(),
                        residueAtoms[AtomIndex.CG.ordinal() + 1].getZ());
                }
            }

            // Second residue:
            String resShortName = "UNK";

            out.printf(atomFmt, serial_num++, " N  ", resShortName, resIndex + 1,
                    residueAtoms[AtomIndex.N.ordinal()].getX(),
                    residueAtoms[AtomIndex.N.ordinal()].getY(),
                    residueAtoms[AtomIndex.N.ordinal()].getZ());

            out.printf(atomFmt, serial_num++, " CA ", resShortName, resIndex + 1,
                    residueAtoms[AtomIndex.CA2.ordinal()].getX(),
                    residueAtoms[AtomIndex.CA2.ordinal()].getY(),
                    residueAtoms[AtomIndex.CA2.ordinal()].getZ());
            // The next residue's H is written only when its slot is not marked missing.
            if (residueAtoms[AtomIndex.HN.ordinal()].getX() != -1E06) {
            out.printf(atomFmt, serial_num++, " H  ", resShortName, resIndex + 1,
                        residueAtoms[AtomIndex.HN.ordinal()].getX(),
                        residueAtoms[AtomIndex.HN.ordinal()].getY(),
                        residueAtoms[AtomIndex.HN.ordinal()].getZ());
            }
            out.close();
        }
        catch (FileNotFoundException e) { logger.warn("File not found.", e); }
    }
    
    
    
    /**
     * Uses Cyclic Coordinate Descent algorithm to close a gap
     * in the peptide.
     * 
     * @param residues
     * @param numRes
     * @param gapParams
     * @param ignoreBBDB
     * @param UNK_sidechain
     * @param rotChi
     * @return true if the gap was closed
     * @throws PepmakeException
     */
    private static boolean closeGapCCD(List<ResData> residues, int numRes,
            GapClosureParameters gapParams, boolean ignoreBBDB,
            boolean UNK_sidechain, boolean rotChi) throws PepmakeException
    {
        // -1 means not resolved yet; the checks below turn an unresolved anchor into an error.
        int N_anchor_index = -1;
        int C_anchor_index = -1;
        // Lowest N-anchor index that will be tried:
        int N_anchor_index_user;

        // These are used to store the templates of the two residues
        // before the C-anchor, so that they can be restored
        // before returning if gap closure failed:
        int residue_M2_max_atom_index;
        // Saved so that a failed closure can undo the template re-reads of the two residues before
        // the C-anchor.
        int residue_M1_max_atom_index;
        Atom[] residue_M2_template = new Atom[32];
        Atom[] residue_M1_template = new Atom[32];

        // Same for the C-anchor atoms:
        Atom[] C_anchor_atoms = new Atom[32];


        // Check given residue IDs or indices, and set our indices accordingly.
        // If no N-anchor was given, we will try various N-anchor
        // positions in a decreasing order.
        if (gapParams.C_anchor_res_index == -1) {
            // User must have given residue IDs (-gid). Find the
            // index that corresponds to our given C_anchor_res_id:
            for (int i = 0; i < numRes; i++) {
                // IDs are matched by first occurrence; an ID not present leaves C_anchor_index at
                // -1.
                if (residues.get(i).id == gapParams.C_anchor_res_id) {
                    C_anchor_index = i;
                    break;
                }
            }
            // With no N-anchor ID the lowest N-anchor tried is nine residues before the C-anchor,
            // clamped to 1; e.g. C-anchor 20 gives 11 and C-anchor 6 gives 1.
            if (gapParams.N_anchor_res_id == RESIDUE_ID_NOT_AVAILABLE) {
                N_anchor_index_user = C_anchor_index - CCD_SEG_LENGTH - 1;
                if (N_anchor_index_user < 1)
                    N_anchor_index_user = 1;
            }
            else {
                // And set the N_anchor_index according to gap_params.N_anchor_res_id:
                for (int i = 0; i < numRes; i++) {
                    if (residues.get(i).id == gapParams.N_anchor_res_id) {
                        N_anchor_index = i;
                        break;
                    }
                }
                // With a given N-anchor only that one is tried, so the lowest equals it (-1 if the
                // ID was not found).
                N_anchor_index_user = N_anchor_index;
            }
        }
        else {
            // An index out of range leaves the anchor at -1, which the checks below report.
            if (gapParams.C_anchor_res_index >= 0 && gapParams.C_anchor_res_index < numRes) {
                C_anchor_index = gapParams.C_anchor_res_index;
            }
            // Same rule for indices: no N-anchor index means trying N-anchors down to nine
            // residues before the C-anchor, clamped to 1.
            if (gapParams.N_anchor_res_index == -1) {
                // User did not give N-anchor index, so we will try different values:
                N_anchor_index_user = C_anchor_index - CCD_SEG_LENGTH - 1;
                if (N_anchor_index_user < 1) {
                    N_anchor_index_user = 1;
                }
            }
            else {
                if (gapParams.N_anchor_res_index >= 0 && gapParams.N_anchor_res_index < numRes) {
                    N_anchor_index = gapParams.N_anchor_res_index;
                }
                N_anchor_index_user = N_anchor_index;
            }
        }

        // Carry out a series of checks on the user's input:
        if (gapParams.C_anchor_res_id != RESIDUE_ID_NOT_AVAILABLE) {
            // Checks in ID mode, in order; the first failing one throws.
            if (gapParams.N_anchor_res_id != RESIDUE_ID_NOT_AVAILABLE &&
                N_anchor_index == -1)
            {
                String message = "Given residue ID for gap closure not found in peptide. res_id_N = " +
                        gapParams.N_anchor_res_id;
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (C_anchor_index == -1) {
                String message = "Given residue ID for gap closure not found in peptide. res_id_C = " +
                        gapParams.C_anchor_res_id;
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_id != RESIDUE_ID_NOT_AVAILABLE &&
                    C_anchor_index <= N_anchor_index + 1)
            {
                // At least one residue must lie between the anchors: N-anchor 5 with C-anchor 6 is
                // rejected, N-anchor 5 with C-anchor 7 is accepted.
                String message = "Gap closure: Given C-anchor must be closer to the C-terminal end than the N-anchor, and there must be at least 1 residue between the two anchors.";
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_id != RESIDUE_ID_NOT_AVAILABLE && N_anchor_index == 0) {
                // Residue 0 cannot be the N-anchor because rebuildPeptideSegment refuses a segment
                // that starts at index 0.
                String message = "Gap closure: N-anchor cannot be first residue in the peptide.";
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_id == RESIDUE_ID_NOT_AVAILABLE && C_anchor_index < 3) {
                // Without a given N-anchor the C-anchor must be at least 3, so that the rebuild
                // below, which starts two residues before the C-anchor, begins at index 1 or
                // higher.
                String message = "Gap closure: C-anchor cannot be one of the first 3 residues in the peptide.";
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_id != RESIDUE_ID_NOT_AVAILABLE) {
                // Check that no residue from the N-anchor up to the
                // C-anchor has a fixed position:
                for (int i = N_anchor_index; i < C_anchor_index; i++) {
                    // Every residue from the N-anchor up to the one before the C-anchor must be
                    // free to move.
                    if (residues.get(i).fixed_position) {
                        String message = "Gap closure: Gap does not immediately precede C-anchor.";
                        logger.error(message);
                        throw new PepmakeException(message);
                    }
                }
            }

        }
        else { // User gave residue indices, not residue IDs for C_anchor

            // An index given but outside 0..numRes-1 left N_anchor_index at -1; its sign selects
            // the message.
            if (gapParams.N_anchor_res_index != -1 && N_anchor_index == -1) {
                if (gapParams.N_anchor_res_index < 0) {
                    String message = "Residue index for gap closure cannot be negative. res_index_N = " +
                            gapParams.N_anchor_res_index;
                    logger.error(message);
                    throw new PepmakeException(message);
                }
                else {
                    String message = "Residue index for gap closure is too large. res_index_N = " +
                            gapParams.N_anchor_res_index;
                    logger.error(message);
                    throw new PepmakeException(message);
                }
            }
            else if (C_anchor_index == -1) {
                if (gapParams.C_anchor_res_index < 0) {
                    String message = "Residue index for gap closure cannot be negative. res_index_C = " +
                            gapParams.C_anchor_res_index;
                    logger.error(message);
                    throw new PepmakeException(message);
                }
                else {
                    String message = "Residue index for gap closure is too large. res_index_C = " +
                            gapParams.C_anchor_res_index;
                    logger.error(message);
                    throw new PepmakeException(message);
                }
            }
            else if (gapParams.N_anchor_res_index != -1 && C_anchor_index <= N_anchor_index + 1) {
                String message = "Gap closure: Given C-anchor must be closer to the C-terminal end than the N-anchor, and there must be at least 1 residue between the two anchors.";
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_index != -1 && N_anchor_index == 0) {
                String message = "Gap closure: N-anchor cannot be first residue in the peptide.";
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_index == -1 && C_anchor_index < 3) {
                String message = "Gap closure: C-anchor cannot be one of the first 3 residues in the peptide.";
                logger.error(message);
                throw new PepmakeException(message);
            }
            else if (gapParams.N_anchor_res_index != -1) {
                // Check that no residue from the N-anchor up to the
                // C-anchor has a fixed position:
                for (int i = N_anchor_index; i < C_anchor_index; i++) {
                    if (residues.get(i).fixed_position) {
                        String message = "Gap closure: Gap does not immediately precede C-anchor.";
                        logger.error(message);
                        throw new PepmakeException(message);
                    }
                }
            }
        }
        // The C-anchor's N slot holds the following residue's N, so the C-anchor needs a
        // successor; the message below names that successor.
        if (C_anchor_index == numRes - 1) {
            String message = "Gap closure: C-anchor cannot be the last residue in the peptide.";
            logger.error(message);
            throw new PepmakeException(message);
        }
        else if (residues.get(C_anchor_index).atoms[AtomIndex.CA.ordinal()].getX() == -1E06) {
            // Each of the three CCD targets must be present in the C-anchor.
            String message = "Gap closure: C-anchor is missing C-alpha atom.";
            logger.error(message);
            throw new PepmakeException(message);
        }
        else if (residues.get(C_anchor_index).atoms[AtomIndex.C1.ordinal()].getX() == -1E06) {
            String message = "Gap closure: C-anchor is missing carbonyl C atom.";
            logger.error(message);
            throw new PepmakeException(message);
        }
        else if (residues.get(C_anchor_index).atoms[AtomIndex.N.ordinal()].getX() == -1E06) {
            String message = "Gap closure: Residue " + residues.get(C_anchor_index + 1).resName + " " + residues.get(C_anchor_index + 1).id +
                    " is missing N atom.";
            logger.error(message);
            throw new PepmakeException(message);
        }
        logger.debug("gap_params.N_anchor_res_id = " + gapParams.N_anchor_res_id +
                    ", gap_params.C_anchor_res_id = " + gapParams.C_anchor_res_id +
                    ", N_anchor_index = " + N_anchor_index + ", C_anchor_index = " + C_anchor_index);

        // Save the initial angles of the segment:
        double[][] initial_segment_angles = new double[C_anchor_index - N_anchor_index_user - 1][];
        // One row per residue strictly between the lowest N-anchor and the C-anchor; e.g. lowest
        // 11 and C-anchor 20 give 8 rows, 0 to 7, for residues 12 to 19.
        for (int i = 0; i < C_anchor_index - N_anchor_index_user - 1; i++) {
            initial_segment_angles[i] = new double[3];
        }
        // Row j minus lowest minus 1 holds residue j's phi, psi and omega.
        for(int j=N_anchor_index_user+1; j<C_anchor_index; j++) {
            initial_segment_angles[j - N_anchor_index_user - 1][0] = residues.get(j).phi;
            initial_segment_angles[j - N_anchor_index_user - 1][1] = residues.get(j).psi;
            initial_segment_angles[j - N_anchor_index_user - 1][2] = residues.get(j).omega;
        }

        // Save the templates of the two residues before the C-anchor:
        residue_M2_max_atom_index = residues.get(C_anchor_index - 2).max_atom_index;
        // max_atom_index and all 32 template slots of the two residues before the C-anchor are
        // saved because readTemplate below replaces them.
        residue_M1_max_atom_index = residues.get(C_anchor_index - 1).max_atom_index;
        for(int n=0; n<32; n++) {
            residue_M2_template[n] = PepmakeUtil.createAtom(residues.get(C_anchor_index - 2).template[n]);
            residue_M1_template[n] = PepmakeUtil.createAtom(residues.get(C_anchor_index - 1).template[n]);
        }

        // Save the C-anchor atoms, which are the targets of the
        // closure and are restored if closure fails:
        Atom C_anchor_CA = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.CA.ordinal()]);
        // These copies are the CCD targets: the rebuilt C-anchor must return to its current CA, C1
        // and N.
        Atom C_anchor_C1 = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.C1.ordinal()]);
        Atom C_anchor_N = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.N.ordinal()]);
        // A full copy of the C-anchor's 32 atom slots lets a failed closure restore it exactly.
        for (int i = 0; i < 32; i++) {
            C_anchor_atoms[i] = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[i]);
        }
        // The flag is cleared below so the rebuild can move the C-anchor, and restored before
        // returning.
        boolean C_anchor_fixed_position = residues.get(C_anchor_index).fixed_position;

        // The C-anchor must be rebuildable by rebuildPeptideSegment():
        residues.get(C_anchor_index).fixed_position = false;

        // Fresh templates for the two residues before the C-anchor, then a full rebuild from two
        // before the C-anchor through the C-anchor itself. The C-anchor now sits wherever the
        // chain puts it, and CCD pulls its CA, C1 and N back onto the saved copies.
        residues.get(C_anchor_index - 2).readTemplate(ignoreBBDB, false, false);
        residues.get(C_anchor_index - 1).readTemplate(ignoreBBDB, false, false);
        rebuildPeptideSegment(residues, C_anchor_index - 2, C_anchor_index, false, UNK_sidechain, rotChi);
        
        
        
        boolean closure_succeeded = false;

        // A given N-anchor gets a single attempt with all saved rows.
        if(N_anchor_index != -1) {

            // N-anchor was given by the user:
            try {
                closure_succeeded = adjustSegmentCCD(residues, numRes, N_anchor_index,
                        C_anchor_index, true, initial_segment_angles,
                        CCD_MODE_CLOSE_GAP, C_anchor_CA, C_anchor_C1, C_anchor_N,
                        gapParams.max_threshold, false, 0, 0, 0, UNK_sidechain, rotChi);
            }
            catch (StructureException e) {
                String message = "Could not adjust segment.";
                logger.error(message, e);
                throw new PepmakeException(message);
            }
        }
        else {
            
            // Automatic mode starts with the shortest segment, N-anchor five residues before the
            // C-anchor (clamped to 1), and lengthens it by one residue per attempt down to the
            // lowest; e.g. C-anchor 20 tries 15, 14, ..., 11.
            int N_anchor_index_temp = C_anchor_index - 5;
            if (N_anchor_index_temp < 1) {
                N_anchor_index_temp = 1;
            }

            // Try all values of N_anchor_index from N_anchor_index_temp down to
            // N_anchor_index_user until closure_succeeded == true:
            boolean segAllFlexible;
            for (N_anchor_index = N_anchor_index_temp; N_anchor_index >= N_anchor_index_user; N_anchor_index--) {

                segAllFlexible = true;
                // A fixed residue from the N-anchor to just before the C-anchor rules out this
                // N-anchor, and the lower ones whose range also covers it are skipped in turn.
                for (int i = N_anchor_index; i < C_anchor_index; i++) {
                    if (residues.get(i).fixed_position) {
                        logger.debug("Residue " + residues.get(i).resName + " " + residues.get(i).id +
                                " (index " + i + ") has a fixed position.");
                        segAllFlexible = false;
                        break;
                    }
                }
                if (!segAllFlexible) {
                    logger.debug("Skipping with N_anchor_index = " + N_anchor_index);
                    continue;
                }

                // Try closing the gap:
                try {
                    // The row slice starts at N-anchor minus lowest, so row 0 is residue
                    // N-anchor+1: e.g. lowest 11 and N-anchor 14 drop three rows and start at
                    // residue 15.
                    closure_succeeded = adjustSegmentCCD(residues, numRes, N_anchor_index,
                            C_anchor_index, true,
                            Arrays.copyOfRange(initial_segment_angles,
                                    N_anchor_index - N_anchor_index_user, initial_segment_angles.length),
                            CCD_MODE_CLOSE_GAP,
                            C_anchor_CA, C_anchor_C1, C_anchor_N, gapParams.max_threshold,
                            false, 0, 0, 0, UNK_sidechain, rotChi);
                }
                catch (StructureException e) {
                    String message = "Could not adjust segment.";
                    logger.error(message, e);
                    throw new PepmakeException(message);
                }
                if (closure_succeeded) {
                    logger.debug("Gap closed with N_anchor_index = " + N_anchor_index);
                    break;
                }
                else {
                    logger.debug("Failed gap closure with N_anchor_index = " + N_anchor_index);

                    // Restore initial state:
                    for (int i = N_anchor_index_user + 1; i < C_anchor_index; i++) {
                        residues.get(i).phi = initial_segment_angles[i - N_anchor_index_user - 1][0];
                        residues.get(i).psi = initial_segment_angles[i - N_anchor_index_user - 1][1];
                        residues.get(i).omega =
                                initial_segment_angles[i - N_anchor_index_user - 1][2];
                    }
                    rebuildPeptideSegment(residues, N_anchor_index, C_anchor_index, false,
                            UNK_sidechain, rotChi);
                }
            }
        }

        // On failure every change is undone in turn: templates and max_atom_index, the C-anchor's
        // atoms and flag, and the angles, after which the segment is rebuilt.
        if(!closure_succeeded) {
            // Restore initial state:
            residues.get(C_anchor_index - 2).max_atom_index = residue_M2_max_atom_index;
            residues.get(C_anchor_index - 1).max_atom_index = residue_M1_max_atom_index;
            for(int i=0; i<32; i++) {
                residues.get(C_anchor_index - 2).template[i] = PepmakeUtil.createAtom(residue_M2_template[i]);
                residues.get(C_anchor_index - 1).template[i] = PepmakeUtil.createAtom(residue_M1_template[i]);
            }

            // Reset the C-anchor coords:
            for(int i=0; i<32; i++) {
                residues.get(C_anchor_index).atoms[i] = PepmakeUtil.createAtom(C_anchor_atoms[i]);
            }
            residues.get(C_anchor_index).fixed_position = C_anchor_fixed_position;

            for (int i = N_anchor_index_user + 1; i < C_anchor_index; i++) {
                residues.get(i).phi = initial_segment_angles[i - N_anchor_index_user - 1][0];
                residues.get(i).psi = initial_segment_angles[i - N_anchor_index_user - 1][1];
                residues.get(i).omega = initial_segment_angles[i - N_anchor_index_user - 1][2];
            }

            // When the automatic loop runs out, N_anchor_index ends one below the lowest, so the
            // rebuild starts at the lowest instead; e.g. lowest 11 leaves the loop at 10 and
            // rebuilds from 11. With a given N-anchor the two are equal.
            if (N_anchor_index >= N_anchor_index_user) {
                rebuildPeptideSegment(residues, N_anchor_index, C_anchor_index, false,
                        UNK_sidechain, rotChi);
            }
            else {
                rebuildPeptideSegment(residues, N_anchor_index_user, C_anchor_index, false,
                        UNK_sidechain, rotChi);
            }
        }

        // The C-anchor's original flag is restored on success as well, so a fixed anchor stays
        // fixed for later steps.
        residues.get(C_anchor_index).fixed_position = C_anchor_fixed_position;
        return closure_succeeded;
    }
    
    
    /**
     * Adjusts the phi, psi and omega angles of the residues between N_anchor_index
     * and begin_rigid_seg_index using the Cyclic Coordinate Descent algorithm, either
     * to close a gap at the C-anchor or to align intended hydrogen bonds.
     * 
     * @param residues
     * @param numRes
     * @param N_anchor_index
     * @param C_anchor_index
     * @param save_initial_angles
     * @param initial_segment_angles
     * @param mode
     * @param C_anchor_C_alpha
     * @param C_anchor_C_python
     * @param C_anchor_N_python_next
     * @param max_threshold
     * @param reached_end_of_peptide
     * @param begin_rigid_seg_index
     * @param begin_HB_index
     * @param end_HB_index
     * @param UNK_sidechain
     * @param rotChi
     */
    private static boolean adjustSegmentCCD(
        List<ResData> residues,
        int numRes,
        int N_anchor_index,
        int C_anchor_index,
        boolean save_initial_angles,
        double[][] initial_segment_angles,
        int mode,
        Atom C_anchor_C_alpha,
        Atom C_anchor_C_python,
        Atom C_anchor_N_python_next,
        double max_threshold,
        boolean reached_end_of_peptide,
        int begin_rigid_seg_index,
        int begin_HB_index,
        int end_HB_index,
        boolean UNK_sidechain,
        boolean rotChi) throws PepmakeException, StructureException
    {
        // Set once the closure is known to have failed:
        boolean closure_failed = false;
        double closest_allowed_phi = -1, desired_phi = -1;
        // Ramachandran preference level, relaxed after 50 and 100 passes:
        int current_rama_preference = 0;
        // The close-gap trend check runs every tenth pass and compares against the sum saved at
        // the previous check.
        int test_interval = 10;
        double last_sum_squared_distances = -1;

        // A positive relaxed threshold below the strict default is rejected; 0 means no relaxed
        // threshold.
        if (mode == CCD_MODE_CLOSE_GAP && max_threshold > 0.0 &&
            max_threshold < CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD)
        {
            String message = "Illegal argument: maxSumOfSquaredDistancesThreshold < CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD";
            logger.error(message);
            throw new PepmakeException(message);
        }
        
        
        // This is the array of points to align.
        // We will either have 3 points: CA, C1, and N of the
        // C-anchor residue.
        // ...or more than 3 points, if H-bonds are to
        // be aligned.
        CCDAlignmentPoint[] alignPoints;
        int numAlignPoints;
        double max_align_threshold;

        if(mode == CCD_MODE_CLOSE_GAP) {

            // The 3 points we will align are the CA, C1, and N
            // of the C-anchor residue.
            alignPoints = new CCDAlignmentPoint[3];
            for(int p=0; p<3; p++) {
                alignPoints[p] = new CCDAlignmentPoint();
                alignPoints[p].resIndex = C_anchor_index;
                alignPoints[p].point_type = CCDPointType.C_ANCHOR;
            }
            // Current positions start as copies of the C-anchor as rebuilt, and the targets are
            // the positions saved before the rebuild.
            alignPoints[0].current = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.CA.ordinal()]);
            alignPoints[1].current = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.C1.ordinal()]);
            alignPoints[2].current = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.N.ordinal()]);
            alignPoints[0].target = PepmakeUtil.createAtom(C_anchor_C_alpha);
            alignPoints[1].target = PepmakeUtil.createAtom(C_anchor_C_python);
            alignPoints[2].target = PepmakeUtil.createAtom(C_anchor_N_python_next);
            numAlignPoints = 3;
            // Strict close-gap threshold on the summed squared distances of the three points: e.g.
            // each point 0.0005 A off gives 7.5E-7, which passes. The flexible residues then run
            // up to the one before the C-anchor.
            max_align_threshold = CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD;

            // All residues up to the C-anchor are flexible:
            begin_rigid_seg_index = C_anchor_index;
        }
        else if (mode == CCD_MODE_ALIGN_HBONDS) {

            // Our alignment points will be the O and HN atom positions
            // for each backbone hydrogen bond, which will move toward
            // the location of the "partner" O and HN atoms:
            int num_bb_hbonds = 0;
            // A bond counts only when its partner is outside begin_HB_index..end_HB_index. An
            // acceptor whose partner is 0 is left out because a donor's amide H and N are stored
            // in the residue before it; a donor at index 0 is left out for the same reason.
            for(int i=begin_HB_index; i<=end_HB_index; i++) {
                for(int m=0; m<2; m++) {
                    int partner = residues.get(i).hbonds_intended_acc[m].partner;
                    if(partner != -1 && partner != 0 && (partner < begin_HB_index || partner > end_HB_index)) {
                        // Only H-bonds between this segment and outside residues are aligned:
                        num_bb_hbonds++;
                    }
                }
                for(int m=0; m<2; m++) {
                    int partner = residues.get(i).hbonds_intended_don[m].partner;
                    if(partner != -1 && i != 0 && (partner < begin_HB_index || partner > end_HB_index)) {
                        num_bb_hbonds++;
                    }
                }
            }

            // With no boundary-crossing bonds there is nothing to align, so success is returned
            // without any rebuild.
            if(num_bb_hbonds == 0) {
                return true;
            }

            int p;
            // Two alignment points per bond.
            numAlignPoints = num_bb_hbonds * 2;
            alignPoints = new CCDAlignmentPoint[numAlignPoints];
            for(p=0; p<numAlignPoints; p++) {
                alignPoints[p] = new CCDAlignmentPoint();
            }

            // Each hydrogen bond gives two alignment points: one moves a point
            // at the ideal O-H distance from the HN toward the O, the other moves
            // the HN toward a point at the ideal O-H distance from the O.
            p = 0;
            for(int i=begin_HB_index; i<=end_HB_index; i++) {
                for(int m=0; m<2; m++) {
                    int partner = residues.get(i).hbonds_intended_acc[m].partner;
                    if(partner != -1 && partner != 0 && (partner < begin_HB_index || partner > end_HB_index)) {
                        alignPoints[p].resIndex = i;
                        alignPoints[p].point_type = CCDPointType.HBOND_ACC;
                        alignPoints[p+1].resIndex = i;
                        alignPoints[p+1].point_type = CCDPointType.HBOND_ACC;

                        // With begin_HB_index 0 the bonded run ends at the N-anchor, so its
                        // partners lie beyond it; the points placed as current are then built on
                        // the partner residues and the run's own atoms give the targets.
                        if(begin_HB_index == 0) {
                            Atom target = Calc.unitVector(Calc.substract(
                                    residues.get(partner - 1).atoms[AtomIndex.HN.ordinal()],
                                    residues.get(partner - 1).atoms[AtomIndex.N.ordinal()]
                            ));
                            // A point at the ideal O-H distance beyond the partner's H along the
                            // N->H direction; the partner's amide H and N are stored in residue
                            // partner-1.
                            PepmakeUtil.scale(target, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p].current    = Calc.add(target,
                                    residues.get(partner - 1).atoms[AtomIndex.HN.ordinal()]);
                            alignPoints[p].target     = PepmakeUtil.createAtom(
                                    residues.get(i).atoms[AtomIndex.O.ordinal()]);

                            alignPoints[p+1].current  = PepmakeUtil.createAtom(
                                    residues.get(partner - 1).atoms[AtomIndex.HN.ordinal()]);
                            Atom old_vec = Calc.unitVector(Calc.substract(
                                    residues.get(i).atoms[AtomIndex.O.ordinal()],
                                    residues.get(i).atoms[AtomIndex.C1.ordinal()]
                            ));
                            PepmakeUtil.scale(old_vec, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p+1].target   = Calc.add(old_vec, residues.get(i).atoms[AtomIndex.O.ordinal()]);
                        }
                        else {
                            // Otherwise this residue's O moves toward the ideal spot beyond the
                            // partner's H, and the partner's H moves toward the spot 1.9 A beyond
                            // O along C1->O.
                            alignPoints[p].current    = PepmakeUtil.createAtom(residues.get(i).atoms[AtomIndex.O.ordinal()]);

                            Atom old_vec = Calc.unitVector(Calc.substract(
                                    residues.get(partner - 1).atoms[AtomIndex.HN.ordinal()],
                                    residues.get(partner - 1).atoms[AtomIndex.N.ordinal()]
                            ));
                            PepmakeUtil.scale(old_vec, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p].target     = Calc.add(old_vec,
                                    residues.get(partner - 1).atoms[AtomIndex.HN.ordinal()]);

                            alignPoints[p+1].current  = PepmakeUtil.createAtom(
                                    residues.get(partner - 1).atoms[AtomIndex.HN.ordinal()]);
                            Atom direction = Calc.unitVector(Calc.substract(
                                    residues.get(i).atoms[AtomIndex.O.ordinal()],
                                    residues.get(i).atoms[AtomIndex.C1.ordinal()]
                            ));
                            PepmakeUtil.scale(direction, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p+1].target   = Calc.add(direction, residues.get(i).atoms[AtomIndex.O.ordinal()]);
                        }
                        p += 2;
                    }
                }
                for(int m=0; m<2; m++) {
                    int partner = residues.get(i).hbonds_intended_don[m].partner;
                    // For a donor i, its amide H and N are in residue i-1 and the acceptor's O and
                    // C1 are in residue partner; the two points mirror the acceptor case with
                    // roles swapped.
                    if(partner != -1 && i != 0 && (partner < begin_HB_index || partner > end_HB_index)) {
                        alignPoints[p].resIndex = i;
                        alignPoints[p].point_type = CCDPointType.HBOND_DON;
                        alignPoints[p+1].resIndex = i;
                        alignPoints[p+1].point_type = CCDPointType.HBOND_DON;

                        if(begin_HB_index == 0) {
                            alignPoints[p].current    = PepmakeUtil.createAtom(
                                    residues.get(partner).atoms[AtomIndex.O.ordinal()]);

                            Atom old_vec = Calc.unitVector(Calc.substract(
                                    residues.get(i-1).atoms[AtomIndex.HN.ordinal()],
                                    residues.get(i-1).atoms[AtomIndex.N.ordinal()]
                            ));
                            PepmakeUtil.scale(old_vec, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p].target     = Calc.add(old_vec, residues.get(i-1)
                                    .atoms[AtomIndex.HN.ordinal()]);

                            alignPoints[p+1].current  = Calc.unitVector(Calc.substract(
                                    residues.get(partner).atoms[AtomIndex.O.ordinal()],
                                    residues.get(partner).atoms[AtomIndex.C1.ordinal()]
                            ));
                            PepmakeUtil.scale(alignPoints[p+1].current, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p+1].current  = Calc.add(alignPoints[p+1].current,
                                    residues.get(partner).atoms[AtomIndex.O.ordinal()]);
                            alignPoints[p+1].target   = PepmakeUtil.createAtom(residues.get(i-1)
                                    .atoms[AtomIndex.HN.ordinal()]);
                        }
                        else {
                            Atom dir = Calc.unitVector(Calc.substract(
                                    residues.get(i-1).atoms[AtomIndex.HN.ordinal()],
                                    residues.get(i-1).atoms[AtomIndex.N.ordinal()]
                            ));
                            PepmakeUtil.scale(dir, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p].current    = Calc.add(dir, residues.get(i-1)
                                    .atoms[AtomIndex.HN.ordinal()]);
                            alignPoints[p].target     = PepmakeUtil.createAtom(
                                    residues.get(partner).atoms[AtomIndex.O.ordinal()]);

                            alignPoints[p+1].current  = PepmakeUtil.createAtom(residues.get(i-1)
                                    .atoms[AtomIndex.HN.ordinal()]);
                            dir = Calc.unitVector(Calc.substract(
                                    residues.get(partner).atoms[AtomIndex.O.ordinal()],
                                    residues.get(partner).atoms[AtomIndex.C1.ordinal()]
                            ));
                            PepmakeUtil.scale(dir, HBOND_IDEAL_O_H_DIST);
                            alignPoints[p+1].target   = Calc.add(dir,
                                    residues.get(partner).atoms[AtomIndex.O.ordinal()]);
                        }
                        p += 2;
                    }
                }
            }
            
            // Sum-of-squares threshold of 0.04 per bond: e.g. 3 bonds give 6 points and 0.04 * 3 =
            // 0.12.
            max_align_threshold = (HBOND_ALIGN_RMSD_THRESHOLD * HBOND_ALIGN_RMSD_THRESHOLD) * (numAlignPoints / 2.0);
            
        }
        else {
            // Invalid value
            String message = "Illegal mode given to adjustSegmentCCD() in pepmake.c";
            logger.error(message);
            throw new PepmakeException(message);
        }

        // Sum of squared distances of the alignment points from their targets:
        double currentAlignDistance = 0;
        // Initial sum of squared distances, tested by the loop condition before the first pass.
        for(int i=0; i < numAlignPoints; i++) {
            double dist = Calc.getDistance(alignPoints[i].current, alignPoints[i].target);
            currentAlignDistance += dist * dist;
        }

        int x = 0;
        // At least 20 passes run even if the points already meet the threshold; after that the
        // loop stops once the sum is at or below it.
        while (x < 20 || currentAlignDistance > max_align_threshold) {

            // Only with saved initial angles is the Ramachandran preference relaxed, to level 1 at
            // pass 50 and level 2 at pass 100.
            if (save_initial_angles) {
                if (x == 50) {
                    current_rama_preference = 1;
                }
                else if (x == 100) {
                    current_rama_preference = 2;
                }
            }

            if(x < CCD_MAX_ITER) {
                if(mode == CCD_MODE_CLOSE_GAP && x % test_interval == 0) {
                    // Every test_interval passes, extrapolate the change of the
                    // sum of squared distances and give up if the threshold
                    // would not be reached within CCD_MAX_ITER passes.
                    if ((save_initial_angles || x >= 20) && (!save_initial_angles || x >= 120)) {
                        // The trend estimate starts at pass 120 with saved initial angles, after
                        // both relaxations, and at pass 20 without; a positive relaxed threshold
                        // replaces the strict one as its goal.
                        double threshold = max_align_threshold;
                        if(mode == CCD_MODE_CLOSE_GAP && max_threshold > 0.0) {
                            threshold = max_threshold;
                        }

                        // With a relaxed threshold, or when the sum changed since the last check,
                        // the trend is extrapolated; an unchanged sum under the strict threshold
                        // counts as stalled and fails.
                        if((mode == CCD_MODE_CLOSE_GAP && max_threshold > 0.0) ||
                                currentAlignDistance != last_sum_squared_distances)
                        {
                            double change_per_pass = (currentAlignDistance - last_sum_squared_distances) / test_interval;
                            // Worked example: a sum of 0.01 at pass 120 after 0.012 at pass 110
                            // gives -0.0002 per pass, and (1E-6 - (0.01 + 0.024)) / -0.0002 is
                            // about 170, below 5000, so the search continues.
                            if ((int) ((threshold - (currentAlignDistance - change_per_pass * x)) / change_per_pass) >= CCD_MAX_ITER) {
                                closure_failed = true;
                            }
                        }
                        else {
                            closure_failed = true;
                        }

                        if (closure_failed) {
                            logger.debug("**LOOP CLOSURE FAILED**: aborted after " + x + " passes " +
                                    "(sumOfSquaredDistances = " + currentAlignDistance +
                                    ", threshold = " + threshold + ").");
                            break;
                        }
                    }

                    // Saved only on check passes, so the next check measures a ten-pass change.
                    last_sum_squared_distances = currentAlignDistance;
                }
            }
            else {
                // At the pass limit the run counts as a success only when a relaxed threshold was
                // given and is met.
                if(mode == CCD_MODE_CLOSE_GAP && max_threshold > 0 && currentAlignDistance <= max_threshold) {
                    logger.debug("Success with relaxed threshold (sumOfSquaredDistances = " +
                        currentAlignDistance + ", relaxed threshold = " + max_threshold + ").");
                }
                else {
                    closure_failed = true;
                    logger.debug("**LOOP CLOSURE FAILED** (sumOfSquaredDistances = " +
                            currentAlignDistance + ", threshold = " + max_align_threshold + ").");
                }
                break;
            }

            // One CCD sweep over the flexible residues in chain order; in close-gap mode
            // begin_rigid_seg_index is the C-anchor.
            for(int j=N_anchor_index+1; j<begin_rigid_seg_index; j++) {

                // Rebuild the backbone of this residue from the current angles:
                rebuildPeptideSegment(residues, j, j, true, UNK_sidechain, rotChi);
                
                // Residue j's backbone was just rebuilt from its stored angles onto its
                // predecessor's current coordinates, so changes made to j-1 in this sweep carry
                // into j before its own angles are tuned; phi, psi and omega then follow in
                // AngleType order.
                for(AngleType angleInt : AngleType.values()) {

                    boolean rotate = true;

                    Atom n, C_alpha; // rotation axis, point on the rotation axis
                    // Each angle's axis is its bond, and the second variable holds a point on that
                    // axis whatever its name: phi runs from the predecessor's N (this residue's N)
                    // to CA, psi from CA to C1, omega from C1 to the next N.
                    if(angleInt == AngleType.Phi) {
                        n = Calc.unitVector(Calc.substract(
                                residues.get(j).atoms[AtomIndex.CA.ordinal()],
                                residues.get(j-1).atoms[AtomIndex.N.ordinal()]
                        ));
                        C_alpha = PepmakeUtil.createAtom(residues.get(j-1).atoms[AtomIndex.N.ordinal()]);
                    }
                    else if(angleInt == AngleType.Psi) {
                        n = Calc.unitVector(Calc.substract(
                                residues.get(j).atoms[AtomIndex.C1.ordinal()],
                                residues.get(j).atoms[AtomIndex.CA.ordinal()]
                        ));
                        C_alpha = PepmakeUtil.createAtom(residues.get(j).atoms[AtomIndex.CA.ordinal()]);
                    }
                    else {
                        n = Calc.unitVector(Calc.substract(
                                residues.get(j).atoms[AtomIndex.N.ordinal()],
                                residues.get(j).atoms[AtomIndex.C1.ordinal()]
                        ));
                        C_alpha = PepmakeUtil.createAtom(residues.get(j).atoms[AtomIndex.C1.ordinal()]);
                    }

                    // Find the rotation angle that best moves the
                    // alignment points toward their targets.
                    double sum_f_nyp = 0.0, sum_f_y = 0.0;
                    // Per point, r is its offset from the nearest axis point, s is perpendicular
                    // to r and to the axis, and f runs from that axis point to the target.
                    // sum_f_nyp and sum_f_y collect |r| f.s and |r| f.r_unit; the angle whose
                    // tangent is their ratio is where the sum of |r|(f.r_unit cos t + f.s sin t)
                    // has an extremum.
                    for(int k=0; k < numAlignPoints; k++) {

                        CCDAlignmentPoint alignPoint = alignPoints[k];

                        alignPoint.curr_translated = Calc.substract(alignPoint.current, C_alpha);

                        // Projection of this alignment point onto
                        // the rotation axis:
                        Atom fromOtoPointCurve = PepmakeUtil.createAtom(n);
                        PepmakeUtil.scale(fromOtoPointCurve,
                                Calc.skalarProduct(alignPoint.curr_translated, n) / Calc.skalarProduct(n, n));

                        // Point on the rotation axis closest to the alignment point:
                        alignPoint.vec_O = Calc.add(fromOtoPointCurve, C_alpha);

                        // Vector from that point to the alignment point:
                        alignPoint.vec_r = Calc.substract(alignPoint.current, alignPoint.vec_O);

                        alignPoint.vec_r_unit = Calc.unitVector(alignPoint.vec_r);

                        alignPoint.mag_r = Calc.getDistance(alignPoint.current, alignPoint.vec_O);

                        // vec_s is perpendicular to vec_r and to the axis:
                        alignPoint.vec_s = Calc.vectorProduct(alignPoint.vec_r_unit, n);

                        // Vector from the axis point to the target:
                        alignPoint.vec_f = Calc.substract(alignPoint.target, alignPoint.vec_O);

                        sum_f_nyp += Calc.skalarProduct(alignPoint.vec_f, alignPoint.vec_s) * alignPoint.mag_r;

                        sum_f_y += Calc.skalarProduct(alignPoint.vec_f, alignPoint.vec_r_unit) * alignPoint.mag_r;
                    }

                    // atan gives an angle between -pi/2 and pi/2, which may be the minimum of that
                    // sum rather than the maximum; a zero sum_f_y makes the ratio infinite and
                    // atan gives plus or minus pi/2.
                    double best_angle_diff_to_rotate = Math.atan(sum_f_nyp / sum_f_y);


                    // The angle found is between -90 and 90 degrees; check
                    // whether the opposite direction is the minimum.
                    double sign_dist_verify = 0.0;

                    for(int k=0; k < numAlignPoints; k++) {

                        CCDAlignmentPoint alignPoint = alignPoints[k];

                        // The sum evaluated at that angle. Adding pi negates it, so a negative
                        // value means the opposite angle is the maximum, and pi is added or
                        // subtracted to stay within -pi..pi.
                        sign_dist_verify += ( Math.cos(best_angle_diff_to_rotate) *
                                            Calc.skalarProduct(alignPoint.vec_f, alignPoint.vec_r_unit) *
                                            alignPoint.mag_r )  +
                                            ( Math.sin(best_angle_diff_to_rotate) *
                                            Calc.skalarProduct(alignPoint.vec_f, alignPoint.vec_s) *
                                            alignPoint.mag_r );
                    }

                    sign_dist_verify *= 2.0;

                    if(sign_dist_verify < 0.0) {
                        if(best_angle_diff_to_rotate >= 0.0)
                            best_angle_diff_to_rotate -= Math.PI;
                        else
                            best_angle_diff_to_rotate += Math.PI;
                    }

                    // Convert to degrees in [-180, 180]:
                    double angle_diff_to_rotate = best_angle_diff_to_rotate * 180.0 / Math.PI;
                    if(angle_diff_to_rotate < -180.0) { angle_diff_to_rotate += 360.0; }
                    else if(angle_diff_to_rotate > 180.0) { angle_diff_to_rotate -= 360.0; }

                    if(angleInt == AngleType.Phi) {
                        // Stored phi minus the CCD angle, wrapped into -180..180: e.g. phi -170
                        // with an angle of 30 gives -200, wrapped to 160. The Ramachandran
                        // constraints then pick the closest allowed value.
                        desired_phi = residues.get(j).phi - angle_diff_to_rotate;
                        if(desired_phi < -180) { desired_phi += 360; }
                        else if(desired_phi > 180) { desired_phi -= 360; }

                        // With saved initial angles the constraint lookup uses the segment's
                        // starting phi and psi rather than the current ones.
                        if(save_initial_angles) {
                            closest_allowed_phi = Rama.getClosestAllowedAngle(
                                    residues, j,
                                    numRes,
                                    desired_phi,
                                    AngleType.Phi,
                                    initial_segment_angles[j - N_anchor_index - 1][0],
                                    initial_segment_angles[j - N_anchor_index - 1][1],
                                    current_rama_preference);
                        }
                        else {
                            closest_allowed_phi = Rama.getClosestAllowedAngle(
                                    residues, j,
                                    numRes,
                                    desired_phi,
                                    AngleType.Phi,
                                    residues.get(j).phi,
                                    residues.get(j).psi,
                                    current_rama_preference);
                        }
                        // A tiny change is dropped; otherwise the coordinates turn by the allowed
                        // change, which differs from the CCD angle when a constraint moved the
                        // value.
                        if(Math.abs(closest_allowed_phi - residues.get(j).phi) > ANGLE_CHANGE_THRESHOLD) {
                            if(desired_phi != closest_allowed_phi) {
                                logger.trace(residues.get(j).resName + " " + j + ": constraints changed phi: " +
                                desired_phi + " --> " + closest_allowed_phi + " (original = " + residues.get(j).phi + ")");
                                logger.trace("   staring at phi = " + residues.get(j).phi + " (phiindex = " + Rama.getPhiIndex(residues.get(j).phi) +
                                                "), " + "psi = " + residues.get(j).psi + " (psiindex = " + Rama.getPsiIndex(residues.get(j).psi) + ")");
                                logger.trace("   ending at phi = " + closest_allowed_phi + " (phiindex = " + Rama.getPhiIndex(closest_allowed_phi) +
                                                "), desired_phi = " + desired_phi + " (phiindex = " + Rama.getPhiIndex(desired_phi) + ")");
                            }

                            // Rotate by the change from the current to the allowed angle:
                            angle_diff_to_rotate = closest_allowed_phi - residues.get(j).phi;

                            residues.get(j).phi = closest_allowed_phi;
                        }
                        else
                            rotate = false;
                    }
                    else if(angleInt == AngleType.Psi) {
                        double new_psi = residues.get(j).psi - angle_diff_to_rotate;
                        if(new_psi < -180) { new_psi += 360; }
                        else if(new_psi > 180) { new_psi -= 360; }
                        double closest_allowed_psi;
                        if(save_initial_angles) {
                            closest_allowed_psi = Rama.getClosestAllowedAngle(
                                    residues, j,
                                    numRes,
                                    new_psi,
                                    AngleType.Psi,
                                    initial_segment_angles[j - N_anchor_index - 1][0],
                                    initial_segment_angles[j - N_anchor_index - 1][1],
                                    current_rama_preference);
                        }
                        else {
                            closest_allowed_psi = Rama.getClosestAllowedAngle(
                                    residues, j,
                                    numRes,
                                    new_psi,
                                    AngleType.Psi,
                                    residues.get(j).phi,
                                    residues.get(j).psi,
                                    current_rama_preference);
                        }
                        if(Math.abs(closest_allowed_psi - residues.get(j).psi) > ANGLE_CHANGE_THRESHOLD) {
                            if(new_psi != closest_allowed_psi) {
                                logger.trace(residues.get(j).resName + " " + j + ": constraints changed psi: " +
                                new_psi + " --> " + closest_allowed_psi + " (original = " + residues.get(j).psi + ")");
                                logger.trace("   staring at phi = " + residues.get(j).phi + " (phiindex = " + Rama.getPhiIndex(residues.get(j).phi) +
                                                "), " + "psi = " + residues.get(j).psi + " (psiindex = " + Rama.getPsiIndex(residues.get(j).psi) + ")");
                                logger.trace("   ending at psi = " + closest_allowed_psi + " (psiindex = " + Rama.getPsiIndex(closest_allowed_psi) +
                                                "), desired_psi = " + new_psi + " (psiindex = " + Rama.getPsiIndex(new_psi) + ")");
                            }

                            // Rotate by the change from the current to the allowed angle:
                            angle_diff_to_rotate = closest_allowed_psi - residues.get(j).psi;

                            residues.get(j).psi = closest_allowed_psi;
                        }
                        else
                            rotate = false;
                    }
                    else {
                        // Set omega:
                        double new_omega = residues.get(j).omega - angle_diff_to_rotate;
                        if(new_omega < -180) {
                            new_omega += 360;
                        }
                        else if(new_omega > 180) {
                            new_omega -= 360;
                        }
                        // The omega lookup takes no phi/psi reference, so zeros are passed.
                        double closest_allowed_omega = Rama.getClosestAllowedAngle(
                                residues, j,
                                numRes,
                                new_omega,
                                AngleType.Omega,
                                0, 0, current_rama_preference);
                        if(Math.abs(closest_allowed_omega - residues.get(j).omega) > ANGLE_CHANGE_THRESHOLD) {
                            if(new_omega != closest_allowed_omega) {
                                logger.trace(residues.get(j).resName + " " + j + ": constraints changed omega: " +
                                    new_omega + " --> " + closest_allowed_omega + " (original = " + residues.get(j).omega + ")");
                            }

                            // Rotate by the change from the current to the allowed angle:
                            angle_diff_to_rotate = closest_allowed_omega - residues.get(j).omega;

                            residues.get(j).omega = closest_allowed_omega;
                        }
                        else
                            rotate = false;
                    }
                    
                    // Only this residue's backbone atoms past the axis move here: C1, N and CA2
                    // for phi, N and CA2 for psi, CA2 for omega. Later residues follow when their
                    // backbone is rebuilt on the next loop step, and O, H and side chains wait for
                    // the full rebuild at the end.
                    if (rotate) {
                        if(angleInt == AngleType.Phi) {
                            residues.get(j).atoms[AtomIndex.C1.ordinal()] = Calc.substract(
                                    residues.get(j).atoms[AtomIndex.C1.ordinal()],
                                    C_alpha
                            );
                            residues.get(j).atoms[AtomIndex.N.ordinal()] = Calc.substract(
                                    residues.get(j).atoms[AtomIndex.N.ordinal()],
                                    C_alpha
                            );
                            residues.get(j).atoms[AtomIndex.CA2.ordinal()] = Calc.substract(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()],
                                    C_alpha
                            );
                            PepmakeUtil.rotateCC(
                                    residues.get(j).atoms[AtomIndex.C1.ordinal()],
                                    n,
                                    angle_diff_to_rotate
                            );
                            PepmakeUtil.rotateCC(
                                    residues.get(j).atoms[AtomIndex.N.ordinal()],
                                    n,
                                    angle_diff_to_rotate
                            );
                            PepmakeUtil.rotateCC(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()],
                                    n,
                                    angle_diff_to_rotate
                            );
                            residues.get(j).atoms[AtomIndex.C1.ordinal()] = Calc.add(
                                    residues.get(j).atoms[AtomIndex.C1.ordinal()], 
                                    C_alpha
                            );
                            residues.get(j).atoms[AtomIndex.N.ordinal()] = Calc.add(
                                    residues.get(j).atoms[AtomIndex.N.ordinal()],
                                    C_alpha
                            );
                            residues.get(j).atoms[AtomIndex.CA2.ordinal()] = Calc.add(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()],
                                    C_alpha
                            );
                        }
                        else if(angleInt == AngleType.Psi) {
                            residues.get(j).atoms[AtomIndex.N.ordinal()] = Calc.substract(
                                    residues.get(j).atoms[AtomIndex.N.ordinal()],
                                    C_alpha
                            );
                            residues.get(j).atoms[AtomIndex.CA2.ordinal()] = Calc.substract(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()],
                                    C_alpha
                            );
                            PepmakeUtil.rotateCC(
                                    residues.get(j).atoms[AtomIndex.N.ordinal()],
                                    n, angle_diff_to_rotate
                            );
    
                            PepmakeUtil.rotateCC(residues.get(j).atoms[AtomIndex.CA2.ordinal()], n,
                                    angle_diff_to_rotate);

                            residues.get(j).atoms[AtomIndex.N.ordinal()] = Calc.add(
                                    residues.get(j).atoms[AtomIndex.N.ordinal()], C_alpha);
                            residues.get(j).atoms[AtomIndex.CA2.ordinal()] = Calc.add(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()], C_alpha);
                        }
                        else { // omega
                            residues.get(j).atoms[AtomIndex.CA2.ordinal()] = Calc.substract(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()], C_alpha);

                            PepmakeUtil.rotateCC(residues.get(j).atoms[AtomIndex.CA2.ordinal()], n,
                                    angle_diff_to_rotate);

                            residues.get(j).atoms[AtomIndex.CA2.ordinal()] = Calc.add(
                                    residues.get(j).atoms[AtomIndex.CA2.ordinal()], C_alpha);
                        }

                        // Rotate each alignment point by the same angle:
                        for(int k=0; k < numAlignPoints; k++) {
                            CCDAlignmentPoint alignPoint = alignPoints[k];
                            alignPoint.curr_translated = Calc.substract(alignPoint.current, C_alpha);
                            PepmakeUtil.rotateCC(alignPoint.curr_translated, n,
                                    angle_diff_to_rotate);
                            // Un-translate the rotated alignment point:
                            alignPoint.current = Calc.add(alignPoint.curr_translated, C_alpha);
                        }
                        
                    }
                }
            }


            // Recomputed after the sweep for the loop test.
            currentAlignDistance = 0;
            for(int i=0; i < numAlignPoints; i++) {
                double dist = Calc.getDistance(alignPoints[i].current, alignPoints[i].target);
                currentAlignDistance = currentAlignDistance + (dist * dist);
            }
            x++;
        }

        // Close-gap success rebuilds every atom from the N-anchor, up to the last residue when
        // reached_end_of_peptide is set and up to the C-anchor otherwise; on failure nothing is
        // rebuilt here, and the callers restore the segment themselves.
        if(mode == CCD_MODE_CLOSE_GAP) {
            if(!closure_failed) {
                logger.debug("Loop closed in " + x + " passes.");
                if(reached_end_of_peptide) {
                    // Rebuild the remainder of the peptide:
                    rebuildPeptideSegment(residues, N_anchor_index,
                            numRes - 1, false, UNK_sidechain, rotChi);
                }
                else {
                    // Rebuild the segment from the N-anchor to the C-anchor:
                    rebuildPeptideSegment(residues, N_anchor_index,
                            C_anchor_index, false, UNK_sidechain, rotChi);
                }
            }
        }
        else if(mode == CCD_MODE_ALIGN_HBONDS) {
            // Rebuild the segment from the N-anchor to the C-anchor:
            rebuildPeptideSegment(residues, N_anchor_index, C_anchor_index,
                                    false, UNK_sidechain, rotChi);
        }

        // In hydrogen-bond mode only reaching the pass limit makes this false, because the early
        // trend check runs in close-gap mode only.
        return !closure_failed;
    }
    
    
    
    /**
     * Rebuilds the coordinates of the residues from begin_seg_index
     * to end_seg_index that do not have a fixed position.
     *
     * @throws PepmakeException
     */
    private static void rebuildPeptideSegment(
            List<ResData> residues,
            int begin_seg_index,
            int end_seg_index,
            boolean save_initial_positions,
            boolean UNK_sidechain,
            boolean rotChi) throws PepmakeException
    {
        // Index 0 has no predecessor for nextPeptide to attach to, so a segment must start at 1 or
        // later.
        if (begin_seg_index <= 0) {
            String message = "rebuildPeptideSegment called with startIndex <= 0";
            logger.error(message);
            throw new PepmakeException(message);
        }
        else if (begin_seg_index > end_seg_index) {
            String message = "rebuildPeptideSegment called with startIndex > endIndex";
            logger.error(message);
            throw new PepmakeException(message);
        }

        // Fixed residues are skipped; the flag named UNK_sidechain here is passed on as
        // nextPeptide's adjustOmega.
        for (int j = begin_seg_index; j <= end_seg_index; j++) {
            ResData currRes = residues.get(j);
            // If coordinates are already set from a PDB input
            // file, then don't try to assign new coordinates.
            if (!residues.get(j).fixed_position) {
                // save_initial_positions true means a backbone-only rebuild, as used inside each
                // CCD sweep.
                if (save_initial_positions) {
                    // Set backbone coordinates only:
                    nextPeptide(currRes, j, residues, true, UNK_sidechain, rotChi);
                }
                else {
                    // Set all coordinates:
                    nextPeptide(currRes, j, residues, false, UNK_sidechain, rotChi);
                }
            }
        }
    }

    
    /**
     * Reads intended backbone hydrogen bonds into the residues' two acceptor and two donor slots,
     * storing list indices of the partners; each line contributes at most one bond, from its first
     * two numbers.
     */
    private static void parseHbondsFile(
            File hbondsFile,
            List<ResData> residues,
            int numRes) throws IOException, PepmakeException
    {   
        // Reassigned on each line before use; they never carry values from one line into the next
        // bond.
        int acceptorResId = RESIDUE_ID_NOT_AVAILABLE;
        int donorResId = RESIDUE_ID_NOT_AVAILABLE;
        
        // Initialize the H-bond partners to -1 (no partner):
        for (int i = 0; i < numRes; i++) {
            // Resets both acceptor and both donor slots of every residue to no partner.
            for (int j = 0; j < 2; j++) {
                residues.get(i).hbonds_intended_acc[j].partner = -1;
                residues.get(i).hbonds_intended_acc[j].distance = -1;
                residues.get(i).hbonds_intended_don[j].partner = -1;
                residues.get(i).hbonds_intended_don[j].distance = -1;
            }
        }

        // Parse the H-bonds list file
        BufferedReader in = new BufferedReader(new FileReader(hbondsFile));
        try {
        String inputLine = null;
        while ((inputLine = in.readLine()) != null) {
            // Strip comments; the trailing space ends a number at the end of the line.
            String s = inputLine.replaceAll("#.*$", "") + " ";
            
            boolean gotAcceptor = false;
            boolean gotDonor = false;
            int encounteredNumberIndex = -1;
            // Scans for the start of a number, a digit or a sign directly followed by a digit; the
            // trailing space added above guarantees charAt(i + 1) exists and that a number at the
            // line's end is followed by a non-digit.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (encounteredNumberIndex == -1) {
                    if ((c >= '0' && c <= '9') ||
                            ((c == '-' || c == '+') && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9'))
                    {
                        encounteredNumberIndex = i;
                    }
                }
                else if (c < '0' || c > '9') {
                    int number = -1;
                    // The integer comes from the first whitespace-separated token from the start
                    // position that parses; e.g. in "LEU 9 ARG 34 " the scan starts at 9, ends at
                    // the following space, and parses 9.
                    String[] numbers = s.substring(encounteredNumberIndex).split("\\s+");
                    for (int j = 0; j < numbers.length; j++) {
                        try { number = Integer.parseInt(numbers[j]); }
                        catch (NumberFormatException e) {
                            encounteredNumberIndex = -1;
                            continue;
                        }
                        break;
                    }
                    if (number == -1) {
                        encounteredNumberIndex = -1;
                    }
                    // The first number on the line is the acceptor ID and the second the donor ID;
                    // the scan stops once both are found.
                    if (!gotAcceptor) {
                        acceptorResId = number;
                        gotAcceptor = true;
                        encounteredNumberIndex = -1;
                    }
                    else {
                        donorResId = number;
                        gotDonor = true;
                        break;
                    }
                }
            }
            // A line with fewer than two numbers, such as a comment-only line, records nothing.
            if (gotDonor) {
                int acceptorResIndex = -1;
                int donorResIndex = -1;
                // IDs become list indices by first match, and the stored partners are those
                // indices, not the IDs.
                for (int k = 0; k < numRes; k++) {
                    if (residues.get(k).id == acceptorResId) {
                        acceptorResIndex = k;
                        break;
                    }
                }
                for (int k = 0; k < numRes; k++) {
                    if (residues.get(k).id == donorResId) {
                        donorResIndex = k;
                        break;
                    }
                }
                if (acceptorResIndex != -1 && donorResIndex != -1) {
                    
                    // Record the intended H bond:
                    int y;
                    // Each residue has two acceptor and two donor slots; a third bond in the same
                    // role throws.
                    for (y = 0; y < 2; y++) {
                        if (residues.get(acceptorResIndex).hbonds_intended_acc[y].partner == -1) {
                            residues.get(acceptorResIndex).hbonds_intended_acc[y].partner = donorResIndex;
                            break;
                        }
                        else if (y == 1) {
                            // Both acceptor slots are already used:
                            String message = "A single residue cannot be the acceptor of more than 2 hydrogen bonds. Problem in hydrogen bonds file. Problem residue ID is " + acceptorResId;
                            logger.error(message);
                            throw new PepmakeException(message);
                        }
                    }
                    for (y = 0; y < 2; y++) {
                        if (residues.get(donorResIndex).hbonds_intended_don[y].partner == -1) {
                            residues.get(donorResIndex).hbonds_intended_don[y].partner = acceptorResIndex;
                            break;
                        }
                        else if (y == 1) {
                            // Both donor slots are already used:
                            String message = "A single residue cannot be the donor in more than 2 hydrogen bonds. Problem in hydrogen bonds file. Problem residue ID is " + donorResId;
                            logger.error(message);
                            throw new PepmakeException(message);
                        }
                    }
                    
                }
                else {
                    // A bond naming an ID not present in the peptide stops the parse.
                    String message = "Hydrogen bond in hydrogen bonds file uses residue IDs that do not exist in the peptide. Acceptor residue ID " + acceptorResId + ", Donor residue ID " + donorResId;
                    logger.error(message);
                    throw new PepmakeException(message);
                }
            }
        }
        }
        finally {
            // Closed in finally even when a line throws.
            in.close();
        }
    }
    
    
    /**
     * Finds runs of residues with intended hydrogen bonds, a run ending at two consecutive
     * residues without one or at the chain end. For each run, CCD on up to seven residues before
     * it moves the run toward its bond partners, and a second CCD on the residues after it pulls
     * the following C-anchor back to where it was. A run opening within the first seven residues
     * flexes the residues after it instead, and runs touching a fixed residue are skipped.
     */
    private static void alignBetaSheets1(List<ResData> residues, int numRes, 
            boolean UNK_sidechain, boolean rotChi) throws PepmakeException, StructureException
    {
        // N_anchor_index and begin_rigid_seg_index are set when a run opens and read when it
        // closes.
        int N_anchor_index = -1;
        int second_N_anchor_index = -1;
        boolean in_segment = false;
        boolean segment_at_beginning = false;
        boolean reached_end_of_peptide = false;
        int begin_rigid_seg_index = -1;
        // Number of consecutive residues without an intended hydrogen bond:
        int new_gap = 0;

        // Placeholders for the three close-gap targets, which hydrogen-bond mode does not read.
        AtomImpl dummy_atom = new AtomImpl();

        // C-anchor CA, C1 and N before the alignment; the second CCD run uses them as targets.
        Atom good_C_anchor_CA = null;
        Atom good_C_anchor_C1 = null;
        Atom good_C_anchor_N = null;

        // Angles of the two flexible regions (slots 0 to 6 and 7 to 13):
        double[][] original_residue_angles = new double[2 * HBOND_ALIGN_FLEXIBLE_REGION_LENGTH][];
        // Rows 0 to 6 hold the flexible residues before the run, rows 7 to 13 those after it.
        for (int i = 0; i < 2 * HBOND_ALIGN_FLEXIBLE_REGION_LENGTH; i++) {
            original_residue_angles[i] = new double[3];
        }

        for(int i=0; i<numRes; i++) {

            if(residueHasIntendedHbond(residues, i)) {
                if(!in_segment) {
                    // A new segment with intended hydrogen bonds starts here:
                    in_segment = true;
                    // A run opening at index 7 or lower has too little room before it, so its
                    // flexible region goes after it instead.
                    if(i <= HBOND_ALIGN_FLEXIBLE_REGION_LENGTH) {
                        segment_at_beginning = true;
                    }
                    else {
                        // A short gap since the previous run puts the N-anchor on that run's last
                        // residue; a long one allows seven flexible residues: a run at 20 after a
                        // gap of 3 gives N-anchor 16, after a gap of 10 gives 12.
                        if(new_gap < HBOND_ALIGN_FLEXIBLE_REGION_LENGTH) {
                            N_anchor_index = i - new_gap - 1;
                        }
                        else {
                            N_anchor_index = i - HBOND_ALIGN_FLEXIBLE_REGION_LENGTH - 1;
                        }
                        if(N_anchor_index < 1) {
                            N_anchor_index = 1;
                        }
                        begin_rigid_seg_index = i;
                    }
                }
                // Any bonded residue resets the gap count, so a single unbonded residue does not
                // end a run.
                new_gap = 0;
            }
            else {
                new_gap++;
            }

            // The segment ends at a gap longer than MAX_GAP_ALONG_BETA_STRAND
            // or at the end of the peptide:
            if(in_segment && (new_gap > MAX_GAP_ALONG_BETA_STRAND || i == numRes - 1)) {
                // When a run ends at a gap, i is new_gap past its last bonded residue, so i -
                // new_gap is that residue; e.g. a last bond at 30 closes the run at i = 32.
                int C_anchor_index;
                int begin_HB_index;
                int end_HB_index;

                if(segment_at_beginning) {
                    // The flexible region runs from the run's last residue for at most eight
                    // residues, or to just before the next bonded residue found sooner; everything
                    // after the run moves, so the C-anchor is the chain's last residue.
                    N_anchor_index = i - new_gap;
                    begin_rigid_seg_index = Math.min(N_anchor_index + HBOND_ALIGN_FLEXIBLE_REGION_LENGTH + 1,
                            numRes - 1);
                    for(int k=1; k < HBOND_ALIGN_FLEXIBLE_REGION_LENGTH - new_gap && i + k < numRes; k++) {
                        if(residueHasIntendedHbond(residues, i + k)) {
                            begin_rigid_seg_index = i + k;
                            break;
                        }
                    }
                    C_anchor_index = numRes - 1;
                    begin_HB_index = 0;
                    end_HB_index = N_anchor_index;
                }
                else {
                    // The C-anchor is eight residues past the run's last bonded residue, or the
                    // next bonded residue if that comes sooner; e.g. a last bond at 30 gives 38.
                    // If that is past the chain end, the last residue is used and no second
                    // closure follows.
                    C_anchor_index = i - new_gap + HBOND_ALIGN_FLEXIBLE_REGION_LENGTH + 1;
                    if(C_anchor_index <= numRes - 1) {
                        for(int k=1; k < HBOND_ALIGN_FLEXIBLE_REGION_LENGTH - new_gap; k++) {
                            if(residueHasIntendedHbond(residues, i + k)) {
                                C_anchor_index = i + k;
                                break;
                            }
                        }
                    }
                    else {
                        reached_end_of_peptide = true;
                        C_anchor_index = numRes - 1;
                    }
                    begin_HB_index = begin_rigid_seg_index;
                    end_HB_index = C_anchor_index;
                }

                // Skip the segment if any residue in it has a fixed position:
                boolean segAllFlexible = true;
                // Anchors included: a fixed residue anywhere from the N-anchor to the C-anchor
                // skips the run.
                for(int k=N_anchor_index; k<=C_anchor_index; k++) {
                    if(residues.get(k).fixed_position) { segAllFlexible = false; break; }
                }

                if(segAllFlexible) {
                    logger.debug("");
                    logger.debug("-------------------------- New segment --------------------------");
                    logger.debug("Segment: N_anchor_index = " + N_anchor_index +
                            ", C_anchor_index = " + C_anchor_index + ", begin_rigid_seg_index = " + begin_rigid_seg_index);
                    logger.debug("Segment: N-anchor = " + residues.get(N_anchor_index).resName + " " + residues.get(N_anchor_index).id +
                            ", C-anchor = " + residues.get(C_anchor_index).resName + " " + residues.get(C_anchor_index).id +
                            ", begin_rigid_seg = " + residues.get(begin_rigid_seg_index).resName + " " + residues.get(begin_rigid_seg_index).id);

                    // second_N_anchor_index is the run's last bonded residue, and the C-anchor's
                    // position before the alignment becomes the target of the second closure.
                    if(!reached_end_of_peptide && !segment_at_beginning) {
                        // Save the C-anchor position for the second gap closure:
                        second_N_anchor_index = i - new_gap;
                        good_C_anchor_CA = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.CA.ordinal()]);
                        good_C_anchor_C1 = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.C1.ordinal()]);
                        good_C_anchor_N = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.N.ordinal()]);
                    }

                    // Slots 0 to 6 for phi, psi, and omega:
                    for(int k=N_anchor_index+1; k < begin_rigid_seg_index; k++) {
                        // e.g. N-anchor 12 puts residue 13 in row 0.
                        int slot = k - N_anchor_index - 1;
                        original_residue_angles[slot][0] = residues.get(k).phi;
                        original_residue_angles[slot][1] = residues.get(k).psi;
                        original_residue_angles[slot][2] = residues.get(k).omega;
                    }

                    if(!reached_end_of_peptide && !segment_at_beginning) {
                        // Slots 7 to 13 for phi, psi, and omega:
                        for(int k=second_N_anchor_index+1; k<C_anchor_index; k++) {
                            // e.g. second N-anchor 30 puts residue 31 in row 7.
                            int slot = k - (second_N_anchor_index+1) + HBOND_ALIGN_FLEXIBLE_REGION_LENGTH;
                            original_residue_angles[slot][0] = residues.get(k).phi;
                            original_residue_angles[slot][1] = residues.get(k).psi;
                            original_residue_angles[slot][2] = residues.get(k).omega;
                        }
                    }

                    // Align the hydrogen bonds:
                    if (!adjustSegmentCCD(residues, numRes, N_anchor_index, C_anchor_index, false,
                            original_residue_angles, CCD_MODE_ALIGN_HBONDS, dummy_atom, dummy_atom, dummy_atom,
                            0.0, true, begin_rigid_seg_index, begin_HB_index, end_HB_index, UNK_sidechain, rotChi))
                    {
                        // A partial alignment is kept; only a failed second closure below undoes
                        // it.
                        logger.debug("Hydrogen bonds not aligned below threshold, but we will use what was aligned anyway.");
                    }

                    if(!reached_end_of_peptide && !segment_at_beginning) {

                        logger.debug("");
                        logger.debug("Segment: second_N_anchor_index = " + second_N_anchor_index +
                                ", C_anchor_index = " + C_anchor_index);
                        logger.debug("Segment: second N-anchor = " + residues.get(second_N_anchor_index).resName +
                                " " + residues.get(second_N_anchor_index).id + ", C-anchor = " +
                                residues.get(C_anchor_index).resName + " " + residues.get(C_anchor_index).id);

                        // Close the gap that the alignment opened at the C-anchor:
                        boolean ccd_result = adjustSegmentCCD(residues, numRes, second_N_anchor_index,
                                C_anchor_index, true,
                                Arrays.copyOfRange(original_residue_angles,
                                        HBOND_ALIGN_FLEXIBLE_REGION_LENGTH, original_residue_angles.length),
                                CCD_MODE_CLOSE_GAP,
                                good_C_anchor_CA, good_C_anchor_C1, good_C_anchor_N, 0.0, true,
                                0, 0, 0, UNK_sidechain, rotChi);

                        // The second closure uses rows 7 to 13 as its starting angles and, because
                        // reached_end_of_peptide is true, a success rebuilds from the second
                        // N-anchor to the chain end.
                        if(!ccd_result) {
                            logger.debug("** Gap closure failed! ** " +
                                    "Segment will be restored to state before hydrogen bond alignment.");
                        }

                        // On failure both regions get their saved angles back and the residues
                        // from N-anchor to C-anchor are rebuilt in full.
                        if(!ccd_result) {
                            // Restore data to original state:
                            for(int k=N_anchor_index+1; k<begin_rigid_seg_index; k++) {
                                int slot = k - N_anchor_index - 1;
                                residues.get(k).phi = original_residue_angles[slot][0];
                                residues.get(k).psi = original_residue_angles[slot][1];
                                residues.get(k).omega = original_residue_angles[slot][2];
                            }

                            for(int k=second_N_anchor_index+1; k<C_anchor_index; k++) {
                                int slot = k - (second_N_anchor_index+1) + HBOND_ALIGN_FLEXIBLE_REGION_LENGTH;
                                residues.get(k).phi = original_residue_angles[slot][0];
                                residues.get(k).psi = original_residue_angles[slot][1];
                                residues.get(k).omega = original_residue_angles[slot][2];
                            }

                            rebuildPeptideSegment(residues, N_anchor_index, C_anchor_index, false, UNK_sidechain, rotChi);
                        }
                    }
                }

                // Run state is cleared so the next bonded residue opens a new run.
                in_segment = false;
                segment_at_beginning = false;
                reached_end_of_peptide = false;
            }
        }
    }

    
    /**
     * True when any of the residue's two acceptor or two donor slots names a partner; relies on
     * parseHbondsFile having reset the unused slots to -1.
     */
    private static boolean residueHasIntendedHbond(List<ResData> residues, int i) {
        for (int m = 0; m < 2; m++) {
            if (residues.get(i).hbonds_intended_acc[m].partner != -1) {
                return true;
            }
            if (residues.get(i).hbonds_intended_don[m].partner != -1) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * Fix any grossly incorrect torsion angles (phi, psi, omega)
     * by adjusting them to the closest point in Ramachandran space where they
     * will be allowed.
     * 
     * @param residues
     * @param numRes
     * @param gapResiduesPreferenceMaps
     * @param UNK_sidechain
     * @param rotChi
     */
    private static void repairAngles(List<ResData> residues, int numRes, String gapResiduesPreferenceMaps,
            boolean UNK_sidechain, boolean rotChi) throws PepmakeException, StructureException {
        
        // Counters for the summary logged at the end.
        int num_tot = 0, num_rama2 = 0, num_rama3 = 0, num_attempted = 0;

        for (int j = 0; j < numRes; j++) {

            double residue_omega = residues.get(j).omega;

            // Ramachandran score of the residue's phi and psi; a value below 3 makes it a repair
            // candidate.
            int phi_psi_score = Rama.lookupRamaScore(residues, j, numRes);

            // Omega is close to trans or cis:
            boolean hard_flag = (residue_omega >= 170.0 || residue_omega <= -170.0 ||
                    (residue_omega <= 10.0 && residue_omega >= -10.0));

            // A residue is repaired when omega is off both the trans and cis bands or its phi/psi
            // score is below 3, and, with a preference map, only when marked 'C'; e.g. omega 175
            // with score 3 is left alone, while omega 120 is repaired.
            if ((!hard_flag || phi_psi_score < 3) &&
                    (gapResiduesPreferenceMaps == null || gapResiduesPreferenceMaps.charAt(j) == 'C'))
            {
                // The first two residues cannot lie inside a segment whose N-anchor is at index 1
                // or above, so their angles are corrected directly and the whole peptide is
                // rebuilt with buildPeptide.
                if (j <= 1 && (j != 1 || gapResiduesPreferenceMaps == null || gapResiduesPreferenceMaps.charAt(0) == 'C')) {
                    setCorrectedAngles(residues, numRes, j, j, 3);
                    buildPeptide(residues, numRes, UNK_sidechain, rotChi);
                }
                else if (j != numRes - 1) {
                    int N_anchor_index;
                    int C_anchor_index;

                    // A segment runs from j - 1 to j + 6: 8 residues including both anchors. Near
                    // the end it is shifted to finish at the last residue. Example: j = 10 gives 9
                    // to 16; with 12 residues and j = 8 it gives 4 to 11. On a chain of fewer than
                    // 9 residues the N-anchor stays at 1, as a segment cannot start at 0.
                    if (j + CCD_SEG_LENGTH - 2 < numRes) {
                        N_anchor_index = j - 1;
                        C_anchor_index = j + CCD_SEG_LENGTH - 2;
                    }
                    else {
                        C_anchor_index = numRes - 1;
                        N_anchor_index = Math.max(1, numRes - CCD_SEG_LENGTH);
                    }

                    // With a preference map the segment ends at the first residue after j not
                    // marked 'C', and the N-anchor may move to the nearest unmarked residue within
                    // that many steps back from j-1. E.g. j 10, anchors 9 and 16 and residue 13
                    // unmarked give C-anchor 13, with N-anchor staying 9 unless residue 9, 8 or 7
                    // is unmarked.
                    if (gapResiduesPreferenceMaps != null) {
                        // End the segment before the next residue that is not 'C':
                        int x = C_anchor_index;
                        for (int p = j + 1; p < C_anchor_index; p++) {
                            if (gapResiduesPreferenceMaps.charAt(p) != 'C') {
                                x = p;
                                break;
                            }
                        }
                        if (x < C_anchor_index) {
                            int new_N_anchor_index = N_anchor_index;
                            for (int p = j - 1; p > 0 && p > N_anchor_index - (C_anchor_index - x); p--) {
                                if (gapResiduesPreferenceMaps.charAt(p) != 'C') {
                                    new_N_anchor_index = p;
                                    break;
                                }
                            }
                            N_anchor_index = new_N_anchor_index;
                            C_anchor_index = x;
                        }
                    }

                    // Free residues from N-anchor+1 through the C-anchor are required, plus at
                    // least 4 residues counting both anchors: anchors 9 and 11 are too short.
                    boolean newSegment = true;
                    for (int k = N_anchor_index + 1; k <= C_anchor_index; k++) {
                        if (residues.get(k).fixed_position) { newSegment = false; break; }
                    }
                    if (C_anchor_index - N_anchor_index + 1 < MIN_CCD_SEG_LENGTH) { newSegment = false; }

                    if (newSegment) {
                        num_attempted++;

                        // Tries preference level 3 first and falls back to 2; a segment failing
                        // both keeps its original angles, which modifySegmentAngles restores.
                        if (modifySegmentAngles(residues, numRes, N_anchor_index, C_anchor_index, 3,
                                ModifySegMode.REPAIR, null, UNK_sidechain, rotChi))
                        {
                            num_rama3++;
                            num_tot++;
                        }
                        else if (modifySegmentAngles(residues, numRes, N_anchor_index, C_anchor_index, 2,
                                ModifySegMode.REPAIR, null, UNK_sidechain, rotChi))
                        {
                            num_rama2++;
                            num_tot++;
                        }
                    }
                }
                else {
                    // Last residue:
                    setCorrectedAngles(residues, numRes, j, j, 3);
                    // The last residue has nothing after it to hold in place, so its angles are
                    // corrected directly and only it is rebuilt.
                    rebuildPeptideSegment(residues, j, numRes - 1, false, UNK_sidechain, rotChi);
                }
            }
        }
        logger.debug("Angle repair: Closed " + num_tot + " of " + num_attempted +
                " segments (" + num_rama2 + " closed with Rama 2, " +
                num_rama3 + " closed with Rama 3).");
    }
    
    
    
    /**
     * Sets angles from start_index to end_index to the
     * closest allowed Rama map value at the indicated
     * Rama map preference level (ramaPref), and moves
     * omega toward trans or cis.
     * 
     * @param residues
     * @param numRes
     * @param start_index
     * @param end_index
     * @param ramaPref
     */
    private static void setCorrectedAngles(List<ResData> residues, int numRes, 
            int start_index, int end_index, int ramaPref)
    {
        int i;
        double new_phi, new_psi;

        logger.debug("Fixing angles for segment:");
        for(i=start_index; i<=end_index; i++) {

            
            // Rama supplies the closest allowed (phi, psi) pair at level ramaPref.
            double[] angles = Rama.findClosestAllowedPhiPsiPair(residues, i,
                    numRes, ramaPref);

            new_phi = angles[0];
            new_psi = angles[1];

            if(new_phi != residues.get(i).phi || new_psi != residues.get(i).psi) {
                logger.debug(residues.get(i).resName+" "+i+": fixing phi and psi: (" + residues.get(i).phi +
                    ", " + residues.get(i).psi + ") --> (" + new_phi + ", " + new_psi + ")");
                logger.debug("   indices: (" + Rama.getPhiIndex(residues.get(i).phi) +
                    ", " + Rama.getPsiIndex(residues.get(i).psi) + ") --> (" +
                    Rama.getPhiIndex(new_phi) + ", " + Rama.getPsiIndex(new_psi) + ")");
            }

            residues.get(i).phi = new_phi;
            residues.get(i).psi = new_psi;
            
            double residue_omega = residues.get(i).omega;
            double old_omega = residue_omega;
            
            // Wraps into -180..180 once, e.g. 200 becomes -160.
            if (residue_omega < -180) {
                residue_omega += 360;
            }
            else if (residue_omega > 180) {
                residue_omega -= 360;
            }

            // fix the omega angle
            if (residue_omega < 170.0 && residue_omega >= 90.0) {
                // omega = trans+
                residue_omega = 171.0;
            }
            else if (residue_omega > -170.0 && residue_omega <= -90.0) {
                // omega = trans-
                residue_omega = -171.0;
            }
            else if( residue_omega > 10.0 && residue_omega <= 90.0) {
                // omega = cis+
                residue_omega = 9.0;
            }
            else if (residue_omega < -10.0 && residue_omega >= -90.0) {
                // omega = cis-
                residue_omega = -9.0;
            }

            // Omega snaps to the near edge of the trans or cis band: [90,170) to 171, (-170,-90]
            // to -171, (10,90] to 9, [-90,-10) to -9, while values of magnitude 170 or more or
            // within 10 of 0 only get the wrap. E.g. 120 becomes 171, -45 becomes -9, and 200
            // wraps to -160 and becomes -171; a wrap-only change is logged too.
            if (residue_omega != residues.get(i).omega) {
                logger.debug(residues.get(i).resName + " " + i + ": fixing omega: " +
                old_omega + " --> " + residue_omega);
            }

            residues.get(i).omega = residue_omega;
        }
    }
    
    /**
     * Changes the angles of the residues strictly between the anchors by mode (corrected, one
     * redrawn at random, or copied from given values), rebuilds their backbone and runs close-gap
     * CCD to bring the C-anchor's CA, C1 and N back to where they were. On success the chain is
     * rebuilt from the N-anchor to its end; on failure the original angles are restored, the
     * segment is rebuilt, and false is returned.
     */
    private static boolean modifySegmentAngles(
            List<ResData> residues,
            int numRes,
            int N_anchor_index,
            int C_anchor_index,
            int ramaPref,
            ModifySegMode mode,
            List<ResConstraint> router_residue_constraints,
            boolean UNK_sidechain,
            boolean rotChi) throws PepmakeException, StructureException
    {

        int j, n;

        // Set this to true to log the C-anchor coordinates after restoring.
        boolean debug = false;

        // The C-anchor positions before any change; they become the CCD targets.
        Atom good_C_anchor_C_python = null, good_C_anchor_N_python_next = null, good_C_anchor_C_alpha = null;
        double original_seg_angles[][] = null;

        logger.debug("Adjusting residues with indices " + N_anchor_index + " to " + C_anchor_index + ":");

        // Save the state of the whole segment:
        original_seg_angles = new double[C_anchor_index - N_anchor_index - 1][];
        // One row per residue between the anchors: anchors 9 and 16 give rows 0 to 5 for residues
        // 10 to 15.
        for(n=0; n<C_anchor_index - N_anchor_index - 1; n++) {
            original_seg_angles[n] = new double[3];
        }
        for(j=N_anchor_index+1; j<C_anchor_index; j++) {
            original_seg_angles[j - N_anchor_index - 1][0] = residues.get(j).phi;
            original_seg_angles[j - N_anchor_index - 1][1] = residues.get(j).psi;
            original_seg_angles[j - N_anchor_index - 1][2] = residues.get(j).omega;
        }

        // Save the positions of the CA, C, and N atoms of the C-anchor
        // residue, which adjustSegmentCCD() will target:
        good_C_anchor_C_alpha = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.CA.ordinal()]);
        good_C_anchor_C_python = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.C1.ordinal()]);
        good_C_anchor_N_python_next = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.N.ordinal()]);


        if(mode == ModifySegMode.REPAIR) {
            // Corrects every residue between the anchors at level ramaPref.
            setCorrectedAngles(residues, numRes, N_anchor_index+1, C_anchor_index-1, ramaPref);
        }
        else if(mode == ModifySegMode.MUTATE) {

            // Mutation changes residue N-anchor+1, so at least one residue must lie between the
            // anchors.
            if(N_anchor_index + 1 >= C_anchor_index) {
                String message = "N_anchor_index + 1 >= C_anchor_index in modifySegmentAngles() in pepmake.c.";
                logger.error(message);
                throw new PepmakeException(message);
            }

            // Pick which angle to mutate:
            double x = Math.random() * 3;

            // x is uniform in [0,3), so phi, psi and omega each have a one-in-three chance of
            // being redrawn within the residue's interval; router_residue_constraints is indexed
            // by residue index and must be non-null here.
            j = N_anchor_index + 1;

            if(x < 1) {
                // Set phi
                residues.get(j).phi = Rama.getRandomAngleInInterval(
                        router_residue_constraints.get(j).phi_min,
                        router_residue_constraints.get(j).phi_max);
            }
            else if(x < 2) {
                // Set psi
                residues.get(j).psi = Rama.getRandomAngleInInterval(
                        router_residue_constraints.get(j).psi_min,
                        router_residue_constraints.get(j).psi_max);
            }
            else {
                // Set omega
                residues.get(j).omega = Rama.getRandomAngleInInterval(
                        router_residue_constraints.get(j).omega_min,
                        router_residue_constraints.get(j).omega_max);
            }
        }
        else if(mode == ModifySegMode.PREDITOR) {
            // Copies each given angle; -666 marks one that was not given and keeps the current
            // value.
            for(j=N_anchor_index+1; j<C_anchor_index; j++) {

                // Use the preditor angles that were given:
                if(router_residue_constraints.get(j).phi_preditor != PREDITOR_ANGLE_NA) {
                    residues.get(j).phi = router_residue_constraints.get(j).phi_preditor;
                }
                if(router_residue_constraints.get(j).psi_preditor != PREDITOR_ANGLE_NA) {
                    residues.get(j).psi = router_residue_constraints.get(j).psi_preditor;
                }
                if(router_residue_constraints.get(j).omega_preditor != PREDITOR_ANGLE_NA) {
                    residues.get(j).omega = router_residue_constraints.get(j).omega_preditor;
                }
            }
        }
        else {
            String message = "Invalid value for 'mode' parameter in modifySegmentAngles() in pepmake.c.";
            logger.error(message);
            throw new PepmakeException(message);
        }


        // Save the state of the segment after modifying:
        double current_seg_angles[][] = new double[C_anchor_index - N_anchor_index - 1][];
        for(n=0; n<C_anchor_index - N_anchor_index - 1; n++) {
            current_seg_angles[n] = new double[3];
        }
        for(j=N_anchor_index+1; j<C_anchor_index; j++) {
            current_seg_angles[j - N_anchor_index - 1][0] = residues.get(j).phi;
            current_seg_angles[j - N_anchor_index - 1][1] = residues.get(j).psi;
            current_seg_angles[j - N_anchor_index - 1][2] = residues.get(j).omega;
        }


        logger.debug("------------ Beginning loop closure ------------");

        // Backbone-only rebuild from the N-anchor so the new angles take effect before CCD; the
        // C-anchor moves with it, away from the saved targets.
        rebuildPeptideSegment(residues, N_anchor_index, C_anchor_index, true, UNK_sidechain, rotChi);
        
        // reached_end_of_peptide true makes a successful closure rebuild every atom from the
        // N-anchor to the last residue.
        boolean ccd_result = adjustSegmentCCD(
                residues, numRes, N_anchor_index, C_anchor_index, false, 
                current_seg_angles, CCD_MODE_CLOSE_GAP, good_C_anchor_C_alpha,
                good_C_anchor_C_python, good_C_anchor_N_python_next, 0, 
                true, 0, 0, 0, UNK_sidechain, rotChi);

        if(!ccd_result) {
            logger.debug("Restoring original angles yields C-terminal coordinates as follows:");

            // Restore the original angles:
            for(j=N_anchor_index+1; j<C_anchor_index; j++) {
                int index = j - N_anchor_index - 1;
                residues.get(j).phi = original_seg_angles[index][0];
                residues.get(j).psi = original_seg_angles[index][1];
                residues.get(j).omega = original_seg_angles[index][2];
            }

            // Full rebuild from the original angles, covering the N-anchor through the C-anchor.
            rebuildPeptideSegment(residues, N_anchor_index, C_anchor_index, false, UNK_sidechain, rotChi);


            if(debug) {
                Atom c_alpha = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.CA.ordinal()]);
                Atom c_python = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.C1.ordinal()]);
                Atom n_python_next = PepmakeUtil.createAtom(residues.get(C_anchor_index).atoms[AtomIndex.N.ordinal()]);

                double restored_sum_distances = Calc.getDistance(c_alpha, good_C_anchor_C_alpha)*Calc.getDistance(c_alpha, good_C_anchor_C_alpha) +
                                Calc.getDistance(c_python, good_C_anchor_C_python)*Calc.getDistance(c_python, good_C_anchor_C_python) +
                                Calc.getDistance(n_python_next, good_C_anchor_N_python_next)*Calc.getDistance(n_python_next, good_C_anchor_N_python_next);

                StringBuilder buff1 = new StringBuilder();
                buff1.append("curr: (" + c_alpha.getX() + ", " + c_alpha.getY() + ", " + c_alpha.getZ() + "), ");
                buff1.append("(" + c_python.getX() + ", " + c_python.getY() + ", " + c_python.getZ() + "), ");
                buff1.append("(" + n_python_next.getX() + ", " + n_python_next.getY() + ", " + n_python_next.getZ() + ")");
                logger.debug(buff1.toString());

                logger.debug("Restored sumOfSquaredDistances = " + restored_sum_distances);
            }
        }

        return ccd_result;
    }

    

    /**
     * Writes one ATOM record per present atom (X != -1E06), residue by residue in the order N, CA,
     * C, O, CB, side-chain heavy atoms, amide and alpha hydrogens, side-chain hydrogens, then a
     * TER record after the last residue. Atom names come from each residue's four-character names
     * array, and serial numbers count up across all records, TER included.
     */
    private void printPDBAtoms(File outputFilePDB,
                               List<ResData> residues,
                               int numRes,
                               boolean UNK_sidechain) throws FileNotFoundException
    {
        // Creates or truncates the output file, throwing FileNotFoundException when it cannot be
        // opened.
        PrintWriter out = new PrintWriter(outputFilePDB);
        int serial_num = 1;

        ResData residue, next_residue, prev_residue;

        // The N-terminal N of the first residue:
        residue = residues.get(0);
        // Only the first residue's N comes from its own Np slot; each later N is written at the
        // end of the residue before it.
        if (residue.atoms[AtomIndex.Np.ordinal()].getX() != -1E06) {
            out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                       serial_num++, residue.names[AtomIndex.Np.ordinal()], residue.resName, residue.id,
                       residue.atoms[AtomIndex.Np.ordinal()].getX(), residue.atoms[AtomIndex.Np.ordinal()].getY(), residue.atoms[AtomIndex.Np.ordinal()].getZ());
        }

        for(int j=0; j<numRes; j++) {

            residue = residues.get(j);

            if(j<=0) { prev_residue = null; }
            else { prev_residue = residues.get(j-1); }

            if(j>=numRes-1) { next_residue = null; }
            else { next_residue = residues.get(j+1); }

            if(residue.atoms[AtomIndex.CA.ordinal()].getX() != -1E06) {

                out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                           serial_num++, residue.names[AtomIndex.CA.ordinal()], residue.resName,residue.id,
                           residue.atoms[AtomIndex.CA.ordinal()].getX(), residue.atoms[AtomIndex.CA.ordinal()].getY(), residue.atoms[AtomIndex.CA.ordinal()].getZ());
            }
            if(residue.atoms[AtomIndex.C1.ordinal()].getX() != -1E06) {

                out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                           serial_num++, residue.names[AtomIndex.C1.ordinal()], residue.resName,residue.id,
                           residue.atoms[AtomIndex.C1.ordinal()].getX(), residue.atoms[AtomIndex.C1.ordinal()].getY(), residue.atoms[AtomIndex.C1.ordinal()].getZ());
            }

            if(residue.atoms[AtomIndex.O.ordinal()].getX() != -1E06) {

                out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                           serial_num++, residue.names[AtomIndex.O.ordinal()], residue.resName, residue.id,
                           residue.atoms[AtomIndex.O.ordinal()].getX(), residue.atoms[AtomIndex.O.ordinal()].getY(), residue.atoms[AtomIndex.O.ordinal()].getZ());
            }

            // Glycine has no CB.
            if("GLY".equals(residue.resName) == false) {
                if(residue.atoms[AtomIndex.CB.ordinal()].getX() != -1E06) {

                    out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                               serial_num++, residue.names[AtomIndex.CB.ordinal()], residue.resName,residue.id,
                               residue.atoms[AtomIndex.CB.ordinal()].getX(), residue.atoms[AtomIndex.CB.ordinal()].getY(), residue.atoms[AtomIndex.CB.ordinal()].getZ());
                }
            }

            // Printing sidechain heavy atoms (only CG and OXT unless UNK_sidechain):
            for(int k=AtomIndex.CG.ordinal(); k<=residue.max_atom_index; k++) {
                // Names are four-character PDB names, so charAt(1) == 'H' selects hydrogens, which
                // the hydrogen loop below writes; with UNK_sidechain false only CG and OXT remain
                // here.
                if(residue.names[k] == null) { continue; }
                if(residue.names[k].charAt(0) == '\0' || residue.names[k].charAt(1) == 'H' ||
                    ((!UNK_sidechain) && k != AtomIndex.CG.ordinal() && !" OXT".equals(residue.names[k])))
                {
                    continue;
                }
                if(residue.atoms[k].getX() != -1E06) {
                    out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                               serial_num++, residue.names[k], residue.resName, residue.id,
                               residue.atoms[k].getX(), residue.atoms[k].getY(), residue.atoms[k].getZ());
                }
            }

            // A residue's amide H is stored in the HN slot of the residue before it; proline gets
            // none.
            if(prev_residue != null) {
                // The amide H of this residue is stored in the previous residue:
                if("PRO".equals(residue.resName) == false &&
                    prev_residue.atoms[AtomIndex.HN.ordinal()].getX() != -1E06)
                {

                    out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                                serial_num++, prev_residue.names[AtomIndex.HN.ordinal()], residue.resName, residue.id,
                                prev_residue.atoms[AtomIndex.HN.ordinal()].getX(), prev_residue.atoms[AtomIndex.HN.ordinal()].getY(), prev_residue.atoms[AtomIndex.HN.ordinal()].getZ());
                }
            }
            else {

                // N-terminal hydrogens H1, H2, H3:
                for(int m=AtomIndex.HNp.ordinal(); m<=AtomIndex.HNp3.ordinal(); m++) {
                    if(residue.atoms[m].getX() != -1E06) {

                        out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                                    serial_num++, residue.names[m], residue.resName,residue.id,
                                    residue.atoms[m].getX(), residue.atoms[m].getY(), residue.atoms[m].getZ());
                    }
                }
            }

            if(residue.atoms[AtomIndex.HA.ordinal()].getX() != -1E06) {

                out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                            serial_num++, residue.names[AtomIndex.HA.ordinal()], residue.resName,residue.id,
                            residue.atoms[AtomIndex.HA.ordinal()].getX(), residue.atoms[AtomIndex.HA.ordinal()].getY(), residue.atoms[AtomIndex.HA.ordinal()].getZ());
            }
            // Glycine's second alpha hydrogen is kept in HA2.
            if("GLY".equals(residue.resName)) {
                if(residue.atoms[AtomIndex.HA2.ordinal()].getX() != -1E06) {

                    out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                                serial_num++, residue.names[AtomIndex.HA2.ordinal()], residue.resName,residue.id,
                                residue.atoms[AtomIndex.HA2.ordinal()].getX(), residue.atoms[AtomIndex.HA2.ordinal()].getY(), residue.atoms[AtomIndex.HA2.ordinal()].getZ());
                }
            }


            // Printing sidechain H atoms:
            for(int k=AtomIndex.CG.ordinal(); k<=residue.max_atom_index; k++) {
                if(residue.names[k] == null) { continue; }
                if(residue.names[k].charAt(0) == '\0') { continue; }
                // Side-chain hydrogens are written only when UNK_sidechain is true.
                if(residue.names[k].charAt(1) == 'H') {
                    if(UNK_sidechain == false) continue;
                    if(residue.atoms[k].getX() != -1E06) {

                        out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                                    serial_num++, residue.names[k], residue.resName, residue.id,
                                    residue.atoms[k].getX(), residue.atoms[k].getY(), residue.atoms[k].getZ());
                    }
                }
            }

            // A built next residue takes its N from this residue's N slot; a fixed one keeps its
            // own Np from the input. Either way the record carries the next residue's name and ID.
            if(next_residue != null) {
                if(next_residue.fixed_position == false) {
                    if(residue.atoms[AtomIndex.N.ordinal()].getX() != -1E06) {

                        out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                                    serial_num++, next_residue.names[AtomIndex.N.ordinal()], next_residue.resName, next_residue.id,
                                    residue.atoms[AtomIndex.N.ordinal()].getX(), residue.atoms[AtomIndex.N.ordinal()].getY(), residue.atoms[AtomIndex.N.ordinal()].getZ());
                    }
                }
                else {
                    if(next_residue.atoms[AtomIndex.Np.ordinal()].getX() != -1E06) {

                        out.printf("ATOM %6d %4s %s %5d    %8.3f%8.3f%8.3f  1.00  1.00      TAG\n",
                                    serial_num++, next_residue.names[AtomIndex.N.ordinal()], next_residue.resName,next_residue.id,
                                    next_residue.atoms[AtomIndex.Np.ordinal()].getX(), next_residue.atoms[AtomIndex.Np.ordinal()].getY(), next_residue.atoms[AtomIndex.Np.ordinal()].getZ());
                    }
                }
            }
            else {
                // The last residue is followed by a TER record, which also takes a serial number.
                out.printf("TER  %6d %4s %s %5d %-11s %-7s %-7s                     \n",
                    serial_num++, "    ", residue.resName, residue.id, "", "", "");
            }
        }

        out.close();
    }
    

    /**
     * @param args
     */
    public static void main(String[] args) throws PepmakeException {

        File inputHbondsFile = null;
        File inputAnglesFile = null;
        File residueCoordinatesFile = null;
        File inputPDBFile = null;
        // Default output is OUTPUT.pdb in the working directory; adjustOmega, rotateChi and
        // sideChain start true, and of these only adjustOmega and rotateChi are switched off
        // below.
        File outputPDBFile = new File("OUTPUT.pdb");
        boolean fixTorsionAngles = false;
        boolean formHbonds = false;
        boolean printHN = false;
        boolean adjustOmega = true;
        boolean rotateChi = true;
        boolean sideChain = true;

        GapClosureParameters gapParams = new GapClosureParameters();
        gapParams.close_gap = false;
        gapParams.N_anchor_res_index = -1;
        gapParams.C_anchor_res_index = -1;
        // -1 indices and -1000000 IDs mean not given; -1000000 equals RESIDUE_ID_NOT_AVAILABLE,
        // which closeGapCCD tests.
        gapParams.N_anchor_res_id = -1000000;
        gapParams.C_anchor_res_id = -1000000;
        gapParams.max_threshold = 0.0;

        // With no arguments the banner and then the usage text are printed, and the program exits
        // with status 1.
        if (args.length == 0)
            System.out.println("**** PepMake 2.0, based on BTI PepMake ****");

        if (args.length < 1) {
            usage();
            System.exit(1);
        }

        int i;
        boolean ignoreDBBackbone = false;

        // Each option that takes a value advances i past it; a missing or invalid value prints the
        // usage text and exits.
        for (i = 0; i < args.length; i++) {

            // Accepted, but has no effect:
            if ("--printHN".equals(args[i])) {
                printHN = true;
            }
            else if ("--fixbb".equals(args[i])) {
                ignoreDBBackbone = true;
            }
            else if ("-t".equals(args[i])) {
                fixTorsionAngles = true;
            }
            else if ("-g".equals(args[i])) {
                // -g takes one or two integers: "-g 5 12" sets N-anchor 5 and C-anchor 12, and "-g
                // 12" sets only the C-anchor. A non-integer after the first value, as in "-g 12
                // -t", is left to be read as the next option because i is not advanced.
                if (i + 1 < args.length) {
                    try {
                        gapParams.N_anchor_res_index = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        System.err.println("Residue indices after -g option must be integers.");
                        usage();
                        System.exit(1);
                    }
                    // If only one residue index was provided, behave
                    // as though it was the C-anchor index:
                    if (i + 1 < args.length) {
                        try {
                            gapParams.C_anchor_res_index = Integer.parseInt(args[i + 1]);
                            i++;
                        }
                        catch (NumberFormatException e) {
                            gapParams.C_anchor_res_index = gapParams.N_anchor_res_index;
                            gapParams.N_anchor_res_index = -1;
                        }
                    }
                    else {
                        gapParams.C_anchor_res_index = gapParams.N_anchor_res_index;
                        gapParams.N_anchor_res_index = -1;
                    }
                }
                else {
                    System.err.println("res_index_N and res_index_C must be given after -g option.");
                    usage();
                    System.exit(1);
                }
                gapParams.close_gap = true;
            }
            else if ("-gid".equals(args[i])) {
                // Same parsing as -g, with a lone ID taken as the C-anchor and the N-anchor ID
                // reset to the not-available value.
                if (i + 1 < args.length) {
                    try {
                        gapParams.N_anchor_res_id = Integer.parseInt(args[++i]);
                    }
                    catch (NumberFormatException e) {
                        System.err.println("Residue indices after -gid option must be integers.");
                        usage();
                        System.exit(1);
                    }
                    // If only one residue ID was provided, behave
                    // as though it was the C-anchor ID:
                    if (i + 1 < args.length) {
                        try {
                            gapParams.C_anchor_res_id = Integer.parseInt(args[i + 1]);
                            i++;
                        }
                        catch (NumberFormatException e) {
                            gapParams.C_anchor_res_id = gapParams.N_anchor_res_id;
                            gapParams.N_anchor_res_id = -1000000;
                        }
                    }
                    else {
                        gapParams.C_anchor_res_id = gapParams.N_anchor_res_id;
                        gapParams.N_anchor_res_id = -1000000;
                    }
                }
                else {
                    System.err.println("res_id_N and res_id_C must be given after -gid option.");
                    usage();
                    System.exit(1);
                }
                gapParams.close_gap = true;
            }
            else if ("-gt".equals(args[i])) {
                if (i + 1 < args.length) {
                    try { gapParams.max_threshold = Double.parseDouble(args[++i]); }
                    catch (NumberFormatException e) {
                        System.err.println("Gap threshold after -gt option must be a number.");
                        usage();
                        System.exit(1);
                    }
                    // A relaxed threshold must be positive and at least the strict default
                    // 0.000001, the same bound adjustSegmentCCD checks.
                    if (gapParams.max_threshold <= 0.0) {
                        System.err.println("Gap threshold must be > 0.");
                        usage();
                        System.exit(1);
                    }
                    else if (gapParams.max_threshold < CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD) {
                        System.err.println("Gap threshold must be > default value of "+
                                CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD);
                        usage();
                        System.exit(1);
                    }
                }
                else {
                    System.err.println("Gap threshold must be specified after -gt option.");
                    usage();
                    System.exit(1);
                }
            }
            else if ("-h".equals(args[i])) {
                if (i + 1 < args.length) {
                    inputHbondsFile = new File(args[++i]);
                    // Input files must already exist; a missing file ends the program with status
                    // -1 instead of 1.
                    if (!inputHbondsFile.exists()) {
                        System.err.println(inputHbondsFile.getAbsolutePath() + ": File does not exist.");
                        System.exit(-1);
                    }
                    formHbonds = true;
                    System.out.println("input hydrogen bonds file = " + inputHbondsFile.getAbsolutePath());
                }
                else {
                    System.err.println("Hydrogen bonds file must be specified after -h option.");
                    usage();
                    System.exit(1);
                }
            }
            else if ("-a".equals(args[i])) {
                if (i + 1 < args.length) {
                    inputAnglesFile = new File(args[++i]);
                    if (!inputAnglesFile.exists()) {
                        System.err.println(inputAnglesFile.getAbsolutePath() + ": File does not exist.");
                        System.exit(-1);
                    }
                    System.out.println("input angles file = " + inputAnglesFile.getAbsolutePath());
                }
                else {
                    System.err.println("Angles file must be specified after -a option.");
                    usage();
                    System.exit(1);
                }
            }
            else if ("-r".equals(args[i])) {
                if (i + 1 < args.length) {
                    residueCoordinatesFile = new File(args[++i]);
                    if (!residueCoordinatesFile.exists()) {
                        System.err.println(residueCoordinatesFile.getAbsolutePath() + ": File does not exist.");
                        System.exit(-1);
                    }
                    System.out.println("input residue coordinates file = " + residueCoordinatesFile.getAbsolutePath());
                }
                else {
                    System.err.println("Residue coordinates file must be specified after -r option.");
                    usage();
                    System.exit(1);
                }
            }
            else if ("-pdb".equals(args[i])) {
                if (i + 1 < args.length) {
                    inputPDBFile = new File(args[++i]);
                    if (!inputPDBFile.exists()) {
                        System.err.println(inputPDBFile.getAbsolutePath() + ": File does not exist.");
                        System.exit(-1);
                    }
                    System.out.println("input PDB file = " + inputPDBFile.getAbsolutePath());
                }
                else {
                    System.err.println("PDB file must be specified after -pdb option.");
                    usage();
                    System.exit(1);
                }
            }
            else if ("-o".equals(args[i])) {
                // The output path is not checked here; one that cannot be written fails at the end
                // of run.
                if (i + 1 < args.length) {
                    outputPDBFile = new File(args[++i]);
                }
                else {
                    System.err.println("Output PDB filename must be specified after -o option.");
                    usage();
                    System.exit(1);
                }
            }
            else {
                System.err.println("Unrecognized Option: [" + args[i] + "]");
                usage();
                System.exit(1);
            }
        }

        // HANDLE ERRORS AND OPTION-ONLY INPUT:
        if (residueCoordinatesFile != null && inputPDBFile != null) {
            // A residue coordinates file excludes a PDB file and needs an angles file, and at
            // least one of an angles file or a PDB file is required.
            System.err.println("PDB file cannot be given along with residue coordinates file.");
            usage();
            System.exit(1);
        }
        else if (residueCoordinatesFile != null && inputAnglesFile == null) {
            System.err.println("Angles file must be given if residue coordinates file if given.");
            usage();
            System.exit(1);
        }
        else if(inputAnglesFile == null && inputPDBFile == null) {
            System.err.println("Must specify at least one input file.");
            usage();
            System.exit(1);
        }

        // Omega is not adjusted if a PDB file is given and
        // no torsion fixing, hydrogen bonds or gap closure is requested:
        if (inputPDBFile != null && !fixTorsionAngles && !formHbonds && !gapParams.close_gap) {
            // With a PDB file and none of -t, -h, -g or -gid, nextPeptide will not rotate CA2 to
            // the requested omega.
            adjustOmega = false;
        }

        // If a PDB input file was given don't rotate chi:
        if (inputPDBFile != null) {
            // Chi is not rotated for any residue when a PDB file is given.
            rotateChi = false;
        }

        // The gap threshold requires a gap closure option,
        // and -g and -gid cannot be combined:
        if (!gapParams.close_gap && gapParams.max_threshold != 0) {
            // -gt needs -g or -gid.
            System.err.println("You cannot specify the gap threshold without -g or -gid options.");
            usage();
            System.exit(1);
        }
        else if (gapParams.close_gap && gapParams.C_anchor_res_index != -1 && gapParams.C_anchor_res_id != -1000000) {
            // Using both -g and -gid shows up as a C-anchor index and a C-anchor ID both being
            // set.
            System.err.println("You cannot use both -g and -gid options.");
            usage();
            System.exit(1);
        }

        // All validated settings go to the constructor; run writes the output or throws
        // PepmakeException, which main lets propagate.
        Pepmake pepmake = new Pepmake(inputAnglesFile, residueCoordinatesFile, inputPDBFile, outputPDBFile,
                fixTorsionAngles, gapParams, formHbonds, inputHbondsFile,
                ignoreDBBackbone, adjustOmega, rotateChi, sideChain);
        pepmake.run();
        // Printed whenever run returns normally, including the zero-residue case in which no file
        // was written.
        System.out.printf("The pdb file is written to %s\n\n", outputPDBFile.getAbsolutePath());
    }


    /**
     * Prints usage information to standard error.
     */
    private static void usage() {
        System.err.printf(   "Usage:\n"+
                "   pepmake [--printHN] [--fixbb] [-t]\n" +
                "   [<< -g [res_index_N] res_index_C > | < -gid [res_id_N] res_id_C >>\n"+
                "   [-gt gap_threshold]] [-h hbonds_list_file] [-a dihedral.angles.txt]\n" +
                "   [-r residue_coords_file] [-pdb pdbfile.pdb] [-o output.pdb]\n\n");
        System.err.printf(   "At least one input file must be given, either a dihedral angles file or a PDB\n"+
                "file, or both. Alternatively, an angles file can be given along with a\n" +
                "residue coordinates file. A residues coordinates file should have the same\n" +
                "format as the file produced by phipsi when using phipsi's --db option.\n\n");
        // Only this block has a format argument: the strict default threshold, printed with %f as
        // 0.000001; all usage text goes to standard error.
        System.err.printf("Options:\n"+
                " --printHN\n" +
                "   prints HN atoms in the output PDB file\n" +
                " --fixbb\n" +
                "   Uses single fixed template for all backbone atoms\n" +
                " -t\n"+
                "   Fix problematic torsion angles (phi, psi, omega) using Cyclic Coordinate\n" +
                "   Descent algorithm.\n" +
                " -g [res_index_N] res_index_C\n" +
                "   Attempt to close a gap in the structure. e.g.\n" +
                "\n"+
                "         -----------------------------N--------    C--------------------\n" +
                "                                      |            |                    \n"+
                "                                   N-anchor     C-anchor                \n"+
                "\n"+
                "   res_index_C must be the index of the C-anchor, i.e. the residue just\n" +
                "   after the gap. res_index_N is the index of the N-anchor, which should be\n" +
                "   several residues to the left; if omitted, the program will try a few\n" +
                "   different N-anchor values. The \"index\" number is counted from the first\n" +
                "   residue in the peptide, which is 0. The N-anchor and C-anchor residues will\n" +
                "   stay in fixed positions, and the residues in between will be adjusted --\n" +
                "   except that slight distortion of backbone geometry may occur at the\n" +
                "   C-anchor, especially if the gap threshold is set high with the -gt option.\n" +
                "   The gap closure algorithm uses the Cyclic Coordinate Descent algorithm.\n" +
                "   If gap closure fails, \"Gap closure failed\" will be printed to standard\n" +
                "   output.\n" +
                " -gid [res_id_N] res_id_C\n" +
                "   Attempt to close a gap in the structure, using residue IDs to indicate\n" +
                "   residues.\n" +
                " -gt gap_threshold\n"+
                "   Allow the sum of squared distances threshold for gap closure to be relaxed\n" +
                "   up to gap_threshold. gap_threshold must be greater than the default strict\n" +
                "   threshold of %f.\n", CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD);
        System.err.printf(   " -h hbonds_list_file\n" +
                "   Try to form or optimize the backbone hydrogen bonds listed in the given\n" +
                "   file using Cyclic Coordinate Descent algorithm.\n" +
                "   Format: The first number in each line is the ID number of the acceptor\n" +
                "   residue, and the second number is the ID number of the donor residue.\n" +
                "   Anything after a # is ignored. e.g.\n" +
                "      7 24 # Residue 7 is the aceptor, residue 24 is the donor.\n" +
                "      LEU 9 ARG 34 # Letters ignored, but added for convenience.\n");
    }





    ////////////////////////////// INNER CLASSES

    private enum ModifySegMode {
        /**
         * modifySegmentAngles switches on these: REPAIR corrects angles toward allowed
         * Ramachandran regions, MUTATE redraws one angle of the first segment residue within given
         * limits, and PREDITOR copies given angles.
         */
        REPAIR, MUTATE, PREDITOR
    }   
    
}
