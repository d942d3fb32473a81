/*
 * Runs HomologCombiner on sequences paired with given structure strings and checks the structure
 * it overlays. The shared run helper wraps each sequence as a ScoreAnnotatedSequence and sets
 * sequence and organism on ProteusSettings. It runs HMMPFamRunner and TMHMMRunner, stores their
 * outputs and a region derived by ProteusImpl under three map keys, then calls
 * searchAndOverlayHomolog. test1 to test3 pass as long as that pipeline finishes without an
 * exception. test4 to test7 compare the uppercased result with an expected string. test8 repeats
 * the same steps inline for a database entry.
 */
package ca.ualberta.proteus.program.transsec.test;

import ca.ualberta.proteus.logging.RuntimeCatalog;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.program.hmmpfam.HMMPFamRunner;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.predictSPTM.PredictSPTMRunner;
import ca.ualberta.proteus.program.tmhmm.TMHMMRunner;
import ca.ualberta.proteus.program.transsec.HomologCombiner;
import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.io.SeqSeeDB;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;

public class HomologCombinerTest extends TestCase {

	/**
	 * No assertion here: the test passes if run completes without throwing.
	 */
	public void test1() throws BioException {
		String _2TRXA_Struct = "CCCBBBBCHHHHHHHHCCCCCBBBBBBBBCCHHHHHHHHHHHHHHHHHHCCCBBBBBBBBCCCCCCHHHCCCCCBBBBBBBBCCCCBBBBBCCCCHHHHHHHHHHHHC";
		String _2TRXA = "SDKIIHLTDDSFDTDVLKADGAILVDFWAEWCGPCKMIAPILDEIADEYQGKLTVAKLNIDQNPGTAPKYGIRGIPTLLLFKNGEVAATKVGALSKGQLKEFLDANLA";
		run(_2TRXA, _2TRXA_Struct, Organism.EUKARYOTIC);
	}
	
	public void test2() throws BioException {
		String seq = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
		String struct = "CCCBBBBCHHHHHHHHCCCCCBBBBBBBBCCHHHHHHHHHHHHHHHHHHCCCBBBBBBBBCC";
		run(seq, struct, Organism.GRAM_POSITIVE);
	}
	
	public void test3() throws BioException {
		String seq = "MKKTAIAIAVALAGFATVAQAAPGKDQSTLMVILIGFMLATLAFMLLIVSTDEKPSGQNNMAEYQNIFSQVQVRGPADLGMTEDVNLANRSGVGPFSTLLGWFGNAQLGPIYLGSLGVLSLFSGLMWFFTIGIWFWYQAGWNPAVFLRDLFFFSLEPPAPEYGLSFAAPLKEGGLWLIASFFMFVAVWSWWGRTYLRAQALGMGKHTAWAFLSAIWLWMVLGFIRPILMGSWSEAVPYGIFSHLDWTNNFSLVHGNLFYNPFHGLSIAFLYGSALLFAMHGATILAVSRFGGERELEQIADRGTAAERAALFWRWTMGFNATMEGIHRWAIWMAVLVTLTGGIGILLSGTVVDNWYVWGQ";
		String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHHHHHHHHEEECCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCEECCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHCCCCHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCC";
		run(seq, struct, Organism.GRAM_POSITIVE);
	}

