/*
 * Turns a web form submission into queued prediction jobs and, when a job finishes, stores its
 * results and emails the submitter. The form is parsed into one or more sequences and an optional
 * template structure file. A single sequence goes through the four-argument handleSubmission,
 * which builds ProteusSettings, creates a ProteusImpl, puts it in the session and the queue, and
 * attaches a completion listener. That listener copies the settings into the job's logger,
 * persists the logger and builds an HTML email from the message helpers below. Other helpers
 * format result emails and links and write a list of the jobs that produced homology models.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.biojava.PDBFileParser;
import ca.ualberta.proteus.db.model.ProteusSettingsIntf;
import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.EmailUtils;
import ca.ualberta.cs.pdb.PDBFileDownloader;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.FastaFormat;
import org.biojava.bio.seq.io.SeqIOTools;
import org.biojava.bio.seq.io.SequenceBuilder;
import org.biojava.bio.seq.io.SequenceBuilderFactory;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.utils.ChangeVetoException;

/**
 * This class handles the submission for Proteus. It creates the
 * appropriate objects and adds the results to the submission store.
 * 
 */

public class ProteusSubmitHandler {
	/**
	 * Divider line placed between the sections of the email bodies built here.
	 */
	private static final String STARS = "************************************************************";

	/**
	 * Read once when the class loads; it is passed into each job's settings and makes getSequence
	 * take the first sequence of SeqSeeDB.
	 */
	private static boolean testing = Config.getConfig().getBooleanValue(
			"testing");

	/**
	 * Shared by all requests and used only in the progress line printed for each submission.
	 */
	private static int submissionCount = 0;

	/**
	 * Entry point for a form post. getSequenceList needs either a non-empty uploaded file or
	 * non-empty sequence text, or it throws. One parsed sequence is handled here, while several go
	 * to MultipleSubmissionHandler with the same template file.
	 */
	public static void handleSubmission(HttpServletRequest request,
			SubmitForm submitForm) throws BioException, IOException {

		List<Sequence> sequences = getSequenceList(submitForm);
		File PDBFIle = (submitForm != null) ? getPDBFile(submitForm) : null;
		if (sequences.size() == 1) {
			handleSubmission(request, submitForm, sequences.get(0), PDBFIle);
		} else {
			MultipleSubmissionHandler.handleSubmission(request, submitForm,
					sequences, PDBFIle);
		}
	}

	public static void handleSubmission(HttpServletRequest request,
			Sequence sequence) {
		handleSubmission(request, null, sequence, null);
	}

	public static void handleSubmission(HttpServletRequest request,
			Sequence sequence, File PDBFile) {
		handleSubmission(request, null, sequence, PDBFile);
	}

