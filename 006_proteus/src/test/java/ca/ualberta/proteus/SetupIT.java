/*
 * Runs Setup and the packaged jar as separate java processes inside a fresh copy of the Proteus
 * directory, as a new user would. freshInstall copies the working directory into a per-test
 * temporary folder without generated files. run starts a command there, with stdin taken from an
 * answers file and stdout and stderr merged into a log that it returns. setup runs Setup with
 * three prompt answers. The tests then check the log, the proteus.config it writes, and a psipred
 * run that depends on that configuration.
 */
package ca.ualberta.proteus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Setup as a new user runs it: in a fresh copy of the Proteus directory, answering its prompts.
 */
public class SetupIT {

	/**
	 * Each test gets its own folder, which is deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A copy of the Proteus directory as the build leaves it, without what runs add. */
	File freshInstall() throws Exception {
		// The directory the tests run in is taken to be the Proteus directory.
		Path from = new File(".").getCanonicalFile().toPath();
		Path to = tmp.newFolder("proteus").toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(from)) {
			// Files are dropped by file name: any .faa file or .faa.* file, predictions.xml,
			// proteus.config and formatdb.log. The copy therefore starts with no configuration and
			// no formatted database files.
			files = walk.filter(p -> !p.getFileName().toString().matches(".*\\.faa\\..*|.*\\.faa|predictions\\.xml|proteus\\.config|formatdb\\.log"))
					.collect(Collectors.toList());
		}
		for (Path p : files) {
			// Files.walk lists a directory before its contents, so each directory is created
			// before files are copied into it.
			Path target = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p))
				Files.createDirectories(target);
			else
				Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
		}
		// nr.faa is copied back after the filter, so the copy holds only the raw FASTA file and
		// none of its .faa.* companions.
		Files.copy(from.resolve("data/nr.faa"), to.resolve("data/nr.faa"));
		return to.toFile();
	}

	static String run(File dir, String input, String... command) throws Exception {
		File in = new File(dir, "answers.txt");
		Files.write(in.toPath(), input.getBytes());
		File out = new File(dir, "run.log");
		// Output goes only to run.log. The exit code is not checked; the tests judge the run by
		// the log alone.
		Process p = new ProcessBuilder(command).directory(dir).redirectInput(in).redirectErrorStream(true)
				.redirectOutput(out).start();
		p.waitFor();
		return new String(Files.readAllBytes(out.toPath()));
	}

	static String setup(File dir, String... flags) throws Exception {
		// The three input lines answer the makemat prompt, then a wrong NR path, then the real
		// path; the wrong path is expected to print "That file does not exist" and prompt again.
		String[] command = new String[] { "java", "-cp", "proteus.jar", "ca.ualberta.proteus.Setup" };
		// Flags are appended after the main class name.
		command = Stream.concat(Stream.of(command), Stream.of(flags)).toArray(String[]::new);
		// makemat is not on the PATH; the NR database is given wrong first
		return run(dir, dir + "/src/psipred/src/makemat\n/nowhere/nr.faa\n" + dir + "/data/nr.faa\n", command);
	}

	@Test
	public void setupWritesTheConfigurationThatProteusThenUses() throws Exception {
		File dir = freshInstall();
		String log = setup(dir);
		assertTrue(log, log.contains("That file does not exist"));
		assertTrue(log, log.endsWith("Proteus install successful.\n"));
		String config = new String(Files.readAllBytes(new File(dir, "proteus.config").toPath()));
		// The makemat and NR entries come from the answers. The tmhmm entry is expected under the
		// copy although no answer gave it.
		assertTrue(config, config.contains("<entry key=\"makemat.command\">" + dir + "/src/psipred/src/makemat</entry>"));
		assertTrue(config, config.contains("<entry key=\"blast.dbname\">" + dir + "/data/nr.faa</entry>"));
		assertTrue(config, config.contains("<entry key=\"tmhmm\">" + dir + "/src/TMHMM/bin/tmhmm</entry>"));

		Files.write(new File(dir, "q.fasta").toPath(), ">Q\nSPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK\n".getBytes());
		// Runs a psipred prediction with the written configuration. The report must hold the
		// header, then the residues, then the predicted structure line.
		run(dir, "", "java", "-jar", "proteus.jar", "-m", "psipred", "q.fasta", "-o", "q.txt");
		String report = new String(Files.readAllBytes(new File(dir, "q.txt").toPath()));
		assertTrue(report, report.startsWith(">Q\n"));
		assertTrue(report, report.contains("SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK\nCHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHHC"));
	}

	@Test
	public void setupWithHomodellerAndFromTheDefaults() throws Exception {
		File dir = freshInstall();
		String log = setup(dir, "-h");
		assertTrue(log, log.contains("Gafolder successful"));
		assertTrue(log, log.endsWith("Proteus install successful.\n"));
		File config = new File(dir, "proteus.config");
		// Changes num_alignments from 50 to 7, so the -c rerun below must restore the default
		// value rather than keep the edited one.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()))
				.replace("<entry key=\"num_alignments\">50</entry>", "<entry key=\"num_alignments\">7</entry>").getBytes());
		log = setup(dir, "-c");
		assertTrue(log, log.endsWith("Proteus install successful.\n"));
		assertTrue(new String(Files.readAllBytes(config.toPath())).contains("<entry key=\"num_alignments\">50</entry>"));
	}

	@Test
	public void helpStopsBeforeTheInstall() throws Exception {
		File dir = freshInstall();
		String log = setup(dir, "--help");
		assertTrue(log, log.contains("--build-homodeller"));
		// No welcome text means --help stopped before any install step ran.
		assertFalse(log, log.contains("Welcome"));
	}
}