	public void test4() throws BioException {
		String seq = "MADFDAVLKCWGPVEADFNTVGGMVLARLFKDHPDTQKLFPKFAGIAAGDLAGNAAVAAHGGTVLKKLGELLKAKGNHAAIIKPLANSHATKHKIPINNFKLITEALVHVMQEKAGLDAAGQTALRNVMGIVIADLEANYKELGFTG";
		String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHHHHHHHHEEECCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCEECCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHCCCCHHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCC";
		String myoglobinStruct = "CCHHHHHHHHHHHHHHCHHHHHHHHHHHHHHHCCCCCCCCCCCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHHCCCHHHHHHHHHHHHHHCCCCCCHHHHHHHHHHHHHHHHCCCCHHHHHHHHHHHHHHHHHHHHHHHHHHCCCC";
		// The result's structure is uppercased before comparing, so a difference in letter case
		// between result and expected string cannot fail the test.
		ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_NEGATIVE);
		String resultStruct = result.getStructureAnnotation().seqString();
		assertEquals(resultStruct.toUpperCase(), myoglobinStruct);
	}
	
	public void test5() throws BioException {
		String seq = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
		String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHH";
		String expected = "CCCCCHHHHHHHHCCCTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTCCCCCHHHHHHHCCCC";
		ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_NEGATIVE);
		String resultStruct = result.getStructureAnnotation().seqString();
		assertEquals(resultStruct.toUpperCase(), expected);
	}
	
	public void test6() throws BioException {
		String seq = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
		String struct = "CCCCCHHHHHHHHHHHCCCCCCCCCCCCHHHHHHHHHHHHHHHHHHHCCCCCCCCCCCCCCHHH";
		String expected = "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSCTTTCCCCCHHHHHHHCCCC";
		ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_POSITIVE);
		String resultStruct = result.getStructureAnnotation().seqString();
		assertEquals(resultStruct.toUpperCase(), expected);
	}
	
	public void test7() throws BioException {
		String seq = "VGQQYSSAPLRTVKEVQFGLFSPEEVRAISVAKIRFPETMDETQTRAKIGGLNDPRLGSIDRNLKCQTCQEGMNECPGHFGHIDLAKPVFHVGFIAKIKKVCECVCMHCGKLLLDEHNELMR";
		String struct = "CCCCCCCCCCCCCEEEEEEEECHHHHHHHEEECCCCCCEEECCCCEEECCEEECCCCCCCCCCCCCCCCCCCCCCCCCEEEEEEECCEEEECCCHHHHHHHHHCCCCCCCCCCCCCCCHHHH";
		String expected = "CCCCCCCCCCCCCEEEEEEEECHHHHHHHEEECCCCCCEEECCCCEEECCEEECCCCCCCCCCCCCCCCCCCCCCCCCEEEEEEECCEEEECCCHHHHHHHHHCCCCCCCCCCCCCCCHHHH";
		ScoreAnnotatedSequence result = run(seq, struct, Organism.GRAM_POSITIVE);
		String resultStruct = result.getStructureAnnotation().seqString();
		assertEquals(resultStruct.toUpperCase(), expected);
	}
	
	public void test8() throws BioException {
		String seq = "VGQQYSSAPLRTVKEVQFGLFSPEEVRAISVAKIRFPETMDETQTRAKIGGLNDPRLGSIDRNLKCQTCQEGMNECPGHFGHIDLAKPVFHVGFIAKIKKVCECVCMHCGKLLLDEHNELMR";
		String struct = "ccccccccccccceeeeeeecchhhhhccceeeeeeeeeecccccccccccccccccccccccccccccccccccccccceeeeeccceechhhhhhhhhhhhhhhhhhhhhhhhchhhhhhhhhhhcchhhhhhhhhhhhhhhhhcccchhhcccccccccccccchhhhhhhhhhhhhhhhhhhhhhhhccccchhhhhhhhhhhhhhhhhhhhhhhhhccccccccceeeeeeecccccccccceeeeccceeccchhhhhhhhhhhhhhhhhhhhhhcchhhhhhhhhhhhhhhhhhhhhccccccccccccccccccchhhhhhhhhhhhhhhhhheeecccceeeeeccceeeeeeecchhhhhhhccceeeechhhhhhhhhhhhccccccccceeeecccceeeeeeccccccccccccceeeeeeecccceeeeecccccccccceeeeeeeeccceeeeccccccccccccccceeeeeecccchhhhhhhhhhhcccceeecccccceeehhhhhhhhhhhhhhccccchhhhhhhhhhhhhcccccccccccccccccccchhhheeeccccccccccccccccccccceeeeeeccccccccccchhhhhhhhhhhhhhhhhhchhhhhhhhhhhhhhhhhhhhhcceeeeeeecccchhhhhhhhhhhhhhhhhhhhhhhhhhccccccccccchhhhhhhhhhhhhhhhhhhhhhhhhhhcccccchhhhhhcccccchhhhhhhhhhhcccccccccccccccccccccccccccccccccccccccccccchhhhhhhhhhhhhhhhhhhhhccccchhhhhhhhhhcceeeeecccccccceeeeeeeeecccccceeeeccccceeehhhhcccccccccccccccccchhhhhhhhhhhhcchhhhhhhhhhhhhhhhhhhhhhhccccceeeecccchhhhhhhhhhhhccccccccccchhhhhhhhhhhhceeeeeccccccchhhhhhhhhhhhhhhhhhhhhhhhhhhcccchhhhhhhhhhhhhhhhhhcccccchhhhhhhhhccchhhheeccccccchhhhhhhhhccccccceeeeeeecccccchhhhhhhhhhhhceeeeehccceeeeeecccceeeeeeccceeeeeeeeccccceeeeeeecchceeecccchhhhhhhhhhhccceeeeeecccccceeeeeeeeeccchhhhhhhhhhhhcccccccccceeeeeeeecccceeeeecccccceeeeeeecccchhhhhhcccceeeeeeccchhhhhhhhhhhhhhhhhhhhhhhhhhhcceeecchhhhhhhhhhcccceeecccceeeeccchhhhhhhhhhhhhhhhhhhhhhccccccccccheeeecccccccceeeeeec";
		String expected = "CCCCCCCCCCCCCEEEEEEEECHHHHHHHEEECCCCCCEEECCCCEEECCEEECCCCCCCCCCCCCCCCCCCCCCCCCEEEEEEECCEEEECCCHHHHHHHHHCCCCCCCCCCCCCCCHHHH";
		ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(seq, struct, "TEST", new PredictionScore[seq.length()]);
		// The combiner runs on the SeqSeeDB entry 1I3QA wrapped as a ScoreAnnotatedSequence. This
		// is the object that every later step in this test receives.
		sequence = new ScoreAnnotatedSequence(SeqSeeDB.getInstance().getSequence("1I3QA"));
		Map<String, StructureAnnotatedSequence> sequenceMap = new HashMap<String, StructureAnnotatedSequence>(3);
		// Unlike run, these settings get no organism. Only HMMPFamRunner is given EUKARYOTIC.
		StructureAnnotatedSequence signalPeptide = runHMMER(sequence, Organism.EUKARYOTIC);
		StructureAnnotatedSequence tm = runTMHMM(sequence);
		ProteusSettings settings = new ProteusSettings();
		settings.setSequence(sequence);
		ProteusImpl proteus = new ProteusImpl(settings);
		sequenceMap.put("SIGNAL_PEPTIDE", signalPeptide);
		sequenceMap.put("TRANSMEMBRANE", tm);
		// findTransmembraneRegion takes the HMMPFamRunner output, so it must be called after
		// runHMMER.
		sequenceMap.put("TRANSMEMBRANE_HOMOLOG", proteus.findTransmembraneRegion(signalPeptide));
		HomologCombiner combiner = HomologCombiner.getInstance();
		combiner.setLogger(new RuntimeCatalog());
		ScoreAnnotatedSequence result = combiner.searchAndOverlayHomolog(sequence, sequenceMap, null);
		// Passes only if the overlaid structure string equals the structure string of the input
		// entry, compared with letter case kept as is.
		assertEquals(result.getStructureAnnotation().seqString(), sequence.getStructureAnnotation().seqString());
	}
	

	/**
	 * Builds a TMHMMRunner for the sequence and returns what runTMHMM produces, with no organism
	 * involved.
	 */
	private StructureAnnotatedSequence runTMHMM(Sequence sequence) {
		TMHMMRunner runner = new TMHMMRunner(sequence);
		return runner.runTMHMM();
	}
	
	/**
	 * Builds a PredictSPTMRunner for the sequence and organism and returns what runSPTM produces.
	 */
	private StructureAnnotatedSequence runSPTM(Sequence sequence, Organism organism) {
		PredictSPTMRunner runner = new PredictSPTMRunner(sequence, organism);
		return runner.runSPTM();
	}
	
	/**
	 * Builds an HMMPFamRunner for the sequence and organism. Its result is what the callers store
	 * under SIGNAL_PEPTIDE.
	 */
	private StructureAnnotatedSequence runHMMER(Sequence sequence, Organism organism) {
		HMMPFamRunner runner = new HMMPFamRunner(sequence, organism);
		return runner.runHMMPFam();
	}

	/**
	 * Organism goes both into ProteusSettings and into HMMPFamRunner, while TMHMMRunner receives
	 * only the sequence. The three map entries must all be filled before searchAndOverlayHomolog
	 * is called.
	 */
	private ScoreAnnotatedSequence run(String seqStr, String structure, Organism organism) throws BioException {
		// The score array has one slot per residue of seqStr, and each slot is null until
		// something fills it.
		ScoreAnnotatedSequence sequence = new ScoreAnnotatedSequence(seqStr, structure, "TEST", new PredictionScore[seqStr.length()]);
		HomologCombiner combiner = HomologCombiner.getInstance();
		// A fresh RuntimeCatalog is set on the instance from getInstance before each run.
		combiner.setLogger(new RuntimeCatalog());
		
		ProteusSettings settings = new ProteusSettings();
		settings.setSequence(sequence);
		settings.setOrganism(organism);
		// ProteusImpl is built from the settings just filled and is used here only for
		// findTransmembraneRegion.
		ProteusImpl proteus = new ProteusImpl(settings);
		// The initial capacity of 3 matches the three keys stored below.
		Map<String, StructureAnnotatedSequence> sequenceMap = new HashMap<String, StructureAnnotatedSequence>(3);
		StructureAnnotatedSequence signalPeptide = runHMMER(sequence, organism);
		StructureAnnotatedSequence tm = runTMHMM(sequence);
		sequenceMap.put("SIGNAL_PEPTIDE", signalPeptide);
		sequenceMap.put("TRANSMEMBRANE", tm);
		// Depends on signalPeptide, so this line must stay after runHMMER.
		sequenceMap.put("TRANSMEMBRANE_HOMOLOG", proteus.findTransmembraneRegion(signalPeptide));
		// The third argument is passed as null.
		ScoreAnnotatedSequence result = combiner.searchAndOverlayHomolog(sequence, sequenceMap, null);
		
		// Prints each map entry and the combined result, so a failing expected string can be
		// compared with the inputs that produced it.
		System.out.println("Signal peptide:");
		System.out.println(sequenceMap.get("SIGNAL_PEPTIDE"));
		System.out.println("Transmembrane:");
		System.out.println(sequenceMap.get("TRANSMEMBRANE"));
		System.out.println("Transmembrane Homolog:");
		System.out.println(sequenceMap.get("TRANSMEMBRANE_HOMOLOG"));
		System.out.println("Actual:");
		System.out.println(result);
		// Returns the combined sequence so that tests can read its structure annotation.
		return result;
	}
}
