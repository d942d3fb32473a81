package ca.ualberta.proteus.program.homodeller;

import ca.ualberta.proteus.biojava.PDBFileParser;
import ca.ualberta.proteus.program.minimization.EnergyMinimizer;
import ca.ualberta.proteus.program.minimization.GAFolderRunner;
import ca.ualberta.proteus.program.minimization.PepmakeRunner;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.AlignmentProgramRunner;
import ca.ualberta.proteus.util.ClustalWParser;
import ca.ualberta.proteus.util.ClustalWRunner;
import ca.ualberta.cs.pdb.PDBFileLoader;
import ca.ualberta.cs.unsorted.ChainTools;
import ca.ualberta.cs.homodeller.HomodellerUtils;
import ca.ualberta.cs.homodeller.ProteusStructureImpl;
import ca.ualberta.cs.homodeller.Superpose;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.StreamHandler;
import ca.ualberta.proteus.util.XAlignRunner;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.GappedSequence;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.xml.sax.SAXException;

/**
 * This is the homology-modelling pipeline. It picks or accepts a template, aligns the query to it,
 * fills loops, relaxes the model with pepmake, and can optionally run energy minimization.
 */
public class HomodellerImpl {

	
	private static Logger logger = Logger.getLogger(HomodellerImpl.class);
	
