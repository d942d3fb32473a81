/*
 * Spot checks of secondary-structure prediction. Most tests send a single reference sequence from
 * vadarEVA.db to ExternalEvaluator by ID. test6 runs the full ProteusImpl pipeline with
 * PSIPRED_JNET over a range of IDs from an EVA list file. Its completion listener scores each
 * prediction against the reference with Q3 and SOV into an array indexed by loop position. The
 * averages are computed from that array after the loop.
 */
package ca.ualberta.proteus.util.test;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.MethodSettings;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.transsec.ExternalEvaluator;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.CompletionListener;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.Score;
import ca.ualberta.proteus.util.db.PredictionDB;
import ca.ualberta.proteus.util.db.PredictionDBFactory;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.biojava.bio.seq.db.IllegalIDException;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;

public class SpotTest extends TestCase {

    public static Test suite() {
        return new TestSuite(SpotTest.class);
    }

    public static void main(String[] args) {
        new TestRunner().doRun(suite());
    }
    
    /**
     * Opens the database afresh on each call. An absent ID throws IllegalIDException, which fails
     * the test. The tests below differ only in the ID they pass.
     */
    private void runSequence(String seqID) throws IllegalIDException, IOException {
    	StructureDB db = new StructureDB("vadarEVA.db", StructureDB.MODE.READ);
    	
        StructureAnnotatedSequence seq = (StructureAnnotatedSequence)db.getSequence(seqID);
        ExternalEvaluator evaluator = new ExternalEvaluator("vadarEVA.db");
        ArrayList<StructureAnnotatedSequence> sequenceList = new ArrayList<StructureAnnotatedSequence>();
        sequenceList.add(seq);
        evaluator.run(sequenceList, 1e-40);
    }
    
    public void test1A32() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1a32");
    }
    
    public void test1AML() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1aml");
    }
    
    public void test3() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1bcsB");
    }
    
    public void test1CIRA() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1cirA");
    }
    
    public void test1CL4A() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1cl4A");
    }
    
    public void test4() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1a4tB");
    }
    
    public void test5() throws IllegalSymbolException, IllegalIDException, IOException {
        runSequence("1a61");
    }
    
    public void test6() throws IOException {
    	// This is an inclusive range of line indices in the ID file, so 0 to 300 selects up to 301
    	// IDs.
    	int start = 0;
    	int end = 300;
        
        List<StructureAnnotatedSequence> list = new ArrayList<StructureAnnotatedSequence>();
        
        StructureDB db = new StructureDB("/home/user/proteus_web/EVA_sequences_final_set.db", StructureDB.MODE.READ);
        
        // A negative start is clamped to the first line.
        if (start < 0) {
            start = 0;
        }
        
        // A negative end means use as many lines as the database has sequences.
        if (end < 0) {
            end = db.size();
        }
        
        // Each line of this file is one sequence ID, which is looked up in the database opened
        // above.
        BufferedReader reader = new BufferedReader(new FileReader("/home/user/proteus/WebContent/EVA/EVA_sequences_final_set.txt"));
        try {
        String line;
        int i=0;
        while ((line = reader.readLine()) != null) {
            boolean add = false;
            
            if (i >= start && i <= end) {
                add = true;
            }
            i++;
            
            if (add) {
                try {
                    // IDs missing from the database are printed and skipped, so the list can be
                    // shorter than the range.
                    list.add((StructureAnnotatedSequence)db.getSequence(line));
                } 
                catch (IllegalIDException e) {
                    System.out.println(line + " does not exist");
                }
            }
        }
        } finally {
            reader.close();
        }
        
        List<Object> features = new ArrayList<Object>();
        
        ProteusSettings settings = new ProteusSettings();
        settings.setMethod(MethodSettings.PSIPRED_JNET);
        settings.setEvaluating(true);
        // The arrays match the list size so that a sequence's loop position indexes its score.
        Score[] finalScore = new Score[list.size()];
        Score[] jnet = new Score[list.size()];
        Score[] psipred = new Score[list.size()];
        
        PredictionDB DB = PredictionDBFactory.getRunTimeDB(true);
        
        System.out.println("Running on " + list.size() + " sequences");
        
        int k =0;
        int numSequences = 0;
        for (final StructureAnnotatedSequence sequence : list) {
            // The same settings object is reused, so the sequence is set on it before each
            // ProteusImpl is built from it.
            settings.setSequence(sequence);
            final ProteusImpl proteus = new ProteusImpl(settings);
            // Completion listener.
            final int index = k;
            proteus.addCompletionListener(new CompletionListener() {
    
                public void onComplete(boolean successful, String message) {
                    RuntimeCatalog logger = proteus.getLogger();
                    // The "final" log object is the default. The switch replaces it only for
                    // single-method settings, so PSIPRED_JNET keeps "final".
                    ScoreAnnotatedSequence predictedSequence = (ScoreAnnotatedSequence)logger.getLogObject("final");
                    switch (settings.getMethod()) {
                    case PSIPRED:
                        predictedSequence = (ScoreAnnotatedSequence)logger.getLogObject("psipred");
                        break;
                    case JNET:
                        predictedSequence = (ScoreAnnotatedSequence)logger.getLogObject("jnet");
                        break;
                    case TRANSSEC:
                        predictedSequence = (ScoreAnnotatedSequence)logger.getLogObject("transsec");
                        break;
                    case ALL:
                    case PSIPRED_JNET:
                    default:
                        break;
                    }
                    
                    System.out.println("Final sequence:");
                    System.out.println(predictedSequence);
                    
                    // look up each stored prediction for the predicted sequence
                    PredictionDB cDB = PredictionDBFactory.getRunTimeDB(true);
                    cDB.get(predictedSequence, "JNET");
                    cDB.get(predictedSequence, "PSIPRED");
                    cDB.get(predictedSequence, "PROTEUS");
                    cDB.get(predictedSequence, "TRANSSEC");
    
                    SymbolList structure = sequence.getStructureAnnotation();
                    // The reference annotation is uppercased and every B becomes E, so it uses the
                    // prediction's letters before scoring. The sequence's stored annotation is
                    // replaced with the converted one.
                    String structStr = structure.seqString().toUpperCase().replace("B", "E");
                    sequence.setStructureAnnotation(ProteusTools.createStructure(structStr));
                    
                    finalScore[index] = new Score();
                    // The reference is passed first and the prediction second to both scores.
                    finalScore[index].q3 = ProteusTools.q3Score(sequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
                    finalScore[index].sov = ProteusTools.sovScore(sequence.getStructureAnnotation(), predictedSequence.getStructureAnnotation());
                }
                
            });
            try {
            	// Any Throwable is swallowed. numSequences counts only runs that returned
            	// normally, while k advances either way so the indices stay aligned with the list.
            	proteus.run();
                numSequences++;
            } catch (Throwable t) {
            }
            k++;
        }
        
        // Calculate final average Q3 and SOV
        Score avgScore = new Score();
        // Null entries are skipped: a sequence whose listener never ran contributes nothing to the
        // sums.
        for (Score s : finalScore) {
            if (s != null) {
                avgScore.q3 += s.q3;
                avgScore.sov += s.sov;
            }
        }
        
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(4);
        // The sums are divided by the count of completed runs. For example, Q3 scores of 0.8 and
        // 0.6 give 0.7. At most four fraction digits are printed, using the default locale's
        // format.
        System.out.println("FINAL:\tQ3: " + format.format(avgScore.q3 / numSequences) + "\tSOV: " + format.format(avgScore.sov / numSequences));
    }
    
}
