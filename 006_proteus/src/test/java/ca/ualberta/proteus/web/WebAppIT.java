/*
 * Starts the web app in this JVM on a free port, backed by the databases, a db4o queue file in the
 * temporary folder, migrated SQL tables and a test SMTP server, then drives it with
 * HttpURLConnection requests. get and post return the status code, a newline and the body. jobId
 * pulls a job number from a page, and waitForResult polls until that job's result shows. All tests
 * share the server, the mail server, the cookie store and the hit counter. The restart test
 * instead runs two servers as separate JVM processes on a port of their own.
 */
package ca.ualberta.proteus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.db.SQLManager;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.db.CreateDatabase;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web app in Jetty on a loopback port, used over HTTP as a browser would; mail goes to a
 * test SMTP server.
 */
public class WebAppIT {
	static final String HAIRPIN = "SPEELLKKAIELAKKGNGDSAEKVLELLKEALRLAEEGK";
	static final String OTHER = "MSNDKPTLEEALRRAQELAEKGNPDGAKVYTIEVRTDGSN";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static WebServer server;
	static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		CreateDatabase.main(new String[0]);
		Config config = Config.getConfig();
		String nr = new File("data/nr.faa").getAbsolutePath();
		config.setStringValue("blast.dbname", nr);
		// formatdb writes the BLAST index beside nr.faa before the server starts.
		new ProcessBuilder("formatdb", "-p", "T", "-o", "T", "-i", nr).inheritIO().start().waitFor();
		// The queue file is in the temporary folder, so each test run starts with a new one.
		config.setStringValue("databaseFile", tmp.getRoot() + "/queue.db4o");
		SQLManager.migrate();
		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		// the session EmailUtils takes, pointed at the test server's port
		Properties props = new Properties();
		props.put("mail.smtp.host", "localhost");
		props.put("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
		// JavaMail keeps the properties first given to getDefaultInstance, so this call must come
		// before anything else asks for the default session.
		Session.getDefaultInstance(props, null);
		config.setStringValue("emailServer", "localhost");
		// A default cookie store lets HttpURLConnection carry the session cookie from one request
		// to the next.
		CookieHandler.setDefault(new CookieManager());
		// Port 0 lets the server take any free port; tests read it back with getPort.
		server = new WebServer(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		mail.stop();
	}

	static String get(int port, String path) throws Exception {
		return read((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection());
	}

	static String read(HttpURLConnection c) throws Exception {
		// Responses with status 400 and above carry their body on the error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		// Callers check the status with startsWith("200\n") or substring(0, 3).
		return c.getResponseCode() + "\n" + out.toString("UTF-8");
	}

	/** Posts a multipart form: name, value pairs; a value starting with "@" is a file's content. */
	static String post(int port, String path, String... fields) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
		c.setDoOutput(true);
		// A fixed boundary, which no field value may contain.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XYZZY");
		StringBuilder body = new StringBuilder();
		// Fields come in name, value pairs, so their count must be even.
		for (int i = 0; i < fields.length; i += 2) {
			body.append("--XYZZY\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append('"');
			String value = fields[i + 1];
			if (value.startsWith("@")) {
				// Sent as a file part named q.fasta; the leading @ is removed from the value.
				body.append("; filename=\"q.fasta\"\r\nContent-Type: text/plain");
				value = value.substring(1);
			}
			body.append("\r\n\r\n").append(value).append("\r\n");
		}
		// The closing boundary ends with two extra dashes.
		body.append("--XYZZY--\r\n");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return read(c);
	}

	static String jobId(String page) {
		// The job number shown in the proteus_id span of the confirmation page.
		Matcher m = Pattern.compile("<span id=\"proteus_id\">(\\d+)</span>").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	static String waitForResult(int port, String id) throws Exception {
		// Up to 120 polls 500 ms apart, about a minute, until the page shows Run again.
		for (int i = 0; i < 120; i++) {
			String result = get(port, "Result.do?ID=" + id);
			if (result.contains("Run again"))
				return result;
			Thread.sleep(500);
		}
		throw new AssertionError("no result for " + id);
	}

	@Test
	public void submitFollowResultDownloadAndRerun() throws Exception {
		int port = server.getPort();
		// Refused submissions come back as pages naming the problem: empty input, 2001 residues, a
		// two-character template ID.
		assertTrue(post(port, "Submit.do", "sequence", "").contains("inputFailed"));
		StringBuilder tooLong = new StringBuilder();
		for (int i = 0; i < 2001; i++)
			tooLong.append('A');
		assertTrue(post(port, "Submit.do", "sequence", ">LONG\n" + tooLong).contains("too long"));
		assertTrue(post(port, "Submit.do", "sequence", ">Q\n" + HAIRPIN, "templateID", "9T").contains("4 or 5 characters"));

		String id = jobId(post(port, "Submit.do", "sequence", ">HAIRPIN\n" + HAIRPIN, "method", "psipred",
				"organism", "euk", "runSecondaryStructure", "on", "runHomodeller", "on"));
		assertTrue(get(port, "Info.do?ID=" + id).contains("Job " + id));
		String result = waitForResult(port, id);
		// The result shows the 39 states under the residues.
		assertTrue(result, result.contains(HAIRPIN + "\nCHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHHC"));
		assertTrue(get(port, "Info.do?ID=" + id).contains("<span id=\"state\">done</span>"));
		// The result links a generated PNG by name, and fetching that image must give status 200.
		Matcher image = Pattern.compile("image.jsp\\?name=(public_\\d+\\.png)").matcher(result);
		assertTrue(result, image.find());
		assertTrue(get(port, "image.jsp?name=" + image.group(1)).startsWith("200\n"));
		// The job's first model downloads as PDB text.
		assertTrue(get(port, "Download.do?ID=" + id + "&index=0").contains("ATOM      1  N   SER"));
		// Rerun queues the same input as a new job with a different number.
		String again = jobId(get(port, "Rerun.do?ID=" + id));
		assertTrue(!again.equals(id));

		// Here the sequence arrives as an uploaded file rather than a text field.
		String uploaded = jobId(post(port, "Submit.do", "file", "@>UPLOAD\n" + OTHER + "\n", "method", "jnet",
				"runSecondaryStructure", "on"));
		assertTrue(waitForResult(port, uploaded).contains(OTHER));
		// Without an ID these pages still answer with status 200.
		for (String missingId : new String[] { "Result.do", "Rerun.do", "Info.do" })
			assertEquals(missingId, "200", get(port, missingId).substring(0, 3));
		assertTrue(get(port, "Rerun.do?ID=99999999").contains("No such result"));
	}

	@Test
	public void severalSequencesAreMailedTogether() throws Exception {
		// Counting messages first keeps the check independent of mail sent by other tests.
		int before = mail.getReceivedMessages().length;
		String page = post(server.getPort(), "Submit.do", "sequence", ">A\n" + HAIRPIN + "\n>B\n" + OTHER + "\n",
				"method", "psipred", "runSecondaryStructure", "on", "runHomodeller", "on", "emailInput", "user@localhost");
		assertTrue(page, page.contains("2 sequences submitted"));
		// Waits up to 60 s for one more message.
		assertTrue(mail.waitForIncomingEmail(60000, before + 1));
		String message = (String) mail.getReceivedMessages()[before].getContent();
		assertTrue(message, message.contains("Number of sequences submitted: 2"));
		// the list of the jobs with models is kept beside the first job's result
		Matcher list = Pattern.compile("view_pdb.jsp\\?job_id=(\\d+)").matcher(message);
		assertTrue(message, list.find());
		String first = list.group(1);
		assertTrue(get(server.getPort(), "Result.do?ID=" + first).contains("<h1>A (job " + first + ")</h1>"));
		assertTrue(get(server.getPort(), "Download.do?ID=" + first + "&index=0").contains("ATOM      1  N   SER"));
		assertTrue(get(server.getPort(), "view_pdb.jsp?job_id=" + first).contains("Download.do?ID=" + first));
	}

	@Test
	public void formPageHitsAndSubmissionsAreCountedApart() throws Exception {
		WebHitCounter counter = WebHitCounter.getInstance();
		// Counts are read first because the singleton counter keeps totals from other tests.
		int hits = counter.getNumHits(), submissions = counter.getSubmissions();
		get(server.getPort(), "");
		get(server.getPort(), "index.jsp");
		String id = jobId(post(server.getPort(), "Submit.do", "sequence", ">H\n" + HAIRPIN, "method", "psipred",
				"runSecondaryStructure", "on"));
		// a submission counts as a hit too
		assertEquals(hits + 3, counter.getNumHits());
		assertEquals(submissions + 1, counter.getSubmissions());
		// Waits for the job to finish before the test ends.
		waitForResult(server.getPort(), id);
	}

	@Test
	public void blastXAlignViewPdbAndSelfTest() throws Exception {
		int port = server.getPort();
		// BLAST on the bare residues lists 9TPLA in a table cell.
		assertTrue(post(port, "Blast.do", "sequence", HAIRPIN).contains("<td>9TPLA</td>"));
		String aligned = post(port, "XAlign.do", "sequenceList", ">ONE\n" + HAIRPIN + "\n>TWO\nTPEELIKKAVELAQKGNGDSAEKALQLIKEAIELAKKGR\n");
		assertTrue(aligned, aligned.contains("ONE " + HAIRPIN));
		String id = jobId(post(port, "Submit.do", "sequence", ">Q\n" + HAIRPIN, "method", "psipred", "runSecondaryStructure", "on"));
		waitForResult(port, id);
		// ViewPDB serves the template's coordinates for a finished job.
		assertTrue(get(port, "ViewPDB.do?ID=" + id + "&PDBID=9TPLA").contains("ATOM      1  N   SER"));
		String test = get(port, "Test.do?sequenceID=" + URLEncoder.encode("9TPLA", "UTF-8"));
		assertTrue(test, test.contains("Sequence 9TPLA found"));
	}

	@Test
	public void restartRecoversQueuedJobs() throws Exception {
		int port;
		// Binding port 0 and closing the socket gives a free port for the separate server
		// processes.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process first = startServer(port);
		String[] ids = new String[3];
		for (int i = 0; i < ids.length; i++)
			ids[i] = jobId(post(port, "Submit.do", "sequence", ">R" + i + "\n" + HAIRPIN, "runHomodeller", "on"));
		// destroyForcibly kills the process at once, and waitFor blocks until it has exited.
		first.destroyForcibly().waitFor();
		// the last job had no time to run before the server went down
		assertTrue(!new File("results", ids[2]).exists());
		// The second server on the same port must finish all three jobs, including the one that
		// never started.
		Process second = startServer(port);
		try {
			for (int i = 0; i < ids.length; i++) {
				String result = waitForResult(port, ids[i]);
				assertTrue(result, result.contains("Download.do?ID=" + ids[i]));
				// recovered jobs too are headed by the sequence's name
				assertTrue(result, result.contains("<h1>R" + i + " (job " + ids[i] + ")</h1>"));
			}
		} finally {
			second.destroyForcibly().waitFor();
		}
	}

	/** The web app in a process of its own, as a restart gives it. */
	static Process startServer(int port) throws Exception {
		// The child uses the same classpath as the tests; its output and errors go to a temporary
		// file, so an unread pipe cannot block it.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), WebServer.class.getName(),
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		// Polls index.jsp up to 120 times, 500 ms apart; an IOException means nothing is listening
		// yet.
		for (int i = 0; i < 120; i++) {
			try {
				if (get(port, "index.jsp").startsWith("200"))
					return p;
			} catch (java.io.IOException e) {
				// not listening yet
			}
			Thread.sleep(500);
		}
		throw new AssertionError("the server did not start");
	}
}
