/*
 * Runs homology modelling end to end in the Proteus directory through Proteus.main,
 * HomodellerImpl.main and VadarRunner, and checks that a Homodeller failure sends mail.
 * databases() builds the databases once and writes a query file: HAIRPIN has a homolog and NOHOM
 * does not. model runs Proteus with the given options on that file and returns the PDB text
 * written next to the output path. checkModel parses that text. firstX tells a minimized model
 * from an unminimized one by comparing the first atom's x coordinate. Tests that change the global
 * Config restore the old value in finally.
 */
package ca.ualberta.proteus.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.biojava.PDBFileParser;
import ca.ualberta.proteus.program.homodeller.HomodellerImpl;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.db.CreateDatabase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.structure.Structure;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Proteus -h and -h -e, HomodellerImpl's command line and VadarRunner, run in the Proteus
 * directory, whose pdb/ holds the template entries.
 */
public class HomologyModellingIT {

	static final String HAIRPIN = "SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK";
	static final String NO_HOMOLOG = "MSNDKPTLEEALRRAQELAEKGNPDGAKVYTIEVRTDGSN";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File queries;

	@BeforeClass
	public static void databases() throws Exception {
		// Runs with no arguments before any test, so the databases exist for all of them.
		CreateDatabase.main(new String[0]);
		queries = tmp.newFile("q.fasta");
		Files.write(queries.toPath(), (">HAIRPIN\n" + HAIRPIN + "\n>NOHOM\n" + NO_HOMOLOG + "\n").getBytes());
	}

	static String model(String... options) throws Exception {
		File out = tmp.newFile();
		// copyOf pads the options with nulls, which are then filled in. For "-t", "-h" the
		// arguments become "-t", "-h", the query file, "-o", the output path.
		String[] args = java.util.Arrays.copyOf(options, options.length + 3);
		args[options.length] = queries.getPath();
		args[options.length + 1] = "-o";
		args[options.length + 2] = out.getPath();
		Proteus.main(args);
		// The model is read from the output path with ".pdb" appended, not from the output file
		// itself.
		return new String(Files.readAllBytes(new File(out.getPath() + ".pdb").toPath()));
	}

	/** The model of HAIRPIN: one chain of the query's residues. */
	static Structure checkModel(String pdb) throws Exception {
		// Both queries go into one file, so it must hold the NOHOM remark and exactly one chain,
		// whose residues equal HAIRPIN.
		assertTrue(pdb, pdb.contains("REMARK   1 NOHOM has no homolog"));
		File f = tmp.newFile();
		Files.write(f.toPath(), pdb.getBytes());
		Structure model = new PDBFileParser().parsePDBFile(new FileInputStream(f));
		assertEquals(1, model.size());
		assertEquals(HAIRPIN, model.getChain(0).getSequence());
		return model;
	}

	static double firstX(Structure s) throws Exception {
		return s.getChain(0).getGroup(0).getAtom(0).getX();
	}

	@Test
	public void modelOnTheHomologOrTheNoHomologRemark() throws Exception {
		String pdb = model("-t", "-h");
		// (?s) lets .* run across lines. Only the first line is pinned: the PROTEUS2 remark, a
		// date of two digits, a month abbreviation and two digits, then the query name.
		assertTrue(pdb.matches("(?s)REMARK    PROTEUS2 +\\d\\d-[A-Z][a-z]{2}-\\d\\d   HAIRPIN\n.*"));
		assertEquals(-1.491, firstX(checkModel(pdb)), 1e-3);
	}

	@Test
	public void energyMinimizationByEitherMinimizer() throws Exception {
		Structure gafolder = checkModel(model("-t", "-h", "-e"));
		// With -e the first atom must move away from its position in the unminimized model.
		assertNotEquals(-1.491, firstX(gafolder), 1e-3);
		Config homodeller = Config.getConfig("HOMODELLER", "config/homodeller.xml");
		// Config is global, so the minimizer is set back to gafolder even if the check fails.
		homodeller.setStringValue("energyMinimizer", "pepmake");
		try {
			checkModel(model("-t", "-h", "-e"));
		} finally {
			homodeller.setStringValue("energyMinimizer", "gafolder");
		}
		// a minimizer that gives no model back: the homology model is kept
		String gafolderPath = homodeller.getStringValue("gafolder");
		// The old path is kept and restored in finally, so later tests use the real minimizer.
		homodeller.setStringValue("gafolder", "/bin/false");
		try {
			assertEquals(-1.491, firstX(checkModel(model("-t", "-h", "-e"))), 1e-3);
		} finally {
			homodeller.setStringValue("gafolder", gafolderPath);
		}
	}