	/* Here's what the homodeller text file looks like.  This is the only part
	 * that we care about.  Note: The '*' beginning the line below is not input,
	 * but marks the proper place to search backwards through the file
	 * and 'mark' the current point.
	 
Scanning database "pdbs_seqres.dat". . .
--------+---------+---------+---------+---------+---------+---------+---------+
TITLE   : 1hjr1_1hjr:A|1hjr:||1hjr||HYDROLASE                               |1654==        18.699==       -5.614==
        : 183==
        : 200
VERSION : 2
#Unit   : 1        Points  : 153         Dimension  : 5        Tuples   :
mod     : 3
RULES   : 0        Mixed   : 1
residues: 3
bonds   : 0
VARIABLES:    6==  Bonds   :
Name    Id
    t   1
  V-B   2
  V-C   3  Complex   5    1
  V-1   4
  V-2   5  Complex   5    0
  V-3   6  Integer  10
Points  : 4
  P-1              e=  -1864.350000
  P-2 *(           e=  -2841.940000
  P-3              e=  -2592.560000
  P-4              e=  -2819.260000
STRUCTURES: 150     Kept    : 1    (0.667%)
--------+---------+---------+---------+---------+---------+---------+---------+

Restraints. . . 0

Disulfides . . . 0

Pairs. . . 530

Missing residues in query 'AS' 'Initial insertion'. . . 2
* MLKKLTLSALALALTLGMMSSTALA

PROCESSING STRUCTURE #1 **********************************************************************

Sites. . . 1

  0 = ( 155  165) 11-

  Start . . . 155
  End . . . . 165
  Length. . . 11
  Unknown . . 11
  Missing . . 0

  Target AA . . . AS
Insert 'AS' at 155+
SCORE 530 (2483.9). . .


Mixed spaces. . . 0



Title   : 1hjr1_1hjr:A|1hjr:||1hjr||HYDROLASE
Length  : 183
Mass    : 18699
Pi      : 5.614
PDB Head: HYDROLASE
Score   : 341.0
Plane   : -28.76    2.70   68.19
Cpoint  :  30.81   53.56   21.39
Axis    :  29.94  -17.82   83.38   3.005
Query Seq:        1 --MLKKLTLSALALALTLGMMSSTALAAKAIPTDIGEQNYV    51
Database.:        1 ILMILAFTSISLALTINILAFSMLAPTLGMTSHSLMGIHIV    51

Query Seq:       52 RGNPVVNNATYKQQFVYRARWEPGVAYGQTRIYLQDTDKLNSR  102
Database.:       52 NPSVKNNVVE--GKLV----------------ADYKDVVYSK  82

Query Seq:      103 YAIAVNTQVDPSQVGKINTSTSINSNMDNLLYDWKTNVVKQER  153
Database.:       83 SATVLQGEYTK-AVFKQA-NTEENVAYKLYSNNAPL------  116


Strings . . .
Expects . . . 1.000000e-20


Final . . . .
All . . . . .


Assigning aminoacids . . .
	 *  *
GAC GCG ATT CCG ACC GAC ATC GGC GAG CAG AAC TAT GTG CGC

	 *  *
GGC AAC CCG ATT GAG AAA CTG ACC GGC GAT AAG TAC GAA AAC

	 *  *
TAT CTG ACT TGG AGC CAA GCG ACG CGC TTC ATG GTG AAG CGT

	 *  *
TAC CAA GAT CTG ACG CGC GAA CGT TAC CAG ATC AAC CAA TAC

	 *  *
TCT GAT GTG TTC TAT CAG AAT ACT GAC GCT CAG GTG GAA AAC

	 *  *
AAT GGC CGC CAG CTG TCT ACC CAG CGT CCG ATG ACC AAC ACC

	 *  *
GAT CTG ACC GCG GAA GAC ATC ACG CCG ATT AAG AAG CGT ATC

	 *  *
GCG GTT ACT CAG AAT ATT AAC TAT TAC GTC ATC GAT CTG AAA

	 *  *
CCG GCA GGC GCG CGC TAC CAG TAC TTC GAG AAC ATC ACT GTT

	 *  *
TCT GGC GCG CTG AAC TTC CGT CCT TAC GCA CGC TAT GAT ATG

	 *  *
CGT GAA CCG AAT TTE ACC AAC TTT AAT TAC CGC TTT GCA GGT

	 *  *
GCT CGC GAC GAC AAT TAC CAT AAC AAC ACC GTG GGC GTG CGT

	 *  *
TCG CGC TAT GAT TAT GAT ACC AAC GAC TAC TAT CAG ACT AAC

	 *  *
CGT GTT CAG CAG GAT GGT ACC AGC GGA AAC ATC GAA ATC GAA

	 *  *
CGT CCG ACC ATC ACC GCG AAC CCA CTG CAT TAC ACC ACG ACT

	 *  *  *
GTG CGT CAG TTC AAC GAC AAC TGG AGC GAC CAG GAC CAG GTA

	 *  *  *  *
CAT CAG ATC TCT GGG TCC AGC AAC CTG TTT CGT AAT TAC AAC

	 *  *  *
TAT AAC GTG GCT GGC GTT CGC CAT AAT ACC CAT ACC TTC AAG

	 *  *
GTG GAA TCT CTG GCT GAG AAT GCA CAG AAG ATG GAA CCG GGA

	 *  *
TAC TCC CGC GGA AAT ACG GAC GCG TAC TTT TAC AAA CCT CCT

	 *  *  *
GAT AAC CCA AAG AAA ACC CTT AAC CCG AGT GTG AAT AAC AAC

	 *  *
GTG GAA GGC AAA TTG GTT GCG GAT TAC AAG GAT GTA GTC TAC

	 *  *
AGT AAA AGC GTA ACC GTG CTT CAG GGC GAA TAT ACC AAA GCG

	 *  *
GTA TTC AAA CAA GCC AAT ACC GAA GAA AAT GTC GCC TAC AAA

	 *  *
CTG TAC AGC AAC AAT GCA CCT CTG
Updating model. . .
Curves. . . 0
Complete. . .
Moving side chains . . .
Adjusting initial model . . . 
Optimizing . . . 

Mut. . . 0
Lowest e=  -304.500000

	 *  *
GAC ATC CCG ATC GAT ATC AGC CAG GGT ATG CTG AAG AAG CTG
 0.  0  0  0  0  3.

	 *  *
ACC CTG TCT GCG CTG GCA CTG AAC CTG ATG CCT GGC CTG GCT
 6.  0  0  0  0  3.

	 *  *
AAT AAC CTG GTA GAA GGT AAC CCG ATC AAC AAC CTG GAT AAG
 0.  0  0  0  0  2.

	 *  *
GTA AAA AAG GCG TAT AAG AAA CAG AAC ACC GAA GAA ACC GTC
 0.  0  0  0 32.  0.

	 *  *
TAC GAA TAC TTC ACC AAC AAC TCT AAA CAG CAC ATC CTG TAC
 5. 37. 21.  0 18. 23.

	 *  *
ATC GAG CGC GAT AAC GAG AAC GGC AAA AAA GAT CTG CAT ATC
 0.  0  0  3. 52. 47.

	 *  *
GCA TGG AAC GGC GAG GTG TTC GTT GAC TCC CTG TAC CAG CAA
10.  0  0  0  5.  0.

	 *  *
GAC AAG AAC CAT TTC GCC GAT AAG TAC TAC GCA GCG ACT GGC
 0.  0  0  0 21. 42.

	 *  *
GCT ACC ATC GGT GGC TTC AAA GCA TAC CGT AGC GCT GAT ATC
 4.  0  0 40. 96.  0.

	 *  *  *  *
AAA TTC ATC GGC CAC AAA AAG ACC CTT CAG GCT GAC ACC CAG
 0.  3. 39. 37.  0. 47.

	 *  *
AAT AAC AAT GTG AAA GAC CTG TCC ACC ATC TAC TAC CAA GGT
 0.  0  0  0  0  9.

	 *  *
GGC AAC AAA GTT TAC TTC GGC GGC TAC GAG CTG CTG AAG GAC
44.  0 52.  1. 80. 47.

	 *  *
GAC ATC GTC GTT GCT CAC AAG GAC GAT ATC ACC GAG GTA AAC
37. 10.  0 25.  0.  0.

	 *  *
GAT CTG TCC CCA CCG GTT AAA ATC GAA CAG TAC GCA GAC GGT
 0.  4. 39.  0. 14. 23.

	 *  *
TAT TCC TTC GCA TCT CAC TTC CAT CAG TCT TAC ATC CTG GAC
 0. 10. 20.  0.  4. 13.

	 *  *
GGC ATG CAG CGC TAC AAG TAC TTC ACC ACC GAA GAA ATC COC
 4. 42. 25. 49.  0.  0.

	 *  *  *  *  *  *
AGC CCG GGA TTC ATC ATT GAT AAC GTC AAA GCG TCC AAT CGT
 0.  0  0  0  0  0.

	 *  *
AGC GGC CAT CTG GAG CGT ATC TAT CCG AGC ATC GAT CAA AGC
 0.  0  0  4. 63. 54.

	 *  *
AAG CTG TCG GAT TCT ACT AAC CCA ACC TTC CAG ACC CTG TGT
60.  0  0  0  0  4.

	 *  *
AAC GAC TCC GAB ATT AAG TCC ATC GAT ACT CGT TCC ACC AAC
 0.  0 11. 29.  1.  0.

	 *  *
GAC CTG AAG CAT CCA ACC TCT GCT GAA TCT GTT TCT TTC CAG
30. 55. 44.  1.  0.  0.

	 *  *
ATC GAT ATC TCC AAG ATC GAT ACC GAA CTG AAA GAT GCC GCT
 0.  0  0 20. 51. 43.

	 *  *
AAG TAC TTT ATG ATC GAG TAC GAT CAG AAC TAC CTG GAA ATC
 0. 60. 49. 26. 30. 54.

	 *  *
GAC CTG GAT ACC TAC CTT GAC GCA GTA TTC GCC CTG AAC CAG
16. 16. 43.  0.  0.  3.

	 *  *
TTC GGC CGT TAC CAG AAG AGC ATC ACC AAC GCC TAC TCT ACC
 0. 56. 59. 47. 10.  1.

	 *  *
CTL GAG CTG ATC ATC TCC GAT CGC TGG CGC AAA CGT CCT AAT
 6.  3.  0. 35. 28. 28.

	 *  *
GCC TAC AAG GAC GCT CTC CAG TAC ATC GGC CTG GAT AAC CGC
 0.  3.  7. 17.  0.  0.

	 *  *  *
TGG GCT CAG CGC GTC GAA GAT CCA ACC ACC GCA CCG ATC AAT
 0.  0  0  0  0  0.

	 *  *
TGG AGC TCC GGT CTG GAC GAT CTG GCT TCC ATC GAT CCA ACC
28.  0  0  0  0  0.

	 *  *  *  *
ATC ATC GAT ATG ATG AGC GCG GGT CCG CGC CCG TGG AAT AAG

	 *  *
GAC TTC AAT ACC GGT AAC AAA ATC GAT GAA AAG CAG AAG TTT
45.  0  0  0  0 12.
0 
	 *  *  *
CTG AAG CAG CAA GTG GCG TAC ACG CCG TTC TAC GGC ATT GCA
 0. 10. 65. 54. 59. 20.

	 *  *
AAC ACC AGC CTG AAC AAA AAA CAG GCG CTC GGC CAG GC
 6. 24. 14. 63. 35.  0.

Model: 
	 *  *
GAC ATC CCG ATC GAT ATC AGC CAG GGT ATG CTG AAG AAG CTG 0.0
ACC CTG TCT GCG CTG GCA CTG AAC CTG ATG CCT GGC CTG GCT 6.0
AAT AAC CTG GTA GAA GGT AAC CCG ATC AAC AAC CTG GAT AAG 0.0
GTA AAA AAG GCG TAT AAG AAA CAG AAC ACC GAA GAA ACC GTC 0.0
TAC GAA TAC TTC ACC AAC AAC TCT AAA CAG CAC ATC CTG TAC 5.0
ATC GAG CGC GAT AAC GAG AAC GGC AAA AAA GAT CTG CAT ATC 0.0
GCA TGG AAC GGC GAG GTG TTC GTT GAC TCC CTG TAC CAG CAA 10.0
GAC AAG AAC CAT TTC GCC GAT AAG TAC TAC GCA GCG ACT GGC 0.0
GCT ACC ATC GGT GGC TTC AAA GCA TAC CGT AGC GCT GAT ATC 4.0
AAA TTC ATC GGC CAC AAA AAG ACC CTT CAG GCT GAC ACC CAG 0.0
AAT AAC AAT GTG AAA GAC CTG TCC ACC ATC TAC TAC CAA GGT 0.0
GGC AAC AAA GTT TAC TTC GGC GGC TAC GAG CTG CTG AAG GAC 44.0
GAC ATC GTC GTT GCT CAC AAG GAC GAT ATC ACC GAG GTA AAC 37.0
GAT CTG TCC CCA CCG GTT AAA ATC GAA CAG TAC GCA GAC GGT 0.0
TAT TCC TTC GCA TCT CAC TTC CAT CAG TCT TAC ATC CTG GAC 0.0
GGC ATG CAG CGC TAC AAG TAC TTC ACC ACC GAA GAA ATC CCG 4.0
AGC CCG GGA TTC ATC ATT GAT AAC GTC AAA GCG TCC AAT CGT 0.0
AGC GGC CAT CTG GAG CGT ATC TAT CCG AGC ATC GAT CAA AGC 0.0
AAG CTG TCG GAT TCT ACT AAC CCA ACC TTC CAG ACC CTG TGT 60.0
AAC GAC TCC GAB ATT AAG TCC ATC GAT ACT CGT TCC ACC AAC 0.0
GAC CTG AAG CAT CCA ACC TCT GCT GAA TCT GTT TCT TTC CAG 30.0
ATC GAT ATC TCC AAG ATC GAT ACC GAA CTG AAA GAT GCC GCT 0.0
AAG TAC TTT ATG ATC GAG TAC GAT CAG AAC TAC CTG GAA ATC 0.0
GAC CTG GAT ACC TAC CTT GAC GCA GTA TTC GCC CTG AAC CAG 16.0
TTC GGC CGT TAC CAG AAG AGC ATC ACC AAC GCC TAC TCT ACC 0.0
CTL GAG CTG ATC ATC TCC GAT CGC TGG CGC AAA CGT CCT AAT 0.0
GCC TAC AAG GAC GCT CTC CAG TAC ATC GGC CTG GAT AAC CGC 0.0
TGG GCT CAG CGC GTC GAA GAT CCA ACC ACC GCA CCG ATC AAT 0.0
TGG AGC TCC GGT CTG GAC GAT CTG GCT TCC ATC GAT CCA ACC 28.0
ATC ATC GAT ATG ATG AGC GCG GGT CCG CGC CCG TGG AAT AAG 0.0
GAC TTC AAT ACC GGT AAC AAA ATC GAT GAA AAG CAG AAG TTT 45.0
CTG AAG CAG CAA GTG GCG TAC ACG CCG TTC TAC GGC ATT GCA 0.0
AAC ACC AGC CTG AAC AAA AAA CAG GCG CTC GGC CAG GC 6.0

Del=  0  Ins=  0  Replaced=  0  Affected= 0  (  0%)

Updating unmoved residues . . .
File. . . homodeller_input4596387247423559625.in.out

	*/
	private static final String VERSION = "0.7";
	// Flags for this clas
	private static final String OUTPUT_FILE_FLAG = "OUTPUT";
	private static final String FILE_FLAG = "FILE";
	private static final String QUERY_ID = "QUERY_ID";
	private static final String TEMPLATE_ID = "TEMPLATE_ID";
	private static final String ENERGY_MINIMIZATION_FLAG = "ENERGY_MINIMIZATION_FLAG";
	private static final String ALIGNMENT_FLAG = "ALIGNMENT";
	private static final String ALIGNMENT_ID_FLAG = "ALIGNMENT_ID";