	/**
	 * The 2000-residue check sits outside the try block, so only that failure reaches the caller;
	 * any later Throwable is printed and swallowed. With a null form the job runs all methods with
	 * energy minimization on, and no organism, email or homology options.
	 */
	public static void handleSubmission(HttpServletRequest request,
			SubmitForm submitForm, Sequence sequence, File PDBFile) {
		System.out.printf("Submissions: %d, Queue Length: %d\n",
				++submissionCount, SubmissionQueue.length());
		if (sequence.length() > 2000) {
			throw new IllegalArgumentException(
					"Sequence is > 2000 residues - too long!");
		}
		try {
			HttpSession session = request.getSession();
			ProteusSettings settings = new ProteusSettings();

			final String toEmail = (submitForm != null) ? submitForm
					.getEmailInput() : null;
			session.setAttribute("email", toEmail);
			// A missing or empty address only turns off the result email; failures still notify
			// the configured server address.
			final boolean sendEmail = (toEmail != null && !toEmail.equals(""));
			// optional methods
			if (submitForm != null) {
				// Any non-null value other than the three method names selects MethodSettings.ALL.
				String method = submitForm.getMethod();
				if (method.equals("psipred"))
					settings.setMethod(MethodSettings.PSIPRED);
				else if (method.equals("jnet"))
					settings.setMethod(MethodSettings.JNET);
				else if (method.equals("transsec"))
					settings.setMethod(MethodSettings.TRANSSEC);
				else
					settings.setMethod(MethodSettings.ALL);

				settings.setRunHomodeller(submitForm.getRunHomodeller());
				settings.setTemplateID(submitForm.getTemplateID());
				settings.setRunSecondaryStructure(submitForm
						.getRunSecondaryStructure());
			} else {
				settings.setMethod(MethodSettings.ALL);
			}
			settings.setTesting(testing);
			settings.setSequence(sequence);
			settings.setStructure(PDBFile);
			settings.setID(getUniqueSeqID());

			settings.setRunEnergyMinimization(submitForm == null
					|| submitForm.isRunEnergyMinimization());
			settings.setOrganism(submitForm != null ? getOrganism(submitForm
					.getOrganism()) : null);

			final ProteusImpl proteus = new ProteusImpl(settings);
			// The session key includes the job ID, so one session can hold several jobs at once;
			// the request attribute lets the next page find this job.
			request.setAttribute("proteus_id", proteus.getID());
			// add the proteus object to the session
			session.setAttribute("proteus_object" + proteus.getID(), proteus);

			RuntimeCatalog logger = proteus.getLogger();
			request.setAttribute("logger", logger);
			Annotation annotation = sequence.getAnnotation();
			String seqName;
			// A sequence_name annotation, as set by parseFasta, is preferred over the sequence's
			// own name, which parseFasta cuts to at most six characters.
			if (annotation != null
					&& annotation.containsProperty("sequence_name")) {
				seqName = (String) annotation.getProperty("sequence_name");
			} else {
				seqName = sequence.getName();
			}

			logger.logObject("sequence_name", seqName);
			// Both entries are on the logger before the job is added to the queue.
			logger.logObject("submit_time", new Date());

			// handle stats
			handleStats(request);

			// add the thread to the submitted list
			SubmissionQueue.addToQueue(proteus);

			// write the stats to the hit counter
			WebHitCounter.getInstance().logSubmission(request, sequence,
					toEmail, proteus.getID());

			// Runs when the job ends. A persistence error turns a successful run into a failed
			// one, so the user gets the error text and the server address is notified.
			proteus.addCompletionListener(new CompletionListener() {

				public void onComplete(boolean successful, String msg) {
					try {
						File storageDirectory;
						storageDirectory = new File(Config
								.getConfig()
								.getStringValue("storageDir"));
						if (!storageDirectory.exists()) {
							storageDirectory.mkdir();
						}
						System.out.println(storageDirectory);
						ProteusSettingsIntf settings = proteus
								.getSettings();
						// A new ProteusSettings copy is logged under the key settings, which is
						// the key ProteusHelperUtils.getStructureForStats reads.
						proteus.getLogger().logObject("settings",
								new ProteusSettings(settings));
						// Stores the whole logger, settings included, under the job ID in the
						// configured directory; mkdir above creates only the last path component.
						PersistentProteusResultStorage.store(proteus.getID(),
								proteus.getLogger(), storageDirectory);
					} catch (IOException e) {
						e.printStackTrace();
						successful = false;
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						successful = false;
					}
					if (sendEmail) {
						String returnEmail = Config.getConfig().getStringValue(
								"email");
						String message = buildMessage(proteus.getLogger(),
								successful);
						EmailUtils.sendMessage(returnEmail, toEmail,
								"Proteus 2.0 done", message);
						System.out.println("Sending email to : " + toEmail);
					}
					// The error mail goes from and to the same configured address and carries the
					// logger's error buffer, the listener message and the job ID.
					if (!successful) {
						String returnEmail = Config.getConfig().getStringValue(
								"email");
						RuntimeCatalog logger = proteus.getLogger();
						EmailUtils.sendMessage(returnEmail, returnEmail,
								"Proteus 2.0 error",
								"Check the server log, there was an error. \n"
										+ logger.getErrorBuffer().toString()
										+ "\n"
										+ msg
										+ "\n ID = "
										+ proteus.getID());
						System.out
								.println("ERROR! Sending error email to : "
										+ returnEmail);
					}
				}

				// The body is wrapped in a pre block so the fixed-width structure lines stay
				// aligned. The homology-refined final_w_hom prediction is preferred over final; if
				// neither exists, a successful body has only the header.
				private String buildMessage(RuntimeCatalog logger,
						boolean successful) {
					StringBuilder sb = new StringBuilder();
					sb.append("<div style=\"font-family: courier, helvetica, arial, verdana\">\n");
					sb.append("<pre>\n");
					if (successful) {
						sb.append(buildMessageHeader());
						StructureAnnotatedSequence finalSequence = (StructureAnnotatedSequence) logger
								.getLogObject("final_w_hom");
						if (finalSequence == null)
							finalSequence = (StructureAnnotatedSequence) logger
									.getLogObject("final");
						if (finalSequence != null)
							sb.append(buildMessageSequence(finalSequence,
									proteus.getID(), logger));
					} else {
						sb
								.append("Proteus 2.0 encountered an error during the"
										+ " prediction of your sequence.  Please try "
										+ "resubmitting.  The server maintainers have "
										+ "been notified of the error.");
					}
					sb.append("</pre>\n");
					sb.append("</div>");
					return sb.toString();
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Maps the form's organism codes; null or any other code yields null, so "gram+" gives
	 * GRAM_POSITIVE but "Gram+" gives null.
	 */
	protected static Organism getOrganism(String organism) {
		if (organism == null)
			return null;
		else if (organism.equals("euk")) {
			return Organism.EUKARYOTIC;
		} else if (organism.equals("gram-")) {
			return Organism.GRAM_NEGATIVE;
		} else if (organism.equals("gram+")) {
			return Organism.GRAM_POSITIVE;
		}
		return null;
	}

	/**
	 * Only prints the client address and user-agent to standard output; nothing is stored.
	 */
	protected static void handleStats(HttpServletRequest request) {
		String remoteAddr = request.getRemoteAddr();
		System.out.println("remoteAddr = " + remoteAddr);
		String header = request.getHeader("user-agent");
		System.out.println("header = " + header);
	}

	/*
	 * Look in submitForm for the PDB information and retrieve it if possible
	 */
	private static File getPDBFile(SubmitForm submitForm) throws IOException,
			BioException {
		InputStream inputStream = null;
		if (submitForm != null && submitForm.getTemplate3d() != null) {
			inputStream = submitForm.getTemplate3d().getInputStream();
		}

		// Downloads a template only when there is no usable upload (none, or one of zero size) and
		// a template ID was given. An ID like "1ABCA" is cut to "1ABC"; an empty ID skips the
		// download, and one to three characters is rejected.
		if ( submitForm != null &&  (inputStream == null
				|| submitForm.getTemplate3d() == null || submitForm
				.getTemplate3d().getFileSize() == 0) && submitForm.getTemplateID() != null
				) {
			String templateID = submitForm.getTemplateID();
			if (templateID.length() > 0) {
				if (templateID.length() < 4)
					throw new IllegalArgumentException("A template ID has 4 or 5 characters");
				String id = templateID.substring(0, 4);
				inputStream = PDBFileDownloader.downloadPDBFile(id);
			}
		}
		// No upload and no download means the job gets no structure file.
		if (inputStream == null)
			return null;
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line;
		// The stream is copied line by line into a temp file; on a read error the partial file is
		// deleted before the exception is rethrown.
		File rv = File.createTempFile("download", ".pdb");
		PrintWriter writer = new PrintWriter(rv);
		int bytesRead = 0;
		try {
			while ((line = reader.readLine()) != null) {
				writer.println(line);
				// Counts characters without line terminators, so a file of only blank lines still
				// counts as empty and yields null.
				bytesRead += line.length();
			}
		} catch (IOException e) {
			writer.close();
			rv.delete();
			throw e;
		} finally {
			reader.close();
			writer.close();
		}
		if (bytesRead == 0) {
			return null;
		}
		// Parsing runs whenever the form holds an upload object, including a zero-size one whose
		// content came from a download. An IOException while parsing is reported as a
		// BioException.
		if (submitForm.getTemplate3d() != null) {
			final PDBFileParser parser = new PDBFileParser();
			FileInputStream in = null;
			try {
				in = new FileInputStream(rv);
				parser.parsePDBFile(in);
			} catch (IOException e) {
				throw new BioException("Error parsing uploaded PDB file");
			} finally {
				if (in != null)
					in.close();
			}
		}
		return rv;
	}

	/**
	 * Parses an uploaded fasta file or the string (if one is given). This
	 * method can parse a list of sequences.
	 */
	private static List<Sequence> getSequenceList(SubmitForm submitForm)
			throws IOException, BioException {
		InputStream inputStream = null;
		if (submitForm != null && submitForm.getFile() != null) {
			inputStream = submitForm.getFile().getInputStream();
		}
		/*
		 * Assume that if a file is uploaded, it is preferred over the text box
		 * on screen.
		 */

		if (inputStream != null && submitForm.getFile().getFileSize() > 0) {
			Reader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			return ProteusTools.parseFasta(reader);
		} else {
			// file not uploaded, take sequence from text box instead
			assert submitForm != null;
			String seqStr = submitForm.getSequence();
			// The message "inputFailed" is the same name handleInputError uses as its forward.
			if (seqStr == null || seqStr.equals("")) {
				throw new IllegalArgumentException("inputFailed");
			}
			return ProteusTools.parseFasta(new StringReader(seqStr));
		}
	}

	/**
	 * Reads one sequence. BioJava's FASTA reader is tried first; on an illegal symbol the upload
	 * is read again by the local parseFasta, which cleans the residues first. Any result under
	 * five residues is rejected with IllegalSymbolException.
	 */
	private static Sequence getSequence(SubmitForm submitForm)
			throws BioException, IOException {
		Sequence seq;
		if (testing) {
			/* DEBUG */
			SeqSeeDB db = SeqSeeDB.getInstance();
			seq = db.getSequence(0);
		} else {
			Reader reader;
			SymbolTokenization fastProtein = ProteinTools.getAlphabet()
					.getTokenization("token");
			InputStream inputStream = null;
			if (submitForm != null && submitForm.getFile() != null) {
				inputStream = submitForm.getFile().getInputStream();
			}
			/*
			 * Assume that if a file is uploaded, it is preferred over the text
			 * box on screen.
			 */
			if (inputStream != null && submitForm.getFile().getFileSize() > 0) {
				reader = new BufferedReader(new InputStreamReader(inputStream));
				FastaFormat fastaFormat = new FastaFormat();
				SequenceBuilderFactory factory = SeqIOTools
						.getFastaBuilderFactory();
				SequenceBuilder sequencePartBuilder = factory
						.makeSequenceBuilder();
				try {
					fastaFormat.readSequence((BufferedReader) reader,
							fastProtein, sequencePartBuilder);
					seq = sequencePartBuilder.makeSequence();
				} catch (IllegalSymbolException e) {
					// The first reader has partly consumed the upload stream, so it is reset
					// before the second read.
					submitForm.getFile().getInputStream().reset();
					reader = new InputStreamReader(submitForm.getFile()
							.getInputStream());
					seq = parseFasta(reader, fastProtein);
				}
			} else {
				// file not uploaded, take sequence from text box instead
				assert submitForm != null;
				String seqStr = submitForm.getSequence();
				if (seqStr == null || seqStr.equals("")) {
					throw new IllegalArgumentException("inputFailed");
				}
				seq = parseFasta(new StringReader(seqStr), fastProtein);
			}
		}
		if (seq == null || seq.length() < 5) {
			throw new IllegalSymbolException(
					"Sequence is too small (<5 residues)");
		}
		return seq;
	}

	/**
	 * Copies the exception message and its full stack trace text onto the request for the error
	 * page, then returns the mapping's inputFailed forward.
	 */
	private static ActionForward handleInputError(HttpServletRequest request,
			IllegalSymbolException e, ActionMapping mapping) {
		request.setAttribute("message", e.getMessage());
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		e.printStackTrace(writer);
		request.setAttribute("trace", out.toString());
		return mapping.findForward("inputFailed");
	}

	/**
	 * Joins the millisecond clock with the thread ID modulo a random value, times 100, as a
	 * double's text. For example "1234567890123" plus "41.87" becomes "12345678901234187" once
	 * non-digits are removed, and the last seven digits give "1234187".
	 */
	protected static String getUniqueSeqID() {
		String seqID = String.valueOf(System.currentTimeMillis())
				+ String.valueOf(Thread.currentThread().getId()
						% Math.random() * 100);
		// digits only: recovery after a restart reads the ID as a number
		seqID = seqID.replaceAll("\\D", "");
		// The clock text alone has 13 digits, so there are always at least seven digits to keep.
		seqID = seqID.substring(seqID.length() - 7);
		return seqID;
	}

	/*
	 * Sometimes the iostools routine fails. We handle parsing the header
	 * manually and build the sequence from the cleaned residues.
	 */
	private static Sequence parseFasta(Reader reader,
			SymbolTokenization tokenization) throws IOException,
			IllegalSymbolException {
		// Takes the first non-blank line as the header and joins every later line into the residue
		// string.
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder buffer = new StringBuilder();

		// extract name
		String line = bufferedReader.readLine().replaceAll("\\s+", "");
		// Whitespace is stripped only from the very first line read, so ">my protein" becomes
		// ">myprotein".
		while (line.equals("")) {
			line = bufferedReader.readLine();
			if (line == null)
				break;
		}
		// With no '>' line, the name comes from a generated ID whose first digit is dropped at the
		// end, and that first line is kept as residues.
		String header = getUniqueSeqID();
		String sequenceName = "";
		if (line != null && line.startsWith(">")) {
			// Long headers are cut: ">sp|P12345|X" gives header ">sp|P12", so the sequence name is
			// "sp|P12". The full text after '>' goes into the sequence_name annotation.
			if (line.length() > 7) {
				sequenceName = line.substring(1);
				header = line.substring(0, 7);
			} else {
				sequenceName = line.substring(1);
				header = line;
			}
		} else {
			buffer.append(line);
		}
		while ((line = bufferedReader.readLine()) != null) {
			buffer.append(line);
		}
		String seqStr = buffer.toString();
		seqStr = ProteusTools.cleanSequence(seqStr);
		// Any symbol the tokenization still rejects after cleaning raises IllegalSymbolException
		// to the caller.
		SymbolList newList = new SimpleSymbolList(tokenization, seqStr);
		Annotation an = new SimpleAnnotation();
		try {
			an.setProperty("sequence_name", sequenceName);
		} catch (ChangeVetoException e) {
			e.printStackTrace();
		}
		return new SimpleSequence(newList, "", header.substring(1),
				an);
	}

	/**
	 * Uppercases the text and strips whitespace. It returns null for null input or when the whole
	 * string matches the character-class pattern.
	 */
	private String cleanSequence(String seqStr) {
		if (seqStr == null) {
			return null;
		}
		// remove all whitespace
		seqStr = seqStr.toUpperCase();
		seqStr = seqStr.replaceAll("\\s", "");
		seqStr = seqStr.replaceAll(" ", "");
		seqStr = seqStr.replace("\\w+", "");

		if (seqStr.matches("\\W|\\d|[JZOBUXa-z]")) {
			return null;
		}
		return seqStr;
	}

	protected static String buildMessageHeader() {
		// Passes null times and -1 counts so only the fixed text appears, without the statistics
		// block or its extra divider.
		return buildMessageHeader(null, null, -1, -1);
	}

	protected static String buildMessageHeader(Date startTime, Date endTime,
			int numQuerySeqs, int numResultSeqs) {
		DateFormat df = new SimpleDateFormat("hh:mm:ss MMM dd, yyyy");
		StringBuilder sb = new StringBuilder();
		sb.append("THANK YOU FOR USING PROTEUS2\n");
		sb.append(STARS + "\n");
		sb.append("PROTEUS2 is operated and maintained by the Sample \n");
		sb.append("Bioinformatics Support Team (http://support.example) at \n");
		sb.append("the Example Institute, Sample City. If you have \n");
		sb.append("any questions or queries about the server or its output, \n");
		sb.append("please contact: info@support.example\n");
		// The extra divider appears only if at least one statistic follows, and counts of zero or
		// less are left out. For example, numQuerySeqs 3 with everything else unset prints the
		// divider and one count line.
		if (numQuerySeqs > 0 || numResultSeqs > 0 || startTime != null
				|| endTime != null) {
			sb.append(STARS + "\n");
		}
		if (numQuerySeqs > 0) {
			sb.append(String.format("Number of sequences submitted: %d\n",
					numQuerySeqs));
		}
		if (numResultSeqs > 0) {
			sb.append(String.format(
					"Number of sequences successfully processed: %d\n",
					numResultSeqs));
		}
		if (startTime != null) {
			sb.append("Time of submission: " + df.format(startTime) + "\n");
		}
		if (endTime != null) {
			sb.append("Time of completion: " + df.format(endTime) + "\n");
		}
		sb.append(STARS + "\n");
		sb.append("Below are the structure predictions for your proteins \n");
		sb.append("obtained from Proteus2. Please click on the hyperlinked \n");
		sb.append("protein name to obtain more information about the sequence \n");
		sb.append("analysis and structure prediction results.  The hyperlinks \n");
		sb.append("will remain active for 30 days from the time/date of \n");
		sb.append("completion.  After this period, the data will be deleted\n");
		sb.append("from the Proteus2 server. \n");
		sb.append("\n");
		sb
				.append("H = Helix, E = Beta Strand, C = Coil, T = Memebrane helix, \n");
		sb.append("B = Membrane strand, S = Signal peptide, c = Cleavage site \n");
		sb.append(STARS + "\n");
		return sb.toString();
	}

	/**
	 * Turns the prediction's name into a link to the job's result page and writes the sequence in
	 * StructureDB text format. The passed sequence is changed in place: its name becomes the HTML
	 * anchor and, for BBTM results, its structure changes too.
	 */
	protected static String buildMessageSequence(
			StructureAnnotatedSequence finalSequence, String defaultName,
			RuntimeCatalog logger) {
		String name = finalSequence.getName();
		if (name == null || name.length() == 0) {
			name = defaultName;
		}

		StructureDB db = new StructureDB(StructureDB.MODE.WRITE);
		db.setWriteComments(false);

		String serverAddress = Config.getConfig().getStringValue(
				"serverAddress");
		serverAddress = serverAddress.replace("http://", "");
		if (!serverAddress.endsWith("/")) {
			serverAddress = serverAddress + "/";
		}
		name = "<a href=\"http://"
				+ serverAddress + "Result.do?ID=" + defaultName + "\">"
				+ escapeHtml(name) + "</a>";

		Boolean isBBTM = (Boolean) logger.getLogObject("is_BBTM");
		// For beta-barrel transmembrane results, every strand E is relabelled as membrane strand B
		// to match the email legend. A missing is_BBTM entry leaves the structure unchanged.
		if (Boolean.TRUE.equals(isBBTM)) {
			SymbolList structure = finalSequence.getStructureAnnotation();
			String structStr = structure.seqString();
			structStr = structStr.replace("E", "B");
			finalSequence.setStructureAnnotation(ProteusTools
					.createStructure(structStr));
		}

		finalSequence.setName(name);
		db.addSequence(finalSequence);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The written bytes are decoded with the platform default charset.
		db.writeDB(new PrintStream(stream), true);
		stream.toString();
		return stream.toString();
	}

	/**
	 * Escapes the five HTML-special characters so a name shows as text; for example, a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first finished model as PDB text wrapped in newlines, or an empty string when no
	 * model finished.
	 */
	protected static String buildMessagePDB(RuntimeCatalog logger) {
		List<Structure> models = ProteusTools.getFinishedModels(logger);
		if (models.size() > 0)
			return "\n" + models.get(0).toPDB() + "\n";
		return "";
	}

	/**
	 * Writes the job list before building the link; if that write fails, no link is offered. Both
	 * the link and the list file use the first thread's ID, so threads must not be empty.
	 */
	protected static String buildPDBMessage(List<ProteusImpl> threads) {
		try {
			writeStructureFile(threads);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		String serverAddress = Config.getConfig().getStringValue(
				"serverAddress");
		serverAddress = serverAddress.replace("http://", "");
		if (!serverAddress.endsWith("/")) {
			serverAddress = serverAddress + "/";
		}
		String link = "<a href=\"http://" + serverAddress
				+ "view_pdb.jsp?job_id=" + threads.get(0).getID()
				+ "\">link</a>";
		StringBuilder sb = new StringBuilder();
		sb.append("Please click this " + link
				+ " to see the PDB coordinates for the \n");
		sb.append("proteins for which homology models could be generated. This \n");
		sb.append("link will remain active for 30 days from the time of \n");
		sb.append("completion.\n");
		sb.append(STARS + "\n");
		return sb.toString();
	}

	private static void writeStructureFile(List<ProteusImpl> threads)
			throws IOException {
		// Writes one file per batch in the jobs.list directory, named after the first job's ID. It
		// holds one job-ID line per non-null finished model, so a job with two models appears
		// twice.
		String dir = Config.getConfig().getStringValue("jobs.list");
		new File(dir).mkdirs();
		String filename = dir + File.separator + threads.get(0).getID();
		BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
		try {
			for (ProteusImpl proteus : threads) {
				RuntimeCatalog logger = proteus.getLogger();
				List<Structure> models = ProteusTools
						.getFinishedModels(logger);
				for (Structure model : models) {
					if (model != null) {
						writer.write(proteus.getID() + "\n");
					}
				}
			}
		} finally {
			writer.close();
		}
	}
}
