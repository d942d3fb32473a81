/*
 * Integration tests for the web app's SQL, XML and DB4O hit counters and its file and SQL job
 * queues. They use the database named in the global Config and files in a class-wide temporary
 * folder. request() is a proxy request that answers only the remote address, header and URI.
 * logAndCount checks the totals against what they were before it ran, so rows left in the shared
 * database do not break the SQL test. The tests change global Config keys: file paths before
 * building the file-backed stores, and SQLManager.migrate before the SQL ones.
 */
package ca.ualberta.proteus.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.ualberta.proteus.db.task.DBMigrateTask;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.Consts;
import ca.ualberta.proteus.web.DB4OWebHitCounter;
import ca.ualberta.proteus.web.WebHitCounter;
import ca.ualberta.proteus.web.XMLWebHitCounter;
import ca.ualberta.proteus.web.db.SQLWebHitCounter;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.biojava.bio.seq.ProteinTools;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web app's stores, against the MariaDB that proteus.config.default names and files of a
 * temporary folder.
 */
public class PersistenceIT {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static HttpServletRequest request() {
		// Any request method other than the three below returns null, and getHeader gives the same
		// value for every header name.
		return (HttpServletRequest) Proxy.newProxyInstance(PersistenceIT.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRemoteAddr":
						return "127.0.0.1";
					case "getHeader":
						return "test agent";
					case "getRequestURI":
						return "/proteus/Submit.do";
					default:
						return null;
					}
				});
	}

	/** Two submissions and a hit: the counter's totals grow by 2 submissions and at least a hit. */
	static void logAndCount(WebHitCounter counter) throws Exception {
		// Totals are read first so the checks below are relative to them.
		int hits = counter.getNumHits(), submissions = counter.getSubmissions();
		counter.logSubmission(request(), ProteinTools.createProteinSequence("MKVLA", "A"), "a@localhost", "101");
		// The pauses give the entries different Date values, since getHits is keyed by Date and
		// equal keys would merge entries.
		Thread.sleep(5);
		counter.logSubmission(request(), ProteinTools.createProteinSequence("MKVLG", "B"), "b@localhost", "102");
		Thread.sleep(5);
		counter.logHit(request());
		assertEquals(submissions + 2, counter.getSubmissions());
		// Hits are only checked to grow, not by an exact count.
		assertTrue(counter.getNumHits() > hits);
	}

	/** The job IDs of the logged hits. */
	static List<String> ids(WebHitCounter counter) {
		List<String> ids = new ArrayList<String>();
		for (WebHitCounter.WebHit hit : counter.getHits().values())
			ids.add(hit.getID());
		return ids;
	}

	@Test
	public void migrationCreatesTheTables() throws Exception {
		// Runs the migration task with no arguments, then looks each table up by name in the
		// connection's metadata.
		DBMigrateTask.main(new String[0]);
		Config config = Config.getConfig();
		try (Connection c = DriverManager.getConnection(config.getStringValue("db.uri"),
				config.getStringValue("db.username"), config.getStringValue("db.password"))) {
			for (String table : new String[] { "webHitEntity", "record", "proteusSettingsEntity" }) {
				ResultSet r = c.getMetaData().getTables(null, null, table, null);
				assertTrue(table, r.next());
			}
		}
	}

	@Test
	public void sqlCounterLogsSubmissionsAndHits() throws Exception {
		SQLManager.migrate();
		WebHitCounter counter = WebHitCounter.getInstance();
		// getInstance is expected to give the SQL counter.
		assertTrue(counter instanceof SQLWebHitCounter);
		logAndCount(counter);
		// the database keeps whole seconds, so look the submissions up by address
		assertEquals("101", ((SQLWebHitCounter) counter).getSubmissionsByEmail("a@localhost").values().iterator().next().getID());
		assertEquals("102", ((SQLWebHitCounter) counter).getSubmissionsByEmail("b@localhost").values().iterator().next().getID());
		// A new counter reports the same total, which shows the total is read from the database
		// rather than kept in the instance.
		SQLWebHitCounter again = new SQLWebHitCounter();
		assertEquals(counter.getSubmissions(), again.getSubmissions());
	}

	@Test
	public void fileCountersLogSubmissionsAndHits() throws Exception {
		Config config = Config.getConfig();
		// Both keys are set before the file counters are built, so they use fresh locations in the
		// temporary folder.
		config.setStringValue("storageDir", tmp.newFolder("storage").getPath());
		config.setStringValue(Consts.DATABASE_FILE, tmp.getRoot() + "/counter.db4o");
		XMLWebHitCounter xml = new XMLWebHitCounter();
		logAndCount(xml);
		// A second counter reads the file the first one wrote; the storage folder is new, so
		// exactly two submissions are expected.
		XMLWebHitCounter xmlAgain = new XMLWebHitCounter();
		xmlAgain.ensureLoaded();
		assertEquals(2, xmlAgain.getSubmissions());
		// the file keeps whole seconds, so the hits are told apart in the counter that logged them
		assertTrue(ids(xml).containsAll(java.util.Arrays.asList("101", "102")));
		DB4OWebHitCounter db4o = new DB4OWebHitCounter();
		logAndCount(db4o);
		// The DB4O file is new in the temporary folder, so a fresh counter over it must see
		// exactly the two submissions logged above.
		DB4OWebHitCounter db4oAgain = new DB4OWebHitCounter();
		assertEquals(2, db4oAgain.getSubmissions());
		assertTrue(ids(db4oAgain).containsAll(java.util.Arrays.asList("101", "102")));
	}

	/**
	 * Builds, without running, a PSIPRED job with the given ID and a sequence named "Q" followed
	 * by the ID.
	 */
	static ProteusImpl run(String id) throws Exception {
		ProteusSettings settings = new ProteusSettings();
		settings.setID(id);
		settings.setMethod(MethodSettings.PSIPRED);
		settings.setSequence(ProteinTools.createProteinSequence("SPEELLKKAIELAKKGNG", "Q" + id));
		return new ProteusImpl(settings);
	}

	@Test
	public void queuedRunsAreRecoveredAndRemovedOneByOne() throws Exception {
		Config.getConfig().setStringValue(Consts.DATABASE_FILE, tmp.getRoot() + "/queue.db4o");
		PersistenceQueue queue = new PersistenceQueue();
		// Clearing first keeps entries from earlier runs out of the counts.
		queue.clear();
		// Both runs have ID 7, so removing the first must leave the second. The queue must
		// therefore tell entries apart by something other than the job ID.
		ProteusImpl first = run("7"), second = run("7");
		queue.addToQueue(first);
		queue.addToQueue(second);
		List<ProteusImpl> recovered = new PersistenceQueue().recover();
		assertEquals(2, recovered.size());
		// assertSame expects recovery to give back the very settings object that was added, in the
		// order it was added.
		assertSame(first.getSettings(), recovered.get(0).getSettings());
		queue.remove(first);
		recovered = new PersistenceQueue().recover();
		assertEquals(1, recovered.size());
		assertSame(second.getSettings(), recovered.get(0).getSettings());

		SQLManager.migrate();
		MySQLPersistenceQueue sql = new MySQLPersistenceQueue();
		sql.clear();
		sql.addToQueue(run("8"));
		sql.addToQueue(run("9"));
		recovered = new MySQLPersistenceQueue().recover();
		assertEquals(2, recovered.size());
		// Checks that the sequence and the method survive storage in SQL.
		assertEquals("SPEELLKKAIELAKKGNG", recovered.get(0).getSettings().getSequence().seqString());
		assertEquals(MethodSettings.PSIPRED, recovered.get(0).getSettings().getMethod());
		sql.remove(recovered.get(0));
		assertEquals(1, new MySQLPersistenceQueue().recover().size());
	}
}
