/*
 * Installs Proteus from its own directory by checking that gcc, make and perl start, finding or
 * asking for the BLAST tools, ClustalW and the sequence databases, and building the bundled C and
 * Perl tools with make. It then runs each tool and the whole pipeline on two built-in test
 * proteins. Every step writes command and data paths into the shared static Config, and main saves
 * it to proteus.config only when doSetup reports success. Order matters: formatdb.command must be
 * stored before any database is formatted, and default database paths must be set before
 * findDatabase checks them. External programs start through Runtime.exec, with StreamHandler
 * threads draining their output.
 */
package ca.ualberta.proteus;

import ca.ualberta.cs.homodeller.Homodeller;
import ca.ualberta.cs.homodeller.HomodellerException;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.StreamHandler;
import ca.ualberta.proteus.util.XAlignRunner;
import ca.ualberta.proteus.util.db.CreateDatabase;

import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * 
 * This class is responsible for installation: it locates and builds the
 * external programs Proteus needs and tests them.
 * 
 * 
 */
public class Setup {

	/**
	 * Name of the working configuration file in the current directory. It is read at class load if
	 * present, and main writes to a file of the same name.
	 */
	private static String CONFIG_FILE = "proteus.config";

	/**
	 * Fallback file, proteus.config.default, read when proteus.config is missing or when the clean
	 * switch is given.
	 */
	private static String CONFIG_FILE_DEFAULT = CONFIG_FILE + ".default";

	/**
	 * Process-wide configuration from Config.getConfig(). Every find, test and build method stores
	 * paths here, and main persists it.
	 */
	static Config config;

	/**
	 * Separate configuration registered as HOMODELLER and filled by setupHomodellerConfig.
	 * buildHomodeller reads its gafolder entry, so setupHomodellerConfig must run first, as
	 * doSetup does.
	 */
	static Config homodellerConfig;

	/**
	 * Residues of the first test sequence, used by the BLAST, XAlign, full-pipeline and homodeller
	 * tests.
	 */
	final static String testProtein = "VTAEIRLYITEGEVEDYRVFLERLEQSGLE";

	/**
	 * Residues of the second test sequence, run through the pipeline with the Gram-positive
	 * organism setting.
	 */
	final static String testProtein2 = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";

	/**
	 * Built in the static block; stays null if ProteinTools rejects a residue.
	 */
	private static Sequence testSequence; 
	
	private static Sequence testSequence2; 
	
	private static final String VERSION = "1.1";

	private static final String CLEAN_FLAG = "clean";

	private static final String HOMODELLER_FLAG = "build_homodeller";
	
	/**
	 * Set by the -h/--build-homodeller switch. When false, homodeller is neither built nor tested
	 * and plays no part in the result of doSetup.
	 */
	private static boolean buildHomodeller = false;
	
