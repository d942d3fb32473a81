/*
 * Round-trips a Proteus run log through PersistentProteusResultStorage. The test loads sequence
 * "1D3YB" from the SeqSeeDB instance and logs a message and the sequence object on a new
 * ProteusImpl's logger. It stores that logger under key "1" in a temp directory, restores it, and
 * checks that the logged object and the text buffer came back.
 */
package ca.ualberta.proteus.web.test;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.util.io.SeqSeeDB;
import ca.ualberta.proteus.web.PersistentProteusResultStorage;

import java.io.File;
import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.db.IllegalIDException;

public class PersistentStorageTest extends TestCase {

  /**
   * Builds the suite from every test method so that main can run it outside a JUnit runner.
   */
  public static Test suite() {
    return new TestSuite(PersistentStorageTest.class);
  }


  public static void main(String args[]) {
    (new TestRunner()).doRun(suite());
  }


  public void testStorageRestore() throws IllegalIDException, IOException, ClassNotFoundException {
    // Load a sequence from the database
    SeqSeeDB db = SeqSeeDB.getInstance();
    Sequence sequence = db.getSequence("1D3YB");

    // Create a new proteus Instance
    ProteusImpl proteus = new ProteusImpl(sequence);
    proteus.getLogger().log("Start");
    proteus.getLogger().logObject("Sequence", sequence);
    
    File storageDirectory = new File("temp");
    // The directory is created on first run and reused afterwards.
    if( ! storageDirectory.exists() ) {
      storageDirectory.mkdir();
    }
    // The same key is used to restore, so a second run overwrites the stored result under "1".
    PersistentProteusResultStorage.store("1", proteus.getLogger(), storageDirectory);
    
    RuntimeCatalog newLogger = PersistentProteusResultStorage.restore("1", storageDirectory);
    // These Java asserts are checked only when the JVM runs with assertions enabled.
    assert newLogger.getLogObject("Sequence") != null;
    assert newLogger.getLogBuffer().length() > 0;
  }
}
