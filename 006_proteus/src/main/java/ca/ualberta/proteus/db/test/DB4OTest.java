/*
 * Exercises db4o storage of prediction jobs. The tests open a container on a fixed temporary file
 * and close it themselves. The two deleteAll methods work on the pooled database: they match
 * recovered queue jobs to submission hits by ID and delete both, split by whether the submitter
 * email is the test address.
 */
package ca.ualberta.proteus.db.test;

import ca.ualberta.proteus.db.DB4OPool;
import ca.ualberta.proteus.db.PersistenceQueue;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.web.WebHitCounter;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.config.ObjectClass;

import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.seq.db.IllegalIDException;

public class DB4OTest extends TestCase {

	public void test1() throws IllegalIDException {
		ProteusImpl proteus = getProteus();
		
		ObjectContainer db = getDB();
		db.set(proteus);
		db.close();

	}
	
	
	/**
	 * Builds a small PSIPRED job with the test sequence. Each call takes its ID from
	 * Math.random(), so two jobs built in one test get different IDs.
	 */
	private ProteusImpl getProteus() throws IllegalIDException {
		ProteusSettings settings = new ProteusSettings();
		settings.setMethod(MethodSettings.PSIPRED);
		settings.setRunHomodeller(false);
		settings.setTemplateID("2TRX");
		settings.setRunSecondaryStructure(false);
		settings.setTesting(true);
		settings.setSequence(SeqSeeDB.getTestSequence()); 
		settings.setID(String.valueOf(Math.random()));
		settings.setRunEnergyMinimization(false);
		settings.setOrganism(Organism.EUKARYOTIC);
		
		ProteusImpl proteus = new ProteusImpl(settings);
		return proteus;
	}

		
	/**
	 * Stores an anonymous Thread subclass to see how db4o handles an object that is not plain
	 * data; the thread is never started.
	 */
	public void test2() {
		ObjectContainer db = getDB();
		db.set(new Thread() {
			public void run() {
				System.out.println("Hi");
			}
		});
		db.close();
	}
	
	/**
	 * Neither job is stored before the lookup, so the printed values are what the container
	 * reports for objects it was never given.
	 */
	public void test3() throws IllegalIDException {
		ProteusImpl proteus = getProteus();
		ProteusImpl proteus2 = getProteus();
		
		ObjectContainer db = getDB();
		
		long id1 = db.ext().getID(proteus);
		long id2 = db.ext().getID(proteus2);
	
		System.out.println("id2 = " + id2);
		System.out.println("id1 = " + id1);
		db.close();
		
		
		
	}
	
	private ObjectContainer getDB() {
		final String DB_NAME = "/tmp/test.db4o";
		return Db4o.openFile(DB_NAME);
	}
	
	

	/**
	 * The name lacks the test prefix, so JUnit 3 does not run it on its own; it must be called by
	 * hand.
	 */
	public void deleteAll() {

		final String DB_NAME = "/tmp/proteus.db4o.nonsam";
		Config.getConfig().setStringValue("databaseFile", DB_NAME);
		ObjectContainer db = DB4OPool.getDB();
		ObjectClass aClass = db.ext().configure().objectClass(ProteusSettings.class);
		// With cascade on delete, deleting a settings object also deletes the objects it
		// references.
		aClass.cascadeOnDelete(true);
		
		PersistenceQueue persistenceQueue = new PersistenceQueue();
		List<ProteusImpl> list = persistenceQueue.recover();

		Collection<WebHitCounter.WebHit> hits = WebHitCounter.getInstance().getHits().values();


		
		// For each recovered job, the first submission hit with the same non-null ID and the test
		// email is deleted along with the job's settings. The break ends the scan after that
		// match, and jobs with no match are kept.
		for (ProteusImpl proteus : list) {
			for (WebHitCounter.WebHit hit : hits) {
				if (hit.getType() == WebHitCounter.WebHit.Type.SUBMISSION && hit.getID() != null && hit.getID().equals(proteus.getID())) {
					String email = hit.getEmail();
					if (email != null && email.equals("tester@mail.example")) {
						db.delete(proteus.getSettings());
						db.delete(hit);
						break;
					}
				}
			}
		}

		// A single commit at the end makes all the loop's deletions durable together.
		db.commit();
	}
	
	
	/**
	 * Works like deleteAll on another file, but here only submissions with a non-null email other
	 * than the test address are deleted.
	 */
	public void deleteAll2() {

		final String DB_NAME = "/tmp/proteus.db4o.sam";
		Config.getConfig().setStringValue("databaseFile", DB_NAME);
		ObjectContainer db = DB4OPool.getDB();
		ObjectClass aClass = db.ext().configure().objectClass(ProteusSettings.class);
		aClass.cascadeOnDelete(true);
		
		PersistenceQueue persistenceQueue = new PersistenceQueue();
		List<ProteusImpl> list = persistenceQueue.recover();

		Collection<WebHitCounter.WebHit> hits = WebHitCounter.getInstance().getHits().values();


		
		for (ProteusImpl proteus : list) {
			for (WebHitCounter.WebHit hit : hits) {
				if (hit.getType() == WebHitCounter.WebHit.Type.SUBMISSION && hit.getID() != null && hit.getID().equals(proteus.getID())) {
					String email = hit.getEmail();
					if (email != null && !email.equals("tester@mail.example")) {
						db.delete(proteus.getSettings());
						db.delete(hit);
						break;
					}
				}
			}
		}

		db.commit();
	}
	
}
