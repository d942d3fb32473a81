/*
 * Tests MySQLPersistenceQueue. Each test clears the queue, builds a job from the test FASTA file
 * and adds it, then checks recovery, running or the sequence after reloading.
 */
package ca.ualberta.proteus.db.test;

import ca.ualberta.proteus.db.MySQLPersistenceQueue;
import ca.ualberta.proteus.program.ProteusImpl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.BioException;

public class SQLManagerTest extends TestCase {

	public void test1() throws IOException, BioException, SQLException {
		MySQLPersistenceQueue queue = new MySQLPersistenceQueue();
		// Clearing first makes the size checks exact, since rows left by earlier runs would raise
		// the count.
		queue.clear();
		
		ProteusImpl proteus = new ProteusImpl("test/fasta.txt");
		// A random ID keeps the primary key unique across runs.
		proteus.getSettings().setID(String.valueOf(Math.random()));
		queue.addToQueue(proteus);
		List<ProteusImpl> list = queue.recover();
		assertEquals(1, list.size());
		
		// Passes the recovered copy rather than the object that was added.
		queue.remove(list.get(0));
		
		List<ProteusImpl> list2 = queue.recover();
		assertEquals(0, list2.size());
	}
	
	/**
	 * Test if a task can be entered and then 'run'
	 * 
	 * @throws IOException
	 * @throws BioException
	 */
	public void testRunAfterQueue() throws IOException, BioException {
		MySQLPersistenceQueue queue = new MySQLPersistenceQueue();
		queue.clear();
		
		ProteusImpl proteus = new ProteusImpl("test/fasta.txt");
		proteus.getSettings().setID(String.valueOf(Math.random()));
		queue.addToQueue(proteus);
		
		proteus.run();
	}

	
	public void testSerialize() throws IOException, BioException {
		MySQLPersistenceQueue queue = new MySQLPersistenceQueue();
		queue.clear();
		
		ProteusImpl proteus = new ProteusImpl("test/fasta.txt");
		proteus.getSettings().setID(String.valueOf(Math.random()));
		queue.addToQueue(proteus);
		List<ProteusImpl> list = queue.recover();
		assertEquals(1, list.size());
		
		ProteusImpl proteus2 = list.get(0);
		// Checks that the reloaded job's sequence equals the one added.
		assertEquals(proteus.getSettings().getSequence(), proteus2.getSettings().getSequence());
	}
	
}
