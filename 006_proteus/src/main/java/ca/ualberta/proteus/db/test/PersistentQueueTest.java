package ca.ualberta.proteus.db.test;

import ca.ualberta.proteus.db.PersistenceQueue;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.seq.db.IllegalIDException;

/**
 * The steps depend on order: each recover reflects every earlier add and remove.
 */
public class PersistentQueueTest extends TestCase {
	

	public void test1() throws IllegalIDException {
		// A relative name puts the queue file in the working directory.
		Config.getConfig().setStringValue("databaseFile", "test.db4o");
		
		PersistenceQueue persistenceQueue = new PersistenceQueue();
		persistenceQueue.clear(); //clear any old elements from the db queue
		List<ProteusImpl> recovered;
		
		recovered = persistenceQueue.recover();
		assertEquals(0, recovered.size()); //the queue is empty, right?
		
		
		ProteusImpl proteus = getTestProteusInstance();
		persistenceQueue.addToQueue(proteus); //add an instance to the queue
		recovered = persistenceQueue.recover();
		assertEquals(1, recovered.size()); //should now be 1 element in queue
		
		ProteusImpl proteus2 = getTestProteusInstance();
		persistenceQueue.addToQueue(proteus2); //add a second instance to the queue
		recovered = persistenceQueue.recover();
		assertEquals(2, recovered.size()); //should now be 2 element in queue
		
		
		// The size-one check expects removal to leave proteus2 even though it shares the ID of
		// proteus.
		persistenceQueue.remove(proteus);
		recovered = persistenceQueue.recover();
		assertEquals(1, recovered.size()); //should now be 1 element in queue
		
		
		persistenceQueue.remove(proteus2);
		recovered = persistenceQueue.recover();
		assertEquals(0, recovered.size()); //should now be empty again
	}
	
	
	private ProteusImpl getTestProteusInstance() throws IllegalIDException {
		ProteusSettings settings = new ProteusSettings();
		settings.setMethod(MethodSettings.PSIPRED);
		settings.setRunHomodeller(false);
		settings.setTemplateID("2TRX");
		settings.setRunSecondaryStructure(false);
		settings.setTesting(true);
		settings.setSequence(SeqSeeDB.getTestSequence()); 
		// Instances made on one thread share this ID. The size-two check therefore expects the
		// queue to hold same-ID entries separately.
		settings.setID(String.valueOf(Thread.currentThread().getId()));
		settings.setRunEnergyMinimization(false);
		settings.setOrganism(Organism.EUKARYOTIC);
		
		return new ProteusImpl(settings);
	}
}