	/**
	 * This method will read in a template structure for the given PDB ID, and will always
	 * remove hetatoms.
	 * 
	 * @param templateID The PDB ID of the template structure we wish to read in..
	 * @return The Structure object for the given PDB ID with hetatoms removed.
	 */
	@SuppressWarnings("unchecked")
	public static Structure readTemplateStructure(String templateID) {
		return readTemplateStructure(templateID, true);
	}
	
	/**
	 * This method will read in a template structure
	 * 
	 * @param templateID The PDB ID of the template structure we wish to read in..
	 * @param stripHetAtoms If true, remove hetatoms
	 * @return The Structure object for the given PDB ID, or null if no PDB file was found.
	 */
	public static Structure readTemplateStructure(String templateID, boolean stripHetAtoms) {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String pathname = config.getStringValue("pdb_dir");
		// This returns null when no PDB file is found in pdb_dir. The stream is closed in the
		// finally block even when parsing fails.
		InputStream in = PDBFileLoader.getPDBFile(templateID, new File[]{new File(pathname)});
		try {
			if (in == null) {
				return null;
			}
			return readTemplateStructure(in, templateID, stripHetAtoms);
		}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static Structure readTemplateStructure(InputStream in, String templateID) {
		return readTemplateStructure(in, templateID, true);
	}
	/**
	 * Parse the PDB file into a template structure
	 * 
	 */
	public static Structure readTemplateStructure(InputStream in, String templateID, boolean stripHetAtoms) {
		PDBFileParser pdbReader = new PDBFileParser();
		Structure template;
		try {
			template = pdbReader.parsePDBFile(in);
		} catch (IOException e) {
			logger.error("The PDB file could not be read");
			e.printStackTrace();
			return null;
		}
		// The code from the file is kept when present. The given ID is used only when the file has
		// none, and later alignment lookups use this code as the template label.
		if (template.getPDBCode() == null) {
			template.setPDBCode(templateID);
		}
		logger.debug("Found template: " + templateID);
		template = removeExtraChainsFromTemplate(template, templateID);
		if (stripHetAtoms)
			HomodellerUtils.removeHetatoms(template.getChain(0));
		return template;
	}
	public Result run(Sequence sequence) {
		return run(sequence.seqString());
	}
	/**
	 * Run the sequence through Homodeller, which will search for
	 * a template, make the alignment, and create the model
	 * 
	 * @param sequence The sequence to predict structure for
	 * @return The full run result
	 */
	public Result run(String sequence) {
		// Do the initial run in homodeller, which searches for templates that match the given query,
		// and outputs a file with all of the matches in it.
		File outputFile =  runHomodellerProgram(sequence);
		if(outputFile == null){
			logger.error("Homodeller output file was null");
			return null;
		}
		try {
			List<HomodellerOutputResult> resultList = readInfoFile(outputFile);
			HomodellerOutputResult outputResult = getBestTemplate(resultList);
			Structure template = readTemplateStructure(outputResult.templatePDBID);
			if(template == null){
				logger.error("Template structure is null");
				return null;
			}
			// The template's chain 0 must equal homodeller's aligned database sequence. If it
			// differs, the query is realigned against that same template with ClustalW or XAlign
			// instead.
			if (!template.getChain(0).getSequence().equals(outputResult.databaseSeq.seqString())) {
				logger.info("Template sequence does not match aligned sequence, doing own alignment...");
				return run(sequence, outputResult.templatePDBID);
			}
			else {
			    Result result = run(outputResult.templatePDBID, template, outputResult.querySeq, outputResult.databaseSeq);
				// This is checked only when assertions are enabled. It compares the ungapped
				// symbols ignoring case.
				assert outputResult.querySeq.getSourceSymbolList().seqString().equalsIgnoreCase(sequence) : "Homodeller's query sequence doesn't match the input sequence";
				return result;
			}
		}
		catch (IOException e) {
			logger.error("Can't read homodeller's output file");
		}
		return null;
	}
	/**
	 * Choose the best-scoring template out of all of the ones parsed from homodeller
	 * @param resultList
	 * @return
	 */
	private HomodellerOutputResult getBestTemplate(List<HomodellerOutputResult> resultList) {
		// Templates are read with het atoms kept, because the ligand test below inspects
		// non-amino-acid groups. A template that cannot be found stays in the list with its
		// defaults: no technique, no ligand and similarity 0.
		for (HomodellerOutputResult r : resultList) {
			Structure template = readTemplateStructure(r.templatePDBID, false);
			if (template == null) {
				logger.debug("Template for " + r.templatePDBID + " could not be found... skipping");
				continue;
			}
			Chain chain = template.getChain(0);
			
			// The header must carry a "technique" entry. It is matched by substring, so any value
			// containing "NMR" or "X-RAY" counts.
			String technique = (String)template.getHeader().get("technique");
			if (technique.contains("NMR")) r.technique = HomodellerOutputResult.TECHNIQUE.NMR;
			else if (technique.contains("X-RAY")) r.technique = HomodellerOutputResult.TECHNIQUE.XRAY;
			else r.technique = HomodellerOutputResult.TECHNIQUE.NONE;

			List<Group> groups = chain.getGroups();
			for (Group g : groups) {
				// Check to see if it's an amino acid -- we only care about those that are not
				if (g instanceof AminoAcid)
					continue;
				String pdbCode = g.getPDBCode();
				// The first non-amino-acid group with PDB code "CA" marks the template as having a
				// ligand, and the scan stops there.
				if (pdbCode.equals("CA")) {
					r.hasLigand = true;
					break;
				}
			}
			
			r.sequenceSimilarity = HomodellerUtils.getSequenceSimilarity(r.databaseSeq.seqString(), r.querySeq.seqString());
		}
		
		// After sorting, index 0 is the best-ranked template. An empty list makes get(0) throw.
		Collections.sort(resultList);
		return resultList.get(0);
	}
	private Result run(String templateID, Structure template, GappedSequence querySeq,
			GappedSequence databaseSeq) {
		// The loop inserter builds the full model from the template and the pairwise alignment,
		// and pepmake then relaxes the result.
		ca.ualberta.cs.homodeller.LoopInserter loopInserter = new ca.ualberta.cs.homodeller.LoopInserter(template,
				querySeq, databaseSeq);
		logger.debug("QUERY: " + querySeq.seqString());
		logger.debug("DATAB: " + databaseSeq.seqString());
		Structure completeStructure;
		try {
			completeStructure = loopInserter.run();
		} catch (ca.ualberta.cs.homodeller.LoopException e) {
			throw new IllegalStateException("Could not insert loops.", e);
		}
		// relax the completed model with pepmake
		PepmakeRunner.Options options = new PepmakeRunner.Options();
		PepmakeRunner pepmake = new PepmakeRunner(completeStructure, options);
		completeStructure = pepmake.runPepmake();
	    return new Result(completeStructure, template, querySeq, databaseSeq, templateID);
	}
	
	/**
	 * Create alignment file using ClustalW, if ClustalW fails then XAlign 
	 * @return
	 */
	public Result run(String sequence, String templateID) {
		Sequence querySeq = null;
		try {
			querySeq = ProteinTools.createProteinSequence(sequence, "QUERY");
		} catch (IllegalSymbolException e) {
			logger.error("Incorrect input query sequence ", e);
			return null;
		}
		// This is checked only when assertions are enabled. It confirms that the parsed protein
		// sequence reproduces the input ignoring case.
		assert querySeq.seqString().equalsIgnoreCase(sequence) : "Homodeller's query sequence doesn't match the input sequence";
	
		Structure template = readTemplateStructure(templateID);
		if (template == null) {
			logger.error("Template structure is null");
			return null;
		}
		return run(querySeq, template, templateID);
	}

	public Result run(String sequence, String templateID, Alignment alignment) {
		Sequence querySeq = null;
		try {
			querySeq = ProteinTools.createProteinSequence(sequence, "QUERY");
		} catch (IllegalSymbolException e) {
			logger.error("Incorrect input query sequence ", e);
			return null;
		}
		assert querySeq.seqString().equalsIgnoreCase(sequence) : "Homodeller's query sequence doesn't match the input sequence";
	
		Structure template = readTemplateStructure(templateID);
		if (template == null) {
			logger.error("Template structure is null");
			return null;
		}
		return run(querySeq, template, templateID, alignment);
	}
	/**
	 * Run the pipeline given an already known template structure and its corresponding
	 * sequence, which will be aligned to the given sequence.
	 * 
	 * @param sequence The sequence we wish to predict structure for
	 * @param template A Structure that contains one PDB chain 
	 */
	public Result run(Sequence sequence, Structure template) {
		// The structure's name serves as the template ID.
		return run(sequence, template, template.getName());
	}
	public Result run(Sequence sequence, Structure template, 
			Alignment alignment) {
		return run(sequence, template, template.getName(), alignment);
	}
	private Result run(Sequence querySeq, Structure template, String templateID) {
		// create Alignment between querySeq and templateStructure
		String templateSeqStr = template.getChain(0).getSequence();
		Sequence templateSequence;
		try {
			// The template sequence is named with the PDB code so that the label lookup by
			// getPDBCode() in the four-argument run finds it in the alignment.
			templateSequence = ProteinTools.createProteinSequence(templateSeqStr, template.getPDBCode());
		} catch (IllegalSymbolException e) {
			logger.error("Incorrect template sequence", e);
			return null;
		}
		Alignment alignment = getAlignment(querySeq, templateSequence);
		return run(querySeq, template, templateID, alignment);
	}
	private Result run(String queryID, Alignment alignment) {
		// Exactly two labelled sequences are required: the query and one template named by its PDB
		// ID.
		if (alignment.getLabels().size() != 2) {
			throw new IllegalArgumentException("The alignment must contain exactly 2 sequences");
		}
		GappedSequence gappedQuery = null;
		try {
			gappedQuery = (GappedSequence)alignment.symbolListForLabel(queryID);
		}
		catch (NoSuchElementException e) {
			System.err.println("The 'id' parameter or the aligment file was not correct.  \n" +
					"The alignment file must be composed of exactly 2 sequences; one sequence must correspond to the 'id' parameter, and the other a valid PDB ID. \n" +
					"For example, if the following file was used, the 'id' parameter would be 'QUERY': \n");
			System.err.println("CLUSTAL W (1.83) multiple sequence alignment\n" +
					"\n" + 
					"QUERY           MKEVAKPKKLQERFFIPHEIKVMGRWSTEDVEVKDPSLKPYINLEPRLLPHTHGRHAKKH\n" + 
					"1IQVA           -------------------IKVMGRWSTEDVEVKDPSLKPYINLEPR-------------\n" + 
					"                                   ****************************\n");
			return null;
		}
		// This is checked only when assertions are enabled.
		assert gappedQuery != null : "Query sequence not found in alignment";
		List list = alignment.getLabels();
		
		// With exactly two labels, |index - 1| maps 0 to 1 and 1 to 0, so this picks whichever
		// label is not the query. For example, labels [QUERY, 1IQVA] with the query at index 0
		// give index 1, which is 1IQVA.
		int index = Math.abs(list.indexOf(gappedQuery.getName())-1);
		String templateID = (String)list.get(index);
		GappedSequence gappedTemplate = (GappedSequence)alignment.symbolListForLabel(templateID);
		Structure template = readTemplateStructure(templateID);
		return run(templateID, template, gappedQuery, gappedTemplate);
	}
	
	private Result run(Sequence querySeq, Structure template, String templateID, Alignment alignment) {
		// get the pairwise alignment for this alignment
		GappedSequence gappedQuery, gappedTemplate;
		// Sequences built from a string are named "QUERY", so that label is tried first. Otherwise
		// the query's own name is used, which is the label ClustalW or XAlign received.
		if (alignment.getLabels().contains("QUERY"))
			gappedQuery = (GappedSequence) alignment.symbolListForLabel("QUERY");
		else
			gappedQuery = (GappedSequence) alignment.symbolListForLabel(querySeq.getName());
		gappedTemplate = (GappedSequence) alignment.symbolListForLabel(template.getPDBCode());
		
		return run(templateID, template, gappedQuery, gappedTemplate);
	}
	private Alignment getAlignment(Sequence querySeq, Sequence templateSequence) {
		// The query is always placed first and the template second.
		List<Sequence> sequences = new ArrayList<Sequence>(2);
		sequences.add(0, querySeq);
		sequences.add(1, templateSequence);
		ClustalWRunner clustal;
		AlignmentProgramRunner xalign;
		Alignment alignment;
		try {
			clustal = new ClustalWRunner(querySeq, sequences);
			clustal.run();
			alignment = clustal.getAlignment();
		}
		catch (Exception e) {
			xalign = new XAlignRunner(querySeq, sequences);
			xalign.run();
			alignment = xalign.getAlignment();
		}
		assert alignment != null;
		return alignment;
	}

	/**
	 * Run the Homodeller program, passing in the given sequence
	 * 
	 * @param sequence The sequence, as a <code>String</code>
	 * @return The homodeller output file, or null if it fails
	 */
	private File runHomodellerProgram(String sequence) {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		String homodellerPath = config.getStringValue("homodeller");
		File homodeller = new File(homodellerPath);
		File dir = homodeller.getParentFile().getAbsoluteFile();
		
		File tempFile;
		try {
			tempFile = File.createTempFile("homodeller_input", ".in");
			tempFile.deleteOnExit(); 
			PrintWriter w = new PrintWriter(tempFile);
			// This inserts a newline after every run of 50 word characters. For example, a
			// 120-residue sequence is written as lines of 50, 50 and 20.
			w.println(sequence.replaceAll("(\\w{50})", "$1\n"));
			w.close();
		} catch (IOException e) {
			logger.error("Cannot write temp file", e);
			return null;
		}
		
		try {
			// Runtime.exec(String) splits the command on whitespace, so neither the program path
			// nor the temp file path can contain spaces.
			String command = homodellerPath + " " + tempFile.getPath();
	        Process proc = Runtime.getRuntime().exec(command, null, dir);

	        // Both output streams of the child process are drained on their own threads so the
	        // child never blocks on a full pipe.
	        StreamHandler errorReader = new StreamHandler(proc.getErrorStream(), "ERROR", System.err);
	        StreamHandler outputReader = new StreamHandler(proc.getInputStream(), "OUTPUT", System.out);
	            
	        // any error message?
	        errorReader.start();
	        outputReader.start();

	        // check if the process has finished writing the files
	        // after reading the input
	        int exitVal = proc.waitFor();
	        if (exitVal != 0) {
	        	System.err.println("Homodeller failed ");
	        	return null;
	        } 
	        // Wait until all standard output has been consumed before handing over the result
	        // file. Homodeller writes that file next to the input, with ".out" appended.
	        while (! outputReader.isFinished()) {
	        	Thread.sleep(10);
	        }
	        
	        // return the output file
	        return new File(tempFile.getAbsolutePath() + ".out");
	    } catch (InterruptedException e) {
	        logger.error("Homodeller Interrupted", e);
	    }
	    catch (IOException ioError) {
	        logger.error("Cannot run homodeller command", ioError);
	    }

	    return null;
	}

	/**
	 * Read the info file generated by Homodeller
	 * @param infoFile
	 * @return The aligned query and database sequences
	 */
	public List<HomodellerOutputResult> readInfoFile(File infoFile) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(infoFile));
		try {
		List<HomodellerOutputResult> rv = new ArrayList<HomodellerOutputResult>();
		String line = "";
		while (line != null) {
			HomodellerOutputResult result = new HomodellerOutputResult();
			while ((line = reader.readLine()) != null) {
				// Skip ahead to the next line containing "*(", which opens one template block.
				// Each pass of the outer loop parses one block into one result until end of file.
				if (line.contains("*(")) 
					break;
			}
			StringBuilder query = new StringBuilder();
			StringBuilder database = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				// Only the mixed-case "Title" line matches, not "TITLE". The ID is the text
				// between the first and second colon. For example, "Title   : 1hjr1_1hjr:A|..."
				// gives "1hjr1_1hjr".
				if (line.contains("Title")) {
					String[] strings = line.split(":");
					result.templatePDBID = strings[1].trim();
				}
				else if (line.contains("Query Seq:")) {
					// This takes the fixed 50-column window at character positions 11 to 60. Each
					// line must be at least 61 characters long, or substring throws.
					query.append(line.substring(11, 61)); // 50 characters long
				}
				else if (line.contains("Database.:")) {
					database.append(line.substring(11, 61));
				}
				else if (line.contains("*(")){ // end of outputinfo
					reader.reset();
					break;
				}
				// The mark is set after every line that is not a block start. When the next "*("
				// line is reached, reset() rewinds to just before it, so the next outer pass finds
				// that line again as its block start. A line longer than 2000 characters would
				// outrun the mark's read-ahead limit.
				reader.mark(2000);
			}

			// Blanks inside the fixed-width windows are treated as alignment gaps.
			String queryStr = query.toString().replace(" ", "-");
			String databaseStr = database.toString().replace(" ", "-");

			assert queryStr.length() == databaseStr.length() : "Query and database sequences are not the same length";

			// Trim the end gappers
			char[] queryChars = queryStr.toCharArray();
			char[] dbChars = databaseStr.toCharArray();
			
			int length = -1;
			// Trailing columns where both rows are gaps are cut off. For example, query "AB--" and
			// database "A---" leave index 1 as the last kept column, giving "AB" and "A-".
			for (int i = queryChars.length-1; i >= 0; i--) {
				char q = queryChars[i];
				char d = dbChars[i];
				if (q != '-' || d != '-') {
					length = i;
					break;
				}
			}
			if (length < 0)
				continue;
			queryStr = queryStr.substring(0, length+1);
			databaseStr = databaseStr.substring(0, length+1);
			assert queryStr.length() == databaseStr.length() : "Query and database sequences are not the same length";
			try {
				result.querySeq = ProteinTools.createGappedProteinSequence(queryStr,
						"QUERY");
				result.databaseSeq = ProteinTools.createGappedProteinSequence(databaseStr,
						result.templatePDBID);
			} catch (IllegalSymbolException e) {
				e.printStackTrace();
				continue;
			}

			rv.add(result);
		}

