/*
 * Builds a consensus training set from sequences taken out of SeqSeeDB. It then reads a training
 * set back from ConsensusPredictor's data and meta files and checks that the two agree on PSSMs,
 * input count and instance count. The comparison only passes if those files hold the set that was
 * just built. A second method loads the files alone and checks that they are not empty.
 */
package ca.ualberta.proteus.program.transsec.test;

import ca.ualberta.proteus.program.transsec.ConsensusPredictor;
import ca.ualberta.proteus.program.transsec.ConsensusTrainingSet;
import ca.ualberta.proteus.program.transsec.PSSM;
import ca.ualberta.proteus.program.transsec.PsiPass2Filter;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.SimpleFilter;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ConsensusPredictorTest extends TestCase {

	public ConsensusPredictorTest(String name) {
		super(name);
	}

	/*
	 * @see TestCase#setUp()
	 */
	public void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	public void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Returns the suite.
	 */
	public static Test suite() {
		return new TestSuite(ConsensusPredictorTest.class);
	}

	/**
	 * Runs the suite with the text runner.
	 * @param args
	 */
	public static void main(String[] args) {
		new TestRunner().doRun(suite());
	}

	public void testSaveLoadTrainingSets() throws Exception {
		// Two filters are registered on the predictor before the training set is built, in this
		// order: PsiPass2Filter, then SimpleFilter.
		ConsensusPredictor predictor = new ConsensusPredictor();
		PsiPass2Filter ps2Ffilter = new PsiPass2Filter();
		predictor.addFilter(ps2Ffilter);
		SimpleFilter filter = new SimpleFilter();
		predictor.addFilter(filter);

		SeqSeeDB db = SeqSeeDB.getInstance();
		List<StructureAnnotatedSequence> randomSequences = db.getEvaluationSet(2, 2000, 3000);

		ConsensusTrainingSet savedTrainingSet = predictor.buildTrainingSet(randomSequences);

		// Reads the data stream first and the metadata file second. The stream is closed in the
		// finally block even when readFromStream throws.
		ConsensusTrainingSet trainingSet = new ConsensusTrainingSet();
		// An IOException is printed and rethrown, so the test fails with its cause.
		try {
			FileInputStream fis = new FileInputStream(ConsensusPredictor.TRAINING_SET_FILE);
			try {
				trainingSet.readFromStream(fis);
			} finally {
				fis.close();
			}
			trainingSet.readMetaDataFromFile(ConsensusPredictor.TRAINING_SET_META_FILE);
		} catch (IOException ex) {
			System.out.println("Cannot perform output.");
			throw ex;
		}

		// Both whole maps are compared first. The loop then walks the two key sets side by side,
		// so it also requires both maps to give their keys in the same order. It stops at the end
		// of the shorter key set.
		assertEquals(trainingSet.getPssmList(), savedTrainingSet.getPssmList());
		Iterator it = trainingSet.getPssmList().keySet().iterator();
		Iterator it2 = savedTrainingSet.getPssmList().keySet().iterator();
		while (it.hasNext() && it2.hasNext()) {
			String key = (String) it.next();
			PSSM pssm = (PSSM) trainingSet.getPssmList().get(key);
			String key2 = (String) it2.next();
			PSSM pssm2 = (PSSM) savedTrainingSet.getPssmList().get(key2);
			assertEquals(key, key2);
			assertEquals(pssm, pssm2);
		}
		assertEquals(trainingSet.getNumInputs(), savedTrainingSet.getNumInputs());
		assertEquals(trainingSet.numInstances(), savedTrainingSet.numInstances());
	}

	/**
	 * The name does not start with test, so TestSuite(Class) in JUnit 3 does not pick this method
	 * up. It runs only when called directly.
	 */
	public void readTrainingSet() {
		ConsensusTrainingSet trainingSet = new ConsensusTrainingSet();
		try {
			FileInputStream fis = new FileInputStream(ConsensusPredictor.TRAINING_SET_FILE);
			try {
				trainingSet.readFromStream(fis);
			} finally {
				fis.close();
			}
			trainingSet.readMetaDataFromFile(ConsensusPredictor.TRAINING_SET_META_FILE);
		} catch (IOException ex) {
			// The IOException is swallowed here. A failed read then shows up only through the
			// assertion below, if nothing was loaded.
			System.out.println("Cannot perform output.");
		}
		assertTrue(trainingSet.numInstances() != 0);
		
	}

}
