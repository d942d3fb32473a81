/*
 * Runs Proteus's membrane and structure reports on single-query files written by each test, and
 * checks the databases CreateDatabase exports. The class setup runs CreateDatabase once, and every
 * test reads what it left in the working directory. fasta writes one named query; run adds -o and
 * a fresh report path to the options and returns the report.
 */
package ca.ualberta.proteus.program;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.db.CreateDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Proteus -t and CreateDatabase, run in the Proteus directory on queries made for the run: a
 * membrane protein close to 9TMAA of the TM database, and a soluble one equal to 9TPLA.
 */
public class TransmembraneIT {

	/**
	 * The first 60 residues form the first line of the membrane section checked below.
	 */
	static final String TM_QUERY = "GGNPPSSNIGVLGAMMIVVVLLLGMALLVKGDGKPENGGLIGMLMMMVGGIALILLLVLS"
			+ "KDDSGSGNGKGALMGLMMVLLLIIIILAVILLNKGDTSKDPLGAVAVFIVGALLFGLAAFADTTTNNDN";
	static final String SOLUBLE_QUERY = "SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createDatabases() throws Exception {
		CreateDatabase.main(new String[0]);
	}

	static File fasta(String name, String residues) throws Exception {
		File f = tmp.newFile(name + ".fasta");
		Files.write(f.toPath(), (">" + name + "\n" + residues + "\n").getBytes());
		return f;
	}

	static String run(String... args) throws Exception {
		File out = tmp.newFile();
		// Callers put the query file among their options; only -o and the report path are added.
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-o";
		all[args.length + 1] = out.getPath();
		Proteus.main(all);
		return new String(Files.readAllBytes(out.toPath()));
	}

	@Test
	public void everyStructureDatabaseIsExportedAndFormattedForBlast() throws Exception {
		Config config = Config.getConfig();
		// Each key names a FASTA file in the Config; the file must be nonempty and have the .psq
		// file that formatdb writes for a protein database.
		for (String key : new String[] { "PDB", "blast.TMPDB", "blast.BBDB", "blast.SPDB.euk", "blast.SPDB.gram+",
				"blast.SPDB.gram-" }) {
			String fasta = config.getStringValue(key);
			assertTrue(key, new File(fasta).length() > 0);
			assertTrue(key, new File(fasta + ".psq").exists());
		}
		// System.out is swapped for a buffer so the check's printout can be searched, and put back
		// in finally even if Proteus throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream check = new ByteArrayOutputStream();
		System.setOut(new PrintStream(check));
		try {
			Proteus.main(new String[] { "--check-databases", fasta("check", SOLUBLE_QUERY).getPath() });
		} finally {
			System.setOut(stdout);
		}
		// The TM structure database must report three sequences, and no database may be reported
		// as missing.
		assertTrue(check.toString(), check.toString().contains("seqsee_pdbtm.db has 3 sequences"));
		assertFalse(check.toString(), check.toString().contains("missing"));
		// the check needs no query
		check.reset();
		System.setOut(new PrintStream(check));
		try {
			Proteus.main(new String[] { "--check-databases" });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(check.toString(), check.toString().contains("seqsee_pdbtm.db has 3 sequences"));
	}

	@Test
	public void membraneQueryHasItsHelicesMarked() throws Exception {
		// With -t and no -v, the membrane section is taken from its header onwards.
		String report = run("-t", fasta("TMQ", TM_QUERY).getPath());
		String tm = report.substring(report.indexOf("(Predicted Transmembrane Structure)"));
		// the first helix of 9TMAA, residues 9 to 29
		assertTrue(tm, tm.contains(TM_QUERY.substring(0, 60) + "\n--------" + "TTTTTTTTTTTTTTTTTTTTT" + "----------T"));
		assertFalse(report.contains("No transmembrane region found"));
	}

	@Test
	public void solubleQueryHasNoMembraneRegionAndTheHomologsHelices() throws Exception {
		String report = run("-t", "-v", fasta("SOLQ", SOLUBLE_QUERY).getPath());
		// The secondary structure comes from the homolog: 39 letters, one per residue.
		assertTrue(report, report.contains(SOLUBLE_QUERY + "\nCHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHHC"));
		// with the confidence of the overlay, not that of the all-coil baseline
		assertTrue(report, report.contains("CHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHHC\n999999999999999999999999999999999999999"));
		assertTrue(report.contains("No transmembrane region found"));
		// The query row has three gap columns after GNG, opposite residues the homolog has and the
		// query lacks.
		assertTrue(report.contains("(Alignment)\n QUERY SPEELLKKAIELAKKGNG---DSAEKVLELLKEALRLAEEGK"));
	}

	@Test
	public void homologsThatStartAfterTheFirstResidueKeepTheirColumns() throws Exception {
		// ten residues put in front of 9BSHA (with T20V) and of 9TMSA
		String sheet = "GSHMPQNPGS" + "DTSFVTSIKTDKSTITFRIVTTKKGTVFSISVSGGGNNTTFRFSISNK";
		String membrane = "GSHMPQNPGS" + "SPNNNDPTTGKGPTNGDDPNTDDKSLAGMVLGILAVLAMAVGAAVLANDD" + "NGTTPNTNTGKGDGKSKQEKKAMLAAALKPTPSKS";
		// and 9TPLA without two residues: its homologs cover every residue, the gap is no column
		String deletion = SOLUBLE_QUERY.substring(0, 24) + SOLUBLE_QUERY.substring(26);
		File queries = tmp.newFile("late.fasta");
		Files.write(queries.toPath(), (">SHEET\n" + sheet + "\n>MEMBRANE\n" + membrane + "\n>GAP\n" + deletion + "\n").getBytes());
		String report = run("-t", "-v", queries.getPath());
		// Ten spaces, then 48 stars over the residues a homolog covers; the ten added residues are
		// predicted C.
		assertTrue(report, report.contains(">SHEET\n          " + "*".repeat(48) + "\n" + sheet + "\nCCCCCCCCCC" + "CCCEEEEEEECCCCEEEEEEECCCCEEEEEEEECCCCCEEEEEEECCC"));
		// 9BSHA's row starts with ten ~ for the added residues and keeps T where the query has V.
		assertTrue(report, report.contains("\n 9BSHA ~~~~~~~~~~DTSFVTSIKTDKSTITFRITTTKKGTVFSISVSGGGNNTTFRFSISNK\n"));
		// All 37 residues of the GAP query are starred, with no column for the two removed ones.
		assertTrue(report, report.contains(">GAP\n" + "*".repeat(37) + "\n" + deletion + "\n"));
		// 35 dashes = the 10 added residues plus the 25 residues of 9TMSA before its helix; then
		// 22 T and 3 dashes make up the 60.
		String tm = report.substring(report.indexOf(">MEMBRANE (Predicted Transmembrane Structure)"));
		// the helix of 9TMSA, its residues 26 to 47
		assertTrue(tm, tm.contains(membrane.substring(0, 60) + "\n" + "-".repeat(35) + "T".repeat(22) + "---"));
	}
}