		return rv;
		} finally {
			reader.close();
		}
	}

	/**
	 * Given a Structure, verify that the underlying structure has one chain
	 * (if more, perform rest of pipeline on that chain)
	 * 
	 * @param structure The Structure to verify
	 * @param templateID The PDB ID associated with the template
	 * @return A Structure that contains one chain
	 */
	@SuppressWarnings("unchecked")
	private static Structure removeExtraChainsFromTemplate(Structure structure, String templateID) {
		List<Chain> chains = structure.getChains(0);
		// A five-character ID such as "1hjrA" names its chain in the fifth character, and every
		// other chain is dropped. If no chain has that name, none remain and the assertion below
		// fails. Any other ID length keeps only the first chain.
		if (chains.size() > 1 && templateID.length() == 5) {
			String chainID = String.valueOf(templateID.charAt(4));
			List<Chain> chainsToRemove = new ArrayList<Chain>();
			for (Chain chain : chains) {
				String name = chain.getName();
				if (name.equals(chainID)) {
					logger.debug("Found chain "+templateID.charAt(4));
				}
				else {
					chainsToRemove.add(chain);
				}
			}
			for (Chain c : chainsToRemove)
				chains.remove(c);
		}
		else if (chains.size() > 1) { 
			for (int i = chains.size()-1; i >= 1; i--)
				chains.remove(i);
			// Get the first chain and do the predictions with it
			Chain chain = chains.get(0);
			logger.debug("Found chain "+chain.getName());
		}
		assert chains.size() == 1 : "Chains has more than 1 chain";
		
		// Convert it to our structure with better things
		if (structure.nrModels() > 1)
			structure = new ProteusStructureImpl(structure, true);
		return structure;
	}

	/**
	 * This holds one template block from homodeller's output together with the ranking data
	 * getBestTemplate fills in. Results compare by similarity, adjusted for ligand and
	 * experimental technique.
	 */
	public static class HomodellerOutputResult implements Comparable<HomodellerOutputResult> {
		public String templatePDBID;
		public GappedSequence querySeq;
		public GappedSequence databaseSeq;
		public Structure template;
		
		public enum TECHNIQUE { NONE, NMR, XRAY };
		public TECHNIQUE technique = TECHNIQUE.NONE;
		public boolean hasLigand;
		public double sequenceSimilarity;
		
		public int compareTo(HomodellerOutputResult other) {
			double LIGAND_THRESHOLD = 0.5;
			double XRAY_THRESHOLD = 0.4;
			
			double rv = other.sequenceSimilarity - this.sequenceSimilarity;
			// A template flagged hasLigand is ranked as if its similarity were 0.5 lower than the
			// other's. For example, 0.60 with a ligand against 0.30 without gives 0.30 + 0.5 -
			// 0.60 = 0.20, which becomes 200, so it still sorts after the other.
			if (hasLigand != other.hasLigand) {
				if (hasLigand)
					rv = other.sequenceSimilarity + LIGAND_THRESHOLD - this.sequenceSimilarity;
				else if (other.hasLigand)
					rv = other.sequenceSimilarity - (this.sequenceSimilarity + LIGAND_THRESHOLD);
			}
			else if (technique != other.technique) {
				// Between NMR and X-RAY templates, the NMR one is ranked as if its similarity were
				// 0.4 lower. NONE compared with either technique keeps the plain similarity
				// difference.
				if (technique == TECHNIQUE.NMR && other.technique == TECHNIQUE.XRAY)
					rv = other.sequenceSimilarity + XRAY_THRESHOLD - this.sequenceSimilarity;
				else if (technique == TECHNIQUE.XRAY && other.technique == TECHNIQUE.NMR)
					rv = other.sequenceSimilarity - (this.sequenceSimilarity + XRAY_THRESHOLD);
			}
			
			// A positive value sorts this result after the other, so the list runs from highest to
			// lowest adjusted similarity. Scaling by 1000 and casting truncates toward zero, so
			// differences under 0.001 compare equal. For example, 0.8234 against 0.8231 gives 0.3,
			// which becomes 0.
			return (int)(rv*1000);
		}
		@Override
		public String toString() {
			return ""+String.format("%.2f", sequenceSimilarity) + ", technique = " + technique + ", ligand = " + hasLigand;
			
		}

	}

	public static class Result implements Serializable {
		public ProteusStructureImpl model;
		public ProteusStructureImpl template;
		public String templateName;
		public GappedSequence query;
		public GappedSequence database;
		public Result(Structure model, Structure template, GappedSequence query,
				GappedSequence database, String title) {
			// Both the model and the template are wrapped in ProteusStructureImpl with the flag
			// set to false.
			this.template = new ProteusStructureImpl(template, false);
			this.model = new ProteusStructureImpl(model, false); 
			this.database = database;
			this.query = query;
			this.templateName = title;
		}
		
	}

	public static void main(String[] args) throws JSAPException,
			BioException, IOException {
		JSAPResult options = parseCommandLine(args);
		if (options != null)
			runFromCommandLine(options);
	}
	public static JSAPResult parseCommandLine(String[] args) throws JSAPException {
		SimpleJSAP options =
			new SimpleJSAP(
				"Proteus",
				"Homology Modeling "+VERSION,
				new Parameter[] {
						new Switch(ENERGY_MINIMIZATION_FLAG, 'e', "energy-minimization", "If you want to run energy minimization"),
						new FlaggedOption(OUTPUT_FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'o', "output", "The output file for the homology model."),
						new FlaggedOption(QUERY_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'q', "query_id", "The PDB ID of the query sequence"),
						new FlaggedOption(TEMPLATE_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 't', "template_id", "The PDB ID of the template sequence."),
						new UnflaggedOption(FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, false, "The name of the FASTA file containing the query sequence(s)."),
						new FlaggedOption(ALIGNMENT_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'a', "alignment", "The name of the alignment file containing the query sequence and the template sequence.  One sequence must correspond to the 'id' parameter, and the other a valid PDB ID. The alignment file must be in ClustalW format"),
						new FlaggedOption(ALIGNMENT_ID_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, '\0', "id", "Required only if providing an alignment.  Must correspond to the ID of the query sequence in the alignment"),	
				}
		

		);

		JSAPResult config = options.parse(args);

		if (options.messagePrinted()) {
			printUsage(options);
			return null;
		}

		// At least one of a FASTA file, a query ID or an alignment file must be given. A FASTA
		// file must also exist.
		if (!config.contains(FILE_FLAG) && !config.contains(QUERY_ID) && !config.contains(ALIGNMENT_FLAG)) {
			System.err.println("****************************************************");
			System.err.println("You must specify either a FASTA file, a PDB query ID, or an alignment file\n");
			printUsage(options);
			return null;
		} else if (config.contains(FILE_FLAG) && !(new File(config.getString(FILE_FLAG))).exists()) {
			System.err.println("Input file does not exist\n");
			printUsage(options);
			return null;			
		}
		if (config.contains(OUTPUT_FILE_FLAG)) {
			try {
				// Opening the stream tests that the output path is writable. FileOutputStream
				// creates the file or truncates an existing one.
				new FileOutputStream(config.getString(OUTPUT_FILE_FLAG)).close();
			} catch (IOException e) {
				printUsage(options);
				return null;
			}
		}
		// An alignment file must exist and must come with the 'id' option naming the query's
		// label.
		if (config.contains(ALIGNMENT_FLAG)) {
			if (!(new File(config.getString(ALIGNMENT_FLAG)).exists())) {
				System.err.println("Alignment file does not exist\n");
				return null;
			}
			else if (!config.contains(ALIGNMENT_ID_FLAG)) {
				System.err.println("Invalid paramaters.  You must specify the 'id' parameter when you provide an alignment, which corresponds to the ID in the alignment for which you wish to create a structure");
				return null;
			}
		}
		
		return config;
	}
	private static void printUsage(SimpleJSAP options) {
		System.err.println("Usage: ");
		System.err.println("  " + options.getUsage());
		System.err.println();
		System.err.println(options.getHelp());
	}
	public static void runFromCommandLine(JSAPResult options) throws IOException,
			BioException {
		
		Chain realChain = null;
		String sequence = null;
		Alignment alignment = null;
		// Inputs are checked in this order: FASTA file, then PDB query ID, then alignment file.
		// Only the first one present is used.
		if (options.contains(FILE_FLAG)) { // run from file
			List<Sequence> sequences = ProteusTools.parseFasta(new File(options.getString(FILE_FLAG)));
			if (sequences.size() > 1)
				System.out.println("Homodeller only runs on one sequence for now.");
			// Only the first FASTA record is modelled, and an empty file makes get(0) throw.
			Sequence seq = sequences.get(0);
			sequence = seq.seqString();
		}
		else if (options.contains(QUERY_ID)) { // run from PDB or textfile (similar to PDB file format)
			String queryID = options.getString(QUERY_ID).toUpperCase();
			
			Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
			File pdbDir = new File(config.getStringValue("pdb_dir"));
			
			// mkdir creates only the last directory in the path, not missing parents.
			if (!pdbDir.exists()) pdbDir.mkdir();
			
		    InputStream in = PDBFileLoader.getPDBFile(queryID, new File[]{pdbDir});
		    try {
			    PDBFileParser pdbReader = new PDBFileParser();
			    Structure realFile = pdbReader.parsePDBFile(in);
			    realChain = realFile.getChain(0);
			    HomodellerUtils.removeHetatoms(realChain);
			    sequence = realChain.getSequence();
		    }
		    finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }				
		    }
		}
		else if (options.contains(ALIGNMENT_FLAG)) {
			String alignmentFile = options.getString(ALIGNMENT_FLAG);
			ClustalWParser parser = new ClustalWParser();
			try {
				parser.parse(alignmentFile);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			alignment = parser.getAlignment();
		}
		else
			throw new IllegalStateException("Didn't supply either a file or query ID");
		
		String templateID = null;
		if (options.contains(TEMPLATE_ID)) {
			templateID = options.getString(TEMPLATE_ID);
		}
		HomodellerImpl homodeller = new HomodellerImpl();
		Result result;
		
		// An explicit template takes precedence. Otherwise a given alignment is used, and only
		// then does homodeller search for a template.
		if (templateID != null && sequence != null)
			result = homodeller.run(sequence, templateID);
		else if (alignment != null) {
			String id = options.getString(ALIGNMENT_ID_FLAG);
			if (id == null) {
				System.err.println("Must provide an 'id' parameter when passing in an alignment.  See --help.");
			}
			// This returns null when the id is not a label in the alignment, and that case ends
			// the run here.
			result = homodeller.run(id, alignment);
			if (result == null)
				return;
				
		}
		else
			result = homodeller.run(sequence); // run homodeller to get the best template
		if (result == null)
			return;
		
		Chain resultChain = result.model.getChain(0);

		System.out.println("Similarity %: " + HomodellerUtils.getSequenceSimilarity(result.database.seqString(), result.query.seqString()) * 100);
		
		if (realChain != null) {
			String resultSequence = resultChain.getSequence();
			if (!resultSequence.equals(sequence)) {
				// The model can cover only part of the query, for example after end gaps are
				// trimmed. The reference chain is cut to the same span before computing RMSD. For
				// example, a 100-residue model found at offset 10 in a 120-residue query gives
				// subChain(10, 110).
				int start = sequence.indexOf(resultSequence);
				assert start != -1 : "Result sequence is not a subsequence of the query sequence";
				int end = start + resultSequence.length();
				realChain = ChainTools.subchain(realChain, start, end);
			}
			
			Superpose.RMSD rmsd = Superpose.findRMSD(realChain, resultChain);
			System.out.println("Comparing to " + options.getString(QUERY_ID).toUpperCase());
			System.out.println(rmsd);
		}
		
		if (options.contains(ENERGY_MINIMIZATION_FLAG) && options.getBoolean(ENERGY_MINIMIZATION_FLAG)) {
			// minimize and superpose
			System.out.println("Running enerygy minimization...");
			Structure minimizedStructure = HomodellerImpl.runEnergyMinimization(result.model);
			resultChain = minimizedStructure.getChain(0);
			if (realChain != null) {
				Superpose.RMSD rmsd = Superpose.findRMSD(realChain, resultChain);
				System.out.println("Comparing minimized structure to " + options.getString(QUERY_ID).toUpperCase());
				System.out.println(rmsd);
			}
		}
		if (options.contains(OUTPUT_FILE_FLAG)) {
			String file = options.getString(OUTPUT_FILE_FLAG);
			System.out.println("Writing to " + file);
			HomodellerUtils.writeChainToFile(file, resultChain);
		}
		else {
			HomodellerUtils.writeChainToStream(System.out, resultChain);
		}
	}
	/**
	 * Perform energy minimization on the given structure.  The minimizer is
	 * chosen by the 'energyMinimizer' config value: GAFolder by default,
	 * PepMake otherwise.
	 * @param structure
	 * @return
	 */
	public static Structure runEnergyMinimization(Structure structure) {
		Config config = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		// This defaults to "gafolder" when unset. Any other value selects pepmake with torsion
		// angles fixed.
		String minimizerName = config.getStringValue("energyMinimizer", "gafolder");
				
		EnergyMinimizer minimizer;
		if (minimizerName.equals("gafolder")) {
			minimizer = new GAFolderRunner(structure);
		}
		else {
			// pepmake
			PepmakeRunner.Options options = new PepmakeRunner.Options();
			options.fixTorsionAngles = true;
			minimizer = new PepmakeRunner(structure, options);
		}
		return minimizer.getMinimizedStructure();
	}
	
	public Result run(Sequence sequence, String templateID) {
		return run(sequence.seqString(), templateID);
	}
	public Result run(Sequence sequence, File structure) {
		try {
			// "WEB_SEQUENCE" is not five characters long, so chain selection keeps the first
			// chain. It also becomes the PDB code when the file carries none.
			FileInputStream in = new FileInputStream(structure);
			try {
				return run(sequence, readTemplateStructure(in, "WEB_SEQUENCE"));
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