	@Test
	public void modelsOnTheSolubleAndTheMembraneTemplateEntries() throws Exception {
		// point mutants of 9HLXA (seqsee.db) and of 9TMSA (TM database only)
		String helices = "NGMMAKLRDALKAMAQMREEEKKASPPSALALRLLMKKKLKRAERAEEGSPNRMRAMLELKAEMKKAEMRDN";
		String membrane = "SPNNNDPTTGKGPTNGDDPNTDDKSLAGMVLGILAVLAMAVGAAVLANDDNGTTPNTNTGKGDGKSKQEKKAMLAAALKPTPSKA";
		File two = tmp.newFile("templates.fasta");
		Files.write(two.toPath(), (">HELICES\n" + helices + "\n>MEMBRANE\n" + membrane + "\n").getBytes());
		File out = tmp.newFile();
		Proteus.main(new String[] { "-t", "-h", two.getPath(), "-o", out.getPath() });
		// The lookahead split keeps the PROTEUS2 remark at the start of each piece; the two
		// queries give two models, in input order.
		String[] models = new String(Files.readAllBytes(new File(out.getPath() + ".pdb").toPath())).split("(?=REMARK    PROTEUS2)");
		assertEquals(2, models.length);
		for (int i = 0; i < 2; i++) {
			assertTrue(models[i], models[i].contains("\nREMARK   1 " + (i == 0 ? "HELICES" : "MEMBRANE") + "\n"));
			File f = tmp.newFile();
			Files.write(f.toPath(), models[i].getBytes());
			assertEquals(i == 0 ? helices : membrane,
					new PDBFileParser().parsePDBFile(new FileInputStream(f)).getChain(0).getSequence());
		}
	}

	@Test
	public void homodellerImplCommandLineModelsAndMinimizes() throws Exception {
		File out = tmp.newFile("m.pdb");
		File one = tmp.newFile("one.fasta");
		Files.write(one.toPath(), (">HAIRPIN\n" + HAIRPIN + "\n").getBytes());
		// Models HAIRPIN on template 9TPL with minimization and writes it to m.pdb.
		HomodellerImpl.main(new String[] { one.getPath(), "-t", "9TPL", "-e", "-o", out.getPath() });
		Structure model = new PDBFileParser().parsePDBFile(new FileInputStream(out));
		assertEquals(HAIRPIN, model.getChain(0).getSequence());
	}

	@Test
	public void vadarGivesTheTemplatesSecondaryStructure() throws Exception {
		// The path is relative, so this needs the Proteus directory as the working directory.
		Structure template = new PDBFileParser().parsePDBFile(new FileInputStream("pdb/9TPL.pdb"));
		StructureAnnotatedSequence s = (StructureAnnotatedSequence) VadarRunner.getSecondaryStructure(template);
		// The expected annotation is in lowercase letters.
		assertEquals("chhhhhhhhhhhhhcccccchhhhhhhhhhhhhhhhhhc", s.getStructureAnnotation().seqString());
	}

	@Test
	public void homodellerErrorIsMailed() throws Exception {
		// Starts a local test SMTP server on the port that ServerSetupTest.SMTP defines.
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		// the session EmailUtils takes, pointed at the test server's port
		Properties props = new Properties();
		props.put("mail.smtp.host", "localhost");
		props.put("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		Session.getDefaultInstance(props, null);
		Config.getConfig().setStringValue("emailServer", "localhost");
		try {
			ProteusSettings settings = new ProteusSettings();
			settings.setSequence(ProteinTools.createProteinSequence(HAIRPIN, "HAIRPIN"));
			settings.setRunOnlyTM(true);
			settings.setRunHomodeller(true);
			// An empty uploaded structure together with a template ID that is not a PDB code is
			// expected to make Homodeller fail.
			settings.setStructure(tmp.newFile("upload.pdb"));
			settings.setTemplateID("not a PDB code");
			new ProteusImpl(settings).run();
			// Waits up to 10000 ms for one message, whose subject and recipient are then checked
			// against the config's email value.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage message = mail.getReceivedMessages()[0];
			assertEquals("Homodeller error", message.getSubject());
			assertEquals(Config.getConfig().getStringValue("email"), message.getAllRecipients()[0].toString());
		} finally {
			// The server stops even when an assertion fails.
			mail.stop();
		}
	}
}
