/*
 * Compares secondary-structure annotations from predictor output files with reference annotations
 * in vadarEVA.db. Entries are matched by sequence name after colons are removed. runTests computes
 * Q3 and SOV per matched sequence, prints each row and writes the rows tab-separated to the input
 * path plus ".csv". runProteus instead collects the reference sequences and hands them to
 * ExternalEvaluator. The suite built by suite() takes only methods whose names start with "test",
 * so these run methods are invoked by direct call.
 */
package ca.ualberta.proteus.util.test;

import ca.ualberta.proteus.program.transsec.ExternalEvaluator;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.Score;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.BioException;
import org.biojava.bio.symbol.SymbolList;

/**
 * These tests need the "vadarEVA.db" file to run.
 */
public class EVAQ3Tests extends TestCase{
	
	public static Test suite() {
		return new TestSuite(EVAQ3Tests.class);
	}
	
	public static void main (String[] args) {
		new TestRunner().doRun(suite());
	}
	
	public void runSAM() throws IOException{
		String dbFile = "test/SAM_T99.txt";
		runTests(dbFile);
	}
	
	public void runPROFSEC() throws IOException{
		String dbFile = "test/PROFSEC.txt";
		runTests(dbFile);
	}
	
	public void runPROF_KING() throws IOException{
		String dbFile = "test/PROF_KING.txt";
		runTests(dbFile);
	}
	
	public void runPORTER() throws IOException{
		String dbFile = "test/PORTER.txt";
		runTests(dbFile);
	}
	
	public void runYaspin() throws IOException{
		String dbFile = "test/Yaspin.txt";
		runTests(dbFile);
	}

	/**
	 * Each reference sequence found is added to the list before the length check. A length
	 * mismatch is therefore printed, but the sequence still goes to the evaluator, which is run
	 * once with cutoff 1e-40.
	 */
	public void runProteus() throws IOException{
		String dbFile = "test/PORTER.txt";
		StructureDB testDB = new StructureDB(dbFile, StructureDB.MODE.READ);
		StructureDB vadarDB = new StructureDB("vadarEVA.db", StructureDB.MODE.READ);
		
		List<StructureAnnotatedSequence> list = new ArrayList<StructureAnnotatedSequence>();
		
		for (int i = 0; i < testDB.size(); i++){
			try {
				StructureAnnotatedSequence seq = (StructureAnnotatedSequence) testDB.getSequence(i);
				// Colons are stripped so that the test file's name has the same form as the
				// reference database key.
				String name = seq.getName().replace(":", "");
				StructureAnnotatedSequence vadarSequence = (StructureAnnotatedSequence) vadarDB.getSequence(name);
				
				list.add(vadarSequence);
				
				if (seq.length() != vadarSequence.length()){
					System.out.println(name + " does not match DB");
					System.out.println("EVA: " + seq.seqString());
					System.out.println("VAD: " + vadarSequence.seqString());
					continue;
				}
			}
			catch (BioException e){
				e.printStackTrace();
			}
		}
		
		ExternalEvaluator evaluator = new ExternalEvaluator("vadarEVA.db");
		evaluator.run(list, 1e-40);
	}
	
	/**
	 * A name missing from the reference database throws BioException, which is printed; that entry
	 * is skipped and the loop goes on.
	 */
	public void runTests(String dbFile) throws IOException{
		StructureDB testDB = new StructureDB(dbFile, StructureDB.MODE.READ);
		StructureDB vadarDB = new StructureDB("vadarEVA.db", StructureDB.MODE.READ);
		
		Map<String, Score> scores = new HashMap<String, Score>();
		for (int i = 0; i < testDB.size(); i++){
			try {
				StructureAnnotatedSequence seq = (StructureAnnotatedSequence) testDB.getSequence(i);
				String name = seq.getName().replace(":", "");
				StructureAnnotatedSequence vadarSequence = (StructureAnnotatedSequence) vadarDB.getSequence(name);
				
				// Sequences whose residue counts differ are reported and left out of the scores
				// and the CSV.
				if (seq.length() != vadarSequence.length()){
					System.out.println(name + " does not match DB");
					System.out.println("EVA: " + seq.seqString());
					System.out.println("VAD: " + vadarSequence.seqString());
					continue;
				}
				
				// This assert runs only when assertions are enabled with -ea. The check just above
				// already guarantees it.
				assert seq.length() == vadarSequence.length() : name + " does not match DB";
				
				SymbolList vadar = vadarSequence.getStructureAnnotation();
				SymbolList eva = seq.getStructureAnnotation();
				
				assert (eva.length() == vadar.length());
				// An annotation whose length differs from the residue count is skipped silently
				// rather than scored.
				if (eva.length() != seq.length())
					continue;
				
				// The EVA annotation is passed first and the reference second to both scoring
				// calls.
				double q3 = ProteusTools.q3Score(eva, vadar);
				double sov = ProteusTools.sovScore(seq.getStructureAnnotation(), vadarSequence.getStructureAnnotation());
				scores.put(name, new Score(q3, sov));
			}
			catch (BioException e){
				e.printStackTrace();
			}
		}
		
		// For example, test/PORTER.txt produces test/PORTER.txt.csv. The HashMap gives no fixed
		// row order.
		PrintWriter writer = new PrintWriter(dbFile + ".csv");
		for (String name : scores.keySet()){
			Score score = scores.get(name);
			// Each line holds the name, then Q3 and SOV to two decimal places, separated by tabs.
			System.out.printf("%s\t%1.2f\t%1.2f\n", name, score.q3, score.sov);
			writer.printf("%s\t%1.2f\t%1.2f\n", name, score.q3, score.sov);
		}
		
		writer.close();
	}
	
}
