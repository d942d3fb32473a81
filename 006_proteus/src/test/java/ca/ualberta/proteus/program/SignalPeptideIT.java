/*
 * Runs Proteus's signal-peptide and membrane prediction over one FASTA file of four queries,
 * written once for the class, and also calls PredictSPTMRunner directly. run appends the query
 * file and a fresh -o report file to the given options. signalSection cuts one query's
 * signal-peptide block out of a report. The queries cover a peptide found by a homolog, one found
 * only by the model, a homolog match that starts later in the query, and no peptide.
 */
package ca.ualberta.proteus.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.predictSPTM.PredictSPTMRunner;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.db.CreateDatabase;

import java.io.File;
import java.nio.file.Files;

import org.biojava.bio.seq.ProteinTools;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Proteus --organism and -i, run in the Proteus directory; PredictSPTMRunner with its program.
 */
public class SignalPeptideIT {

	/** close to 9SPEA of the eukaryotic signal-peptide database */
	static final String BY_HOMOLOG = "MRRLLVILALFLLLLLLLFSASAKPNSDGAEMKRARRLKKKLKQLQQNNTNGIKITYVGDTD";
	/** no homolog there; the EUKARYOTIC model ends on residue 22 */
	static final String BY_MODEL = "MKKLLVILAVFLLALLSSGSAAQPTDGSWNEYRFKHLEGSTQRDNPQG";
	/** 9SPEA from its residue 18 on: the peptide runs from the first residue to 9SPEA's cleavage site */
	static final String LATE_HOMOLOG = "MKKLLVILAVFLLALLSSGSAAKPNSDGAEMKRARRLKKKLKQLQQNNT";
	/**
	 * Expected to have no signal peptide.
	 */
	static final String NONE = "SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File queries;

	@BeforeClass
	public static void databases() throws Exception {
		CreateDatabase.main(new String[0]);
		queries = tmp.newFile("sp.fasta");
		Files.write(queries.toPath(),
				(">BYHOMOLOG\n" + BY_HOMOLOG + "\n>BYMODEL\n" + BY_MODEL + "\n>LATE\n" + LATE_HOMOLOG + "\n>NONE\n" + NONE
						+ "\n").getBytes());
	}

	static String run(String... args) throws Exception {
		File out = tmp.newFile();
		// copyOf pads the array with three nulls, which are then filled with the query file, -o
		// and the report path, so callers pass only options.
		String[] all = java.util.Arrays.copyOf(args, args.length + 3);
		all[args.length] = queries.getPath();
		all[args.length + 1] = "-o";
		all[args.length + 2] = out.getPath();
		Proteus.main(all);
		return new String(Files.readAllBytes(out.toPath()));
	}

	static String signalSection(String report, String name) {
		// The block runs from just after its header line to the first blank line; the header has
		// to be in the report.
		String head = ">" + name + " (Signal peptide - first 60 residues)\n";
		int at = report.indexOf(head) + head.length();
		return report.substring(at, report.indexOf("\n\n", at));
	}

	@Test
	public void eukaryoticSignalPeptidesAreFoundByHomologAndByModel() throws Exception {
		String report = run("-t", "--organism", "3");
		// 84 = 60 residues, the newline, then 22 S and the lowercase c at the cleavage site.
		assertEquals(BY_HOMOLOG.substring(0, 60) + "\n" + "SSSSSSSSSSSSSSSSSSSSSSc",
				signalSection(report, "BYHOMOLOG").substring(0, 84));
		// BY_MODEL is 48 residues, fewer than 60, so the whole sequence shows; 23 = the newline,
		// 21 S and c.
		assertEquals(BY_MODEL + "\n" + "SSSSSSSSSSSSSSSSSSSSSc", signalSection(report, "BYMODEL").substring(0, BY_MODEL.length() + 23));
		// 32 = the newline plus 31 marks: 21 S, c, then the secondary-structure letters after the
		// peptide.
		assertEquals(LATE_HOMOLOG + "\n" + "SSSSSSSSSSSSSSSSSSSSScCCCCCCHHH", signalSection(report, "LATE").substring(0, LATE_HOMOLOG.length() + 32));
		assertEquals("No signal peptide found", signalSection(report, "NONE"));
		// the hydrophobic core of a signal peptide is no membrane helix
		assertTrue(report, report.contains(">BYHOMOLOG (Predicted Transmembrane Structure)\nNo transmembrane region found"));
		assertTrue(report, report.contains(">BYMODEL (Predicted Transmembrane Structure)\nNo transmembrane region found"));
	}

	@Test
	public void organismOutOfRangeIsRefused() throws Exception {
		// Organism 4 is refused before anything is written, leaving the report file empty.
		assertEquals("", run("-t", "--organism", "4"));
	}

	@Test
	public void identityFilterLeavesOutTheIdenticalHomolog() throws Exception {
		String report = run("-t", "-v", "-i", "90");
		String alignment = report.substring(report.indexOf(">NONE(Alignment)"));
		// With -i 90 the NONE alignment still lists 9NMRA but no longer 9TPLA.
		assertTrue(alignment, alignment.contains(" 9NMRA "));
		assertFalse(alignment, alignment.contains(" 9TPLA "));
	}

	@Test
	public void predictSPTMMarksThePeptideAndItsCleavageSite() throws Exception {
		StructureAnnotatedSequence s = new PredictSPTMRunner(
				ProteinTools.createProteinSequence(BY_MODEL, "BYMODEL"), Organism.EUKARYOTIC).runSPTM();
		// The runner marks the peptide in lower case, with s up to the c at residue 22; trim drops
		// the blank marks after it, and the residues are unchanged.
		assertEquals("sssssssssssssssssssssc", s.getStructureAnnotation().seqString().trim());
		assertEquals(BY_MODEL, s.seqString());
	}
}