	static {			
		// Chooses the file Config reads before main runs, so values from an earlier install become
		// the defaults shown in prompts.
		config = Config.getConfig();
		
		if (new File(CONFIG_FILE).exists()) {
			config.setConfigFile(CONFIG_FILE);
		} else {
			config.setConfigFile(CONFIG_FILE_DEFAULT);
		}

		// An IllegalSymbolException only prints its trace; setup carries on with null test
		// sequences.
		try {
			testSequence = new SimpleSequence(ProteinTools
					.createProtein(testProtein), "", "1EIWA",
					new SimpleAnnotation());
			testSequence2 = new SimpleSequence(ProteinTools
					.createProtein(testProtein2), "", "TM",
					new SimpleAnnotation());
		} catch (IllegalSymbolException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the working directory and parses the switches, then runs doSetup on standard input.
	 * The configuration is written only when doSetup returns true and Config reports a change.
	 */
	public static void main(String[] args) throws IOException, JSAPException {

		if (!ensureCurrentDir()) {
			return;
		}

		SimpleJSAP options = 
			new SimpleJSAP("Proteus",
			       	"Comprehensive Secondary Structure Predictions, Local Version " + Setup.VERSION,
					new Parameter[] {
							new Switch(CLEAN_FLAG, 'c', "clean", "Clean the existing configuration and start fresh."),
							new Switch(HOMODELLER_FLAG, 'h', "build-homodeller", "Apply this option if you wish to use homodeller"),
					});
		
		// If JSAP printed help or a parse error, setup stops before any configuration is touched.
		JSAPResult jsapResult = options.parse(args);
		if (options.messagePrinted()) {
			return;
		}
		
		
		

		// --clean points Config at the default file instead of the one chosen in the static block.
		if(jsapResult.getBoolean(CLEAN_FLAG)){
			config.setConfigFile(CONFIG_FILE_DEFAULT);
		}
		
		if(jsapResult.getBoolean(HOMODELLER_FLAG)){
			Setup.buildHomodeller = true;
		}
		

		BufferedReader stdin =  new BufferedReader(new InputStreamReader(System.in));

		boolean passed = doSetup(stdin);
		if (passed) {
			// The target is reset to proteus.config, so a run that read the default file (a fresh
			// install or --clean) still saves to the working file.
			config.setConfigFile("proteus.config");
			if (config.isChanged()) {
				config.writeConfig();
			}
			System.out.println("Proteus install successful.");
		} else {
			System.out.println("Proteus install failed.");
		}
		
	}

	

	/**
	 * Runs every step in a fixed order. It returns true only when both ProteusImpl runs give
	 * non-null results and, if buildHomodeller is set, homodeller does too. Failed tool tests only
	 * print messages. A missing gcc, make or perl exits the JVM, and a database prompt that gives
	 * up returns false early.
	 */
	public static boolean doSetup(BufferedReader input) throws IOException {
		System.out.println("*---------------------------------*");
		System.out.println("Welcome to the Proteus Setup Program!");
		System.out.println("*---------------------------------*");
		boolean finished = false;

		// check for programs
		findBasePrograms();

		// Must come before the database steps: it stores formatdb.command, which formatDB and
		// findDatabase use to index FASTA files.
		findBioinformaticsPrograms(input);

		setupHomodellerConfig();

		// Fills the PDB, seqsee_db and blast.* FASTA paths that findDatabase and formatDB check
		// next. On a complete install those steps therefore ask nothing.
		setupDefaultValues();
		
		// A database creation error is printed, and setup continues.
		try {
			CreateDatabase.verbose = false;
			CreateDatabase.createDatabases();
		} catch (BioException e1) {
			e1.printStackTrace();
		}
		
		
		// locate databases
		if (!findDatabase(input, "blast.dbname",
				"Where is the NR database located ", true)) {
			// Any database lookup that gives up makes setup fail, so nothing is written to
			// proteus.config.
			return false;
		}
		if (!findDatabase(input, "PDB",
				"Where is the PDB structure database located ", true)) {
			return false;
		}
		// runFormatDB is false here, so a path entered for seqsee_db is never passed to formatdb.
		if (!findDatabase(input, "seqsee_db",
				"Where is the SeqSee structure database located ", false)) {
			return false;
		}

		String curdir = getCurDir();

		// pdb_dir is asked for only when it has no value yet. A blank answer accepts <curdir>/pdb.
		if(!config.contains("pdb_dir")){
			String pdb_dir = curdir + "/pdb";
			pdb_dir = queryDirectory(input,
					"Where do you want to store temporary pdb files? ", pdb_dir);
			config.setStringValue("pdb_dir", pdb_dir);
		}

		// run formatdb on the bundled BLAST databases
		formatDB("blast.TMPDB");
		// Each bundled FASTA file is indexed only when no .phr file sits beside it, so a second
		// setup skips them all.
		formatDB("blast.BBDB");
		formatDB("blast.SPDB.euk");
		formatDB("blast.SPDB.gram+");
		formatDB("blast.SPDB.gram-");
		

		
		// The PSI-BLAST hits returned here feed the XAlign test, so testBLAST must run first.
		List<Sequence> blastResult = testBLAST(testSequence);

		
		
		testXAlign(curdir, testSequence, blastResult);
		
		
		testJNET(curdir);
		
		
		testPSIPRED(curdir);

		
		testTM(curdir);

		// Runs only with the -h switch. It must precede the homodeller test below, which needs the
		// built binaries and their config entries.
		if(buildHomodeller){
			buildHomodeller(curdir);
		}
		
		
		System.out.println("Testing complete package...");
		// First full run: testSequence with default settings.
		ProteusImpl proteus = new ProteusImpl(testSequence);
		proteus.run();
		ScoreAnnotatedSequence proteusResult = proteus.getResult();
		
		
		
		System.out.println("Testing transmembrane sequence...");
		
		// Second run: the second test sequence with the organism set to Gram-positive.
		ProteusSettings settings = new ProteusSettings();
		settings.setSequence(testSequence2);
		settings.setOrganism(Organism.GRAM_POSITIVE);
	
		proteus = new ProteusImpl(settings);
		proteus.run();
		ScoreAnnotatedSequence proteusResult2 = proteus.getResult();
		
		System.out.println(proteusResult2);
		
		
		
		// Stays null if homodeller throws, which makes the result false when homodeller was
		// requested.
		Homodeller.Result homodellerResult = null;
		if(buildHomodeller){
			System.out.println("Testing homodeller...");
			Homodeller homodeller = new Homodeller();
			try {
				homodellerResult = homodeller.run(testSequence);
			} catch (HomodellerException e) {
				e.printStackTrace();
			}
		}
		
		// For example, with buildHomodeller false and both Proteus results non-null, rv is true
		// even if some tool tests printed errors.
		boolean rv = proteusResult != null && proteusResult2 != null;
		if(buildHomodeller){
			rv &= (homodellerResult != null);
		}
		
		return rv;
	}

	/**
	 * This method is called to create the blast / fasta databases necessary for
	 * running BLAST
	 * 
	 * @param db config key of the FASTA file to format
	 */
	private static void formatDB(String db) {
		// Runs formatdb only when the FASTA file exists and no .phr file sits beside it. For
		// example, seqsee_pdbtm.faa without seqsee_pdbtm.faa.phr gets indexed once, and later
		// calls skip it. A missing FASTA file is skipped without a message.
		String tmpdb = config.getStringValue(db);
		if (new File(tmpdb).exists()
				&& !new File(tmpdb + ".phr").exists()) {
			String formatdb = config.getStringValue("formatdb.command");
			runProgram(formatdb + " -i " + tmpdb + " -p T -o T");
		}
	}

	/**
	 * Sets the commands for blastall, blastpgp, makemat, formatdb and clustalw. When blastall is
	 * not on PATH, the directory of the path the user gives becomes the prefix for the other three
	 * BLAST tools. Otherwise those tools are tried by bare name.
	 */
	private static void findBioinformaticsPrograms(BufferedReader input)
			throws IOException {
		String blastDir = "";
		if (!findProgram("blastall -version", "BLAST")) {
			String path = "";
			// locate supplies a suggested path, shown in brackets; pressing Enter accepts it.
			if (LocateUtil.isLocateInstalled()) {
				path = LocateUtil.locate("blastall");
				if (path == null) {
					path = "";
				}
			}

			int iteration = 0;

			// Asks at most four times. The condition iteration++ < 3 repeats the loop after
			// iterations 0, 1 and 2. The last answer is stored even if no file exists there.
			do {
				errorMessage("BLASTALL is not in this system's PATH.  Where is it? ["
						+ path + "]");
				// A null at end of input keeps the previous suggestion, just like a blank answer.
				String s = input.readLine();
				if ((s != null) && (!s.equals(""))) {
					path = s;
				}

				config.setStringValue("blastall.command", path);
			} while (!new File(path).exists() && iteration++ < 3);

			// getParent of a bare name such as blastall is null, which leaves blastDir empty. For
			// example, /opt/blast/bin/blastall gives /opt/blast/bin/blastpgp.
			blastDir = new File(path).getParent();
			if (blastDir == null) {
				blastDir = "";
			}
		} else {
			config.setStringValue("blastall.command", "blastall");
		}

		

		String blastCmd = "blastpgp";
		if (!blastDir.equals("")) {
			blastCmd = blastDir + "/" + blastCmd;
		}

		// A single answer is stored without checking that the file exists.
		if (!findProgram(blastCmd + " -version", "PSI-BLAST")) {
			errorMessage("PSI-BLAST (blastpgp) is not in this system's PATH.  Where is it?");
			String s = input.readLine();
			config.setStringValue("blastpgp.command", s);
		} else {
			config.setStringValue("blastpgp.command", blastCmd);
		}

		blastCmd = "makemat";
		if (!blastDir.equals("")) {
			blastCmd = blastDir + "/" + blastCmd;
		}

		if (!findProgram(blastCmd, "makemat")) {
			errorMessage("makemat is not in this system's PATH.  Where is it?");
			String s = input.readLine();
			config.setStringValue("makemat.command", s);
		} else {
			config.setStringValue("makemat.command", blastCmd);
		}

		blastCmd = "formatdb";
		if (!blastDir.equals("")) {
			blastCmd = blastDir + "/" + blastCmd;
		}

		if (!findProgram(blastCmd, "formatdb")) {
			errorMessage("formatdb is not in this system's PATH.  Where is it?");
			String s = input.readLine();
			config.setStringValue("formatdb.command", s);
		} else {
			config.setStringValue("formatdb.command", blastCmd);
		}
		
	

		String clustalw = "clustalw";
		// clustalw is started with the argument in.db. findProgram only checks that the process
		// starts and ignores its exit status.
		if (!findProgram(clustalw + " in.db", "clustalw")) {
			String path = "";
			if (LocateUtil.isLocateInstalled()) {
				path = LocateUtil.locate("clustalw");
				if (path == null) {
					path = "";
				}
			}

			int iteration = 0;

			do {
				errorMessage("ClustalW is not in this system'path PATH.  Where is it? ["
						+ path + "]");
				String s = input.readLine();
				if ((s != null) && (!s.equals(""))) {
					path = s;
				}

				config.setStringValue("clustalw.command", path);
			} while (!new File(path).exists() && iteration++ < 3);
		} else {
			config.setStringValue("clustalw.command", clustalw);
		}
	}

	/**
	 * Exits the JVM with status -1 when gcc, make or perl cannot be started, before any
	 * configuration is written.
	 */
	private static void findBasePrograms() {
		if (!findProgram("gcc")) {
			errorMessage("You are missing the GNU compiler (gcc). Please install before compiling Proteus.");
			System.exit(-1);
		}

		if (!findProgram("make")) {
			errorMessage("You are missing the GNU make utility (make). Please install before compiling Proteus.");
			System.exit(-1);
		}

		if(!findProgram("perl -version", "perl")){
			errorMessage("You are missing PERL. Please install before compiling Proteus.");
			System.exit(-1);			
		}
	}

	/**
	 * proteus.jar in the working directory marks the Proteus directory. getCurDir and every
	 * relative path used later depend on this.
	 */
	private static boolean ensureCurrentDir() {
		File file = new File("proteus.jar");
		if (!file.exists()) {
			System.out
					.println("\n** ERROR: You must run setup from within the Proteus directory **\n");
			return false;
		}
		return true;
	}

	/**
	 * Asks the user for a directory, falling back to the given default when
	 * nothing is entered.
	 */
	private static String queryDirectory(BufferedReader input, String question,
			String defaultDir) throws IOException {
		System.out.print(question);
		System.out.print("[" + defaultDir + "]");
		String s = input.readLine();
		// End of input (null) is treated like a blank answer.
		if (s == null || s.length() == 0) {
			return defaultDir;
		} else {
			return s;
		}
	}

	/**
	 * Sets the hmmpfam, tmhmm and tmbhunt paths under curdir/src and builds a tool when its probe
	 * fails. Failures are printed, never returned.
	 */
	private static void testTM(String curdir) {
		String hmmerDir = curdir + "/src/hmmer";
		String hmmerCmd = hmmerDir + "/src/hmmpfam";
		config.setStringValue("hmmpfam", hmmerCmd);
		// The probe waits up to 60 seconds and then destroys the process. It fails only when
		// hmmpfam cannot be started, and only then do configure and make run.
		if (!findProgram(hmmerCmd, "hmmpfam", 60000)) {
			// configure runs with hmmerDir as its working directory, before make.
			runProgram(hmmerDir + "/configure", "hmmer configure", hmmerDir);
			errorMessage("Trying to make hmmpfam...");
			makeProgram(hmmerDir, true);
			if (findProgram(hmmerCmd, "hmmpfam")) {
				System.out.println("hmmpfam successful");
			} else {
				System.out.println("***Error*** [Cannot run hmmpfam]");
			}
		}

		config.setStringValue("tmhmm", curdir + "/src/TMHMM/bin/tmhmm");
		// Only execute bits are set for the TMHMM files; nothing in that directory is built.
		makeRunnable(new File(config.getStringValue("tmhmm")));
		makeRunnable(new File(curdir + "/src/TMHMM/bin/decodeanhmm"));
		makeRunnable(new File(curdir + "/src/TMHMM/bin/tmhmmformat.pl"));

		if (!findProgram(config.getStringValue("tmhmm"), "tmhmm", 60000)) {
			System.out.println("***Error*** [Cannot run tmhmm]");
		}

		String tmbhuntDir = curdir + "/src/tmbhunt";
		String tmbhuntCmd = tmbhuntDir + "/TMB_hunt.pl";
		config.setStringValue("tmbhunt", tmbhuntCmd);
		// The probe starts perl with the script path as its argument.
		if (!findProgram("perl " + tmbhuntCmd, "tmbhunt", 60000)) {
			errorMessage("Trying to make tmbhunt...");
			makeProgram(tmbhuntDir, true);
			if (findProgram("perl " + tmbhuntCmd, "tmbhunt")) {
				System.out.println("tmbhunt successful");
			} else {
				System.out.println("***Error*** [Cannot run tmbhunt]");
			}
		}
	}

	/**
	 * Records the psipred, psipass and data paths. It always runs make clean and make in
	 * src/psipred/src before probing, and a failed probe repeats that build once.
	 */
	private static void testPSIPRED(String curdir) {
		String psipredCmd = curdir + "/src/psipred/src/psipred";
		config.setStringValue("psipred.command", psipredCmd);
		config.setStringValue("psipass.command", curdir
				+ "/src/psipred/src/psipass2");
		config.setStringValue("psipred.datadir", curdir + "/src/psipred/data");
		makeProgram(curdir + "/src/psipred/src", true);

		if (!findProgram(psipredCmd, "psipred")) {
			errorMessage("Trying to make psipred...");
			makeProgram(curdir + "/src/psipred/src", true);
			if (findProgram(psipredCmd, "psipred")) {
				System.out.println("PSIPRED successful");
			} else {
				System.out.println("***Error*** [Cannot run PSIPRED]");
			}
		}
	}

	/**
	 * Records the jnet command and its helper scripts, marks the helpers executable and always
	 * builds src/jnet/src. The build is repeated once if jnet still cannot be started.
	 */
	private static void testJNET(String curdir) {
		String jnetCmd = curdir + "/src/jnet/src/jnet";
		config.setStringValue("jnet.command", jnetCmd);
		config.setStringValue("parse_psi.command", curdir + "/src/jnet/parse_psi");
		config.setStringValue("gethmm.command", curdir + "/src/jnet/gethmm");
		config.setStringValue("getpssm.command", curdir + "/src/jnet/getpssm");
		config.setStringValue("msf2jnet.command", curdir + "/src/jnet/msf2jnet");
		
		makeRunnable(new File(config.getStringValue("parse_psi.command")));
		makeRunnable(new File(config.getStringValue("gethmm.command")));
		makeRunnable(new File(config.getStringValue("getpssm.command")));
		makeRunnable(new File(config.getStringValue("msf2jnet.command")));
		makeRunnable(new File(curdir + "/src/jnet/hmmbuild"));
		makeRunnable(new File(curdir + "/src/jnet/hmmconvert"));
		
		makeProgram(curdir + "/src/jnet/src", true);
		if (!findProgram(jnetCmd, "jnet")) {
			errorMessage("Trying to make jnet...");
			makeProgram(curdir + "/src/jnet/src", true);
			if (findProgram(jnetCmd, "jnet")) {
				System.out.println("JNET successful");
			} else {
				System.out.println("***Error*** [Cannot run JNET]");
			}
		}
	}

	/**
	 * Stores the homodeller paths in the main config, then builds homodeller, simplex and
	 * gafolder. The gafolder path comes from homodellerConfig, which setupHomodellerConfig filled
	 * earlier in doSetup.
	 */
	private static void buildHomodeller(String curdir) {
		/* build homodeller */
		String homodellerCmd = curdir + "/src/homodeller/homodeller";
		config.setStringValue("homodeller", homodellerCmd);
		config.setStringValue("loop.db", curdir + "/data/looppdb.new");
		config.setStringValue("side.db", curdir + "/data/side.db");
		config.setStringValue("phipsi", curdir + "/src/homodeller/phipsi");
		config.setStringValue("simplex", curdir + "/src/homodeller/simplex");
		if (!findProgram(homodellerCmd, "homodeller")) {
			errorMessage("Trying to make homodeller...");
			makeProgram(curdir + "/src/homodeller", true);
			if (findProgram(homodellerCmd, "homodeller")) {
				System.out.println("Homodeller successful");
			} else {
				System.out.println("***Error*** [Cannot make Homodeller]");
			}
		}

		// simplex is built in the homodeller directory, so a failed probe reruns make there.
		if (!findProgram(config.getStringValue("simplex"), "simplex")) {
			makeProgram(curdir + "/src/homodeller", true);
			if (findProgram(config.getStringValue("simplex"), "simplex")) {
				System.out.println("Simplex successful");
			} else {
				System.out.println("***Error*** [Cannot run simplex]");
			}
		}

		/* build gafolder */
		makeProgram(curdir + "/src/gafolder", true);

		if (findProgram(homodellerConfig.getStringValue("gafolder"), "gafolder")) {
			System.out.println("Gafolder successful");
		} else {
			System.out.println("***Error*** [Cannot run Gafolder]");
		}
	}

	/**
	 * Loops until the configured path names an existing regular file, returning true at once if it
	 * already does. Each non-blank answer is stored right away, even when it is invalid, so it
	 * shows up as the bracketed default on the next prompt.
	 */
	private static boolean findDatabase(BufferedReader input, String configKey,
			String prompt, boolean runFormatDB) throws IOException {
		int attempts = 0;

		File f;
		while (!(f = new File(config.getStringValue(configKey, "")))
				.exists() || !f.isFile()) {

			System.out.print(prompt + " ["
					+ config.getStringValue(configKey, "") + "]? ");
			String s = input.readLine();

			if (s != null && !s.equals("")) {
				config.setStringValue(configKey, s);
				File file = new File(s);
				if (!file.isFile()) {
					System.out
							.println("That file does not exist or is a directory.  Please enter the database file.");
					// an invalid entry does not count as an attempt
					continue;
				}
				// A newly entered FASTA file is formatted right away when runFormatDB is set,
				// using the same .phr check as formatDB.
				if (runFormatDB && new File(s).exists()
						&& !new File(s + ".phr").exists()) {
					String formatdb = config.getStringValue("formatdb.command");
					runProgram(formatdb + " -i " + s + " -p T -o T");
				}
			}
			// A blank answer or one that names a file counts as an attempt; a non-file answer
			// skipped by continue does not. The 22nd counted attempt returns false.
			if (attempts++ > 20) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get the current startup directory.
	 */
	private static String getCurDir() {
		// Absolute path of the working directory, which ensureCurrentDir confirmed is the Proteus
		// directory. For example, /opt/proteus gives /opt/proteus/src/xalign for XAlign.
		return new File("").getAbsolutePath();
	}

	/**
	 * Runs BLASTP against blast.dbname, then PSI-BLAST against PDB, printing Passed for each
	 * non-null result. It returns the PSI-BLAST hits for the XAlign test; a null result prints
	 * nothing and is returned as is.
	 */
	private static List<Sequence> testBLAST(Sequence sequence) {

		System.out.print("Testing BLAST-P...");
		
		BlastSettings settings = new BlastSettings();
		settings.setSequence(sequence);
		settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
		settings.setDatabase(config.getStringValue("blast.dbname"));
			
		BlastRunner blast = new BlastRunner(settings);
		blast.run();
		blast.cleanupTempFiles();
		List<Sequence> blastResult = blast.getUnalignedResult();
		
		if (blastResult != null) {
			System.out.println("Passed");
		}

		System.out.print("Testing PSI-BLAST...");
		blast = new BlastRunner(settings);
		settings.setBlastType(BlastSettings.BLASTTYPE.PSIBLAST);
		settings.setDatabase(config.getStringValue("PDB"));
		
		blast.run();
		blast.cleanupTempFiles();
		blastResult = blast.getUnalignedResult();
		if (blastResult != null) {
			System.out.println("Passed");
		}
		
		return blastResult;
	}

	/**
	 * Generates the XAlign parameters with makeParms.pl and builds xalign_x if it is absent, then
	 * runs XAlignRunner on the sequence and the BLAST hits. Every branch in the loop either breaks
	 * or sets secondTime, so the body runs a single pass. A failed run rebuilds XAlign through
	 * xalignError.
	 */
	private static void testXAlign(String curdir, Sequence sequence,
			List<Sequence> blastResult) throws IOException {

		boolean XAlignOK = false;
		boolean secondTime = false;

		/*
		 * generate the xalign parameters in /src/xalign
		 */
		File dir = new File(curdir + "/src/xalign/");

		// makeParms.pl runs in the xalign directory with PWD as its only environment entry. Its
		// process is waited on before the build.
		String[] envp = { "PWD=" + dir.getAbsolutePath() };
		Runtime runtime = Runtime.getRuntime();

		// An IOException from starting perl propagates out of doSetup.
		Process parms = runtime.exec("perl makeParms.pl", envp, dir);
		// Both streams are drained on their own threads so the child cannot block on a full pipe
		// before waitFor returns.
		new StreamHandler(parms.getErrorStream(), "ERROR", System.err).start();
		new StreamHandler(parms.getInputStream(), "OUTPUT", System.err).start();
		try {
			parms.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}


		while (!secondTime) {

			String cmd = curdir + "/src/xalign/xalign_x";
			if (!new File(cmd).exists()) {
				errorMessage("Trying to make XAlign...");
				makeProgram(curdir + "/src/xalign/", true);

				String actualCmd = curdir + "/src/xalign/run_xalign";
				// Passing here means only that run_xalign could be started; the wait lasts at most
				// 3 seconds.
				if (findProgram(actualCmd, "XAlign", 3000)) {
					XAlignOK = true;
				}

				config.setStringValue("xalign.command", actualCmd);
			} else {
				XAlignOK = true;
			}

			// xalign.command always points at the run_xalign wrapper, whether or not it was just
			// built.
			config.setStringValue("xalign.command", curdir + "/src/xalign/run_xalign");

			if (XAlignOK) {
				System.out.print("Testing XAlign...");
				try {

					XAlignRunner xalign = new XAlignRunner(sequence,
							blastResult);
					xalign.setAddToDB(false);
					xalign.setKeepOutput(false);
					xalign.setUseCache(false);
					
					xalign.run();
					
					Alignment alignment = xalign.getAlignment();
					if (xalign.isFinished() && (alignment != null)) {
						System.out.println("Passed");
						break;
					} else {
						secondTime = xalignError(curdir);						
					}
				} catch (Exception e) {
					secondTime = xalignError(curdir);
				}

			} else {
				System.out.println("***Error*** [Cannot run XAlign]");
				secondTime = true;
			}
				
		}
	}

	/**
	 * Prints the error and runs make clean and make in src/xalign. It always returns true, which
	 * ends the loop in testXAlign.
	 */
	private static boolean xalignError(String curdir) {
		System.out.println("***Error*** [Cannot run XAlign]");
		makeProgram(curdir
				+ "/src/xalign/", true);
		boolean secondTime = true;
		return secondTime;
	}

	

	/**
	 * Adds default values to the configuration.
	 */
	private static void setupDefaultValues() {

		// blast.evalue and num_alignments keep values the user has already set. Every other key in
		// this method is overwritten on each setup.
		if (!config.contains("blast.evalue")) {
			config.setStringValue("blast.evalue", "0.001");
		}

		if (!config.contains("num_alignments")) {
			config.setStringValue("num_alignments", "50");
		}

		config.setStringValue("model1", "model.1");
		config.setStringValue("model2", "model.2");
		config.setStringValue("finalModel", "model.3");

		config.setStringValue("logging", "ERROR");
		
		String curdir = getCurDir();
		
		
		// setup predictSPTM databases
		config.setStringValue("GRAM+", curdir + "/data/HMMs/GRAM+.hmm");
		config.setStringValue("GRAM-", curdir + "/data/HMMs/GRAM-.-6seqs.hmm" );
		config.setStringValue("EUK", curdir + "/data/HMMs/EUKARYOTIC.hmm");

		// TMPDB and BBDB share the same pdbtm files. formatDB therefore indexes that FASTA file
		// once, and the second call finds the .phr file already there.
		config.setStringValue("TMPDB", curdir + "/data/seqsee_pdbtm.db");
		config.setStringValue("blast.TMPDB", curdir + "/data/seqsee_pdbtm.faa");
		
		config.setStringValue("BBDB", curdir + "/data/seqsee_pdbtm.db");
		config.setStringValue("blast.BBDB", curdir + "/data/seqsee_pdbtm.faa");
		
		config.setStringValue("SPDB.euk", curdir + "/data/seqsee_spdb_euk.db");
		config.setStringValue("blast.SPDB.euk", curdir + "/data/seqsee_spdb_euk.faa");
		
		config.setStringValue("SPDB.gram+", curdir
				+ "/data/seqsee_spdb_gram+ve.db");
		config.setStringValue("blast.SPDB.gram+", curdir
				+ "/data/seqsee_spdb_gram+ve.faa");
		config.setStringValue("SPDB.gram-", curdir
				+ "/data/seqsee_spdb_gram-ve.db");
		config.setStringValue("blast.SPDB.gram-", curdir
				+ "/data/seqsee_spdb_gram-ve.faa");
		
		
		
		// These PDB and seqsee_db defaults are the first paths findDatabase checks.
		config.setStringValue("seqsee_db", curdir
				+ "/data/seqsee.db");
		config.setStringValue("PDB", curdir
				+ "/data/seqsee.faa");

	}

	/**
	 * Sets up specific values for homodeller
	 */
	private static void setupHomodellerConfig() {

		// Fills the HOMODELLER configuration in config/homodeller.xml with absolute paths under
		// the current directory. It writes the file at once, whether or not setup later succeeds.
		homodellerConfig = Config.getConfig("HOMODELLER",
				"config/homodeller.xml");

		String curdir = getCurDir();

		homodellerConfig.setStringValue("loop.db", curdir + "/data/looppdb.new");
		homodellerConfig.setStringValue("side.db", curdir + "/data/side.db");
		homodellerConfig.setStringValue("phipsi", curdir + "/src/homodeller/phipsi");
		homodellerConfig.setStringValue("simplex", curdir + "/src/homodeller/simplex");
		homodellerConfig.setStringValue("homodeller", curdir + "/src/homodeller/homodeller");

		homodellerConfig.setStringValue("pdb_dir", curdir + "/pdb");

		homodellerConfig.setStringValue("gafolder", curdir + "/src/gafolder/gafolder");
		homodellerConfig.setStringValue("pepmake", curdir + "/src/gafolder/pepmake");

		homodellerConfig.setStringValue("energyMinimizer", "gafolder");

		homodellerConfig.writeConfig();
	}

	/**
	 * Runs make in the directory, after make clean when clean is set, and waits for each. It
	 * returns false only when a process cannot be started, because the exit status of make is not
	 * examined. Callers judge the build by probing the resulting binary.
	 */
	private static boolean makeProgram(String directory, boolean clean) {
		try {

			if (clean) {
				Process proc = Runtime.getRuntime().exec("make clean", null,
						new File(directory));

				try {
					StreamHandler errorReader = new StreamHandler(proc
							.getErrorStream(), "ERROR", System.err);
					StreamHandler outputReader = new StreamHandler(proc
							.getInputStream(), "OUTPUT", System.err);

					errorReader.start();
					outputReader.start();
					proc.waitFor();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Process proc = Runtime.getRuntime().exec("make", null,
					new File(directory));

			try {
				StreamHandler errorReader = new StreamHandler(proc
						.getErrorStream(), "ERROR", System.err);
				StreamHandler outputReader = new StreamHandler(proc
						.getInputStream(), "OUTPUT", System.err);

				errorReader.start();
				outputReader.start();
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			System.out.println("failed.");
			return false;
		}
		System.out.println("success.");
		return true;
	}

	private static boolean makeProgram(String directory) {
		return makeProgram(directory, false);
	}

	private static void makeRunnable(File file) {
		try {
			// Adds execute permission for the owner. The chmod process is waited on.
			Runtime.getRuntime().exec("chmod u+x " + file.getAbsolutePath(),
					null).waitFor();
		} catch (IOException e) {
			// Errors from chmod are printed, and setup continues.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void errorMessage(String s) {
		System.out.println(s);
	}

	private static boolean findProgram(String cmd) {
		return findProgram(cmd, null);
	}

	/**
	 * Probes a command by starting it. With timeout -1 it waits for exit and records the status.
	 * Otherwise a helper thread waits, the caller joins for at most timeout milliseconds and then
	 * destroys the process, and exitVal stays 0. It returns false only when the process cannot
	 * start or, with checkExitVal set, on a nonzero status. A command that exits with status 1
	 * therefore passes for every caller here, since all pass false.
	 */
	private static boolean findProgram(final String cmd,
			String name, int timeout, final boolean checkExitVal) {
		if (name == null) {
			System.out.print("Checking for " + cmd + "...");
		} else {
			System.out.print("Checking for " + name + "...");
		}

		try {
			final Process proc = Runtime.getRuntime().exec(cmd);
			int exitVal = 0;
			try {
				if (timeout == -1) {
					exitVal = proc.waitFor();
				} else {
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								proc.waitFor();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
					thread.join(timeout);
					// The process is destroyed after the join, whether or not it finished within
					// the timeout.
					proc.destroy();
				}
				if(checkExitVal){
					if(exitVal != 0){
						System.out.println("failed("+exitVal+").");
						return false;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			System.out.println("failed.");
			return false;
		}

		System.out.println("passed.");
		return true;
	}
	
	private static boolean findProgram(final String cmd,
			String name) {
		// No time limit and no exit-status check.
		return findProgram(cmd, name, -1);
	}
	
	
	private static boolean findProgram(final String cmd,
			String name, int timeout) {
		// No exit-status check.
		return findProgram(cmd, name, timeout, false);
	}

	private static boolean runProgram(final String cmd) {
		return runProgram(cmd, null, null);
	}

	/**
	 * Starts cmd, in dir when it is given, drains both streams to standard error and waits. It
	 * returns false only when the process cannot start. Runtime.exec splits cmd on whitespace, so
	 * no path inside it may contain a space.
	 */
	private static boolean runProgram(final String cmd,
			String name, String dir) {
		
		if (name == null) {
			System.out.print("Running " + cmd + "...");
		} else {
			System.out.print("Running " + name + "...");
		}

		try {
			Process proc;
			if(dir != null){
				proc = Runtime.getRuntime().exec(cmd, null, new File(dir));
			}else{
				proc = Runtime.getRuntime().exec(cmd);				
			}
			
			try {
				StreamHandler errorReader = new StreamHandler(proc
						.getErrorStream(), "ERROR", System.err);
				StreamHandler outputReader = new StreamHandler(proc
						.getInputStream(), "OUTPUT", System.err);

				errorReader.start();
				outputReader.start();
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			System.out.println("failed.");
			return false;
		}

		System.out.println("done.");
		return true;
	}

	/**
	 * Wraps the locate command to suggest a path when a program is not on PATH. It caches whether
	 * locate is available.
	 */
	static class LocateUtil {
		/**
		 * Null until the first check, then holds the probe result for the rest of the run.
		 */
		private static Boolean isLocateInstalled = null;

		/**
		 * Returns the first line of locate output that ends with the program name, for example
		 * /usr/bin/blastall for blastall. It returns null when no line matches or the process
		 * fails. Output is collected by a StreamHandler with no echo stream and read after
		 * waitFor.
		 */
		public static String locate(String program) {
			try {
				String cmd = "locate " + program;
				Process proc = Runtime.getRuntime().exec(cmd);
				try {
					StreamHandler errorReader = new StreamHandler(proc
							.getErrorStream(), "ERROR", System.err);
					StreamHandler outputReader = new StreamHandler(proc
							.getInputStream(), "OUTPUT");

					errorReader.start();
					outputReader.start();
					proc.waitFor();

					BufferedReader reader = new BufferedReader(
							new StringReader(outputReader.getInputString()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						if (line.endsWith(program)) {
							return line;
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		public static boolean isLocateInstalled() {
			if (isLocateInstalled == null) {
				// The probe passes whenever locate starts, since its exit status is not checked.
				isLocateInstalled = findProgram("locate --version", "locate");
			}
			return isLocateInstalled;
		}
	}

}
