/*
 * JUnit tests for the hmmpfam signal-peptide step. testReader and testReaderNegative pass canned
 * hmmpfam text to HMMPFamReader.parseSignalOutput and check the signal site it returns. The runner
 * tests build an HMMPFamRunner from a sequence and an Organism, call runHMMPFam, and compare the
 * length and structure string of the annotated result. testRunner and testSerialization read
 * sequences from the StructureDB named by the TMPDB config value, so they need that database to be
 * present.
 */
package ca.ualberta.proteus.program.hmmpfam.test;

import ca.ualberta.proteus.program.hmmpfam.HMMPFamReader;
import ca.ualberta.proteus.program.hmmpfam.HMMPFamRunner;
import ca.ualberta.proteus.program.predictSPTM.Organism;
import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.io.StructureDB;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.List;

import junit.framework.TestCase;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

public class HMMPFamRunnerTest extends TestCase {
  public void testReader() throws IllegalSymbolException {
    // The 62-residue protein used by the reader tests; the canned alignment below covers residues
    // 11 to 43 of it (SLLF... through ...AIY).
    final String sequence = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
    final Sequence seq = ProteinTools.createProteinSequence("TEST", sequence);
    // Canned hmmpfam report with a single domain hit on a GRAM+ signal model; its domain line
    // gives seq-f 11 and seq-t 43. The query name in the text (WHAT) differs from the Sequence
    // name (TEST), and the test still expects a result.
    final String file = "hmmpfam - search one or more sequences against HMM database\n"
        + "HMMER 2.2g (August 2001)\n"
        + "Copyright (C) 1992-2001 HHMI/Washington University School of Medicine\n"
        + "Freely distributed under the GNU General Public License (GPL)\n"
        + "- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n"
        + "HMM file:                 HMMs/GRAM+.hmm\n"
        + "Sequence file:            test2.faa\n"
        + "- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n"
        + "\n"
        + "Query sequence: WHAT\n"
        + "Accession:      [none]\n"
        + "Description:    [none]\n"
        + "\n"
        + "Scores for sequence family classification (score includes all domains):\n"
        + "Model                 Description                       Score    E-value  N\n"
        + "--------              -----------                       -----    ------- ---\n"
        + "GRAM+SIG.reduc.subseq                                    -2.5       0.15   1\n"
        + "\n"
        + "Parsed for domains:\n"
        + "Model                 Domain  seq-f seq-t    hmm-f hmm-t      score  E-value\n"
        + "--------              ------- ----- -----    ----- -----      -----  -------\n"
        + "GRAM+SIG.reduc.subseq   1/1      11    43 ..     1    35 []    -2.5     0.15\n"
        + "\n"
        + "Alignments of top-scoring domains:\n"
        + "GRAM+SIG.reduc.subseq: domain 1 of 1, from 11 to 43: score -2.5, E = 0.15\n"
        + "                   *->kkklkkllalalalallllavlllaklapvaaaaa<-*\n"
        + "                         +++  + al++++++l++  +  + + a a\n"
        + "        WHAT    11    SLLFRRTSTFALTIVVGALFFERA--FDQGADAIY    43\n" + "\n" + "//";

    final HMMPFamReader tmReader = new HMMPFamReader();
    Integer signalSite = null;
    try {
      // A ParseException is caught and printed below, so the assertions run only when parsing
      // succeeds.
      signalSite = tmReader.parseSignalOutput(seq, new StringReader(file));
      assertNotNull(signalSite);
      // 43 is the seq-t of the only domain hit, which is the last query residue aligned to the
      // model.
      assertEquals(43, signalSite.intValue());
    } catch (final ParseException e) {
      e.printStackTrace();
    }
    if (signalSite != null)
      System.out.println("Signal Sites  : " + signalSite);
  }

  public void testReaderNegative() throws IllegalSymbolException {
    final String sequence = "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
    final Sequence seq = ProteinTools.createProteinSequence("TEST", sequence);
    // Report in which every section says there are no hits above thresholds; for this input the
    // reader must return null instead of a site.
    final String file = "Query sequence: 3\n" + "Accession:      [none]\n" + "Description:    [none]\n" + "\n"
        + "Scores for sequence family classification (score includes all domains):\n"
        + "Model    Description                                    Score    E-value  N\n"
        + "-------- -----------                                    -----    ------- ---\n"
        + "        [no hits above thresholds]\n" + "\n" + "Parsed for domains:\n"
        + "Model    Domain  seq-f seq-t    hmm-f hmm-t      score  E-value\n"
        + "-------- ------- ----- -----    ----- -----      -----  -------\n"
        + "        [no hits above thresholds]\n" + "\n" + "Alignments of top-scoring domains:\n"
        + "        [no hits above thresholds]\n" + "//";
    final HMMPFamReader tmReader = new HMMPFamReader();
    Integer signalSite = null;
    try {
      signalSite = tmReader.parseSignalOutput(seq, new StringReader(file));
      assertNull(signalSite);
    } catch (final ParseException e) {
      e.printStackTrace();
    }
  }

  public void testRunner() throws BioException, IOException {
    final Config config = Config.getConfig();
    // TMPDB is a config key naming the structure database file; the loop below needs at least five
    // sequences readable from it.
    final String tmpdb = config.getStringValue("TMPDB");
    final StructureDB db = new StructureDB(tmpdb, StructureDB.MODE.READ);
    for (int i = 0; i < 5; i++) {
      final Sequence sequence = db.getSequence(i);
      final HMMPFamRunner runner = new HMMPFamRunner(sequence, Organism.GRAM_POSITIVE);
      final StructureAnnotatedSequence signalSeq = runner.runHMMPFam();
      // The annotated result must have one position per residue of the input sequence.
      assertEquals(signalSeq.length(), sequence.length());
      System.out.println(signalSeq);
    }
  }

  public void testRunner2() throws BioException, IOException {
  }

  public void testRunner3() throws BioException, IOException {
    // Single-record FASTA text holding the same 62-residue sequence; only the first parsed element
    // is used.
    final String file = ">TEST\n" + "VAPTLTARLYSLLFRRTSTFALTIVVGALFFERAFDQGADAIYEHINEGKLWKHIKHKYENK";
    final List<Sequence> list = ProteusTools.parseFasta(new StringReader(file));
    final Sequence sequence = list.get(0);

    HMMPFamRunner runner = new HMMPFamRunner(sequence, Organism.GRAM_POSITIVE);
    StructureAnnotatedSequence signalSeq = runner.runHMMPFam();
    assertEquals(signalSeq.length(), sequence.length());
    System.out.println(signalSeq);
    // With the Gram-positive models, the expected annotation is a run of 's' ending in one 'c',
    // followed by blank positions up to residue 62.
    String EXPECTED = "ssssssssssssssssssssssssssssssssssssssssssc-------------------";
    // Blank annotation positions are turned into '-' so they can be compared against the visible
    // expected string.
    assertEquals(signalSeq.getStructureAnnotation().seqString().replace(' ', '-'), EXPECTED);

    // The same sequence under the Gram-negative models is expected to get no signal annotation, so
    // all 62 positions are blank.
    runner = new HMMPFamRunner(sequence, Organism.GRAM_NEGATIVE);
    signalSeq = runner.runHMMPFam();
    assertEquals(signalSeq.length(), sequence.length());
    System.out.println(signalSeq);
    EXPECTED = "--------------------------------------------------------------";
    assertEquals(EXPECTED, signalSeq.getStructureAnnotation().seqString().replace(' ', '-'));
  }

  public void testSerialization() throws BioException, IOException, ClassNotFoundException {
    final Config config = Config.getConfig();
    final String tmpdb = config.getStringValue("TMPDB");
    final StructureDB db = new StructureDB(tmpdb, StructureDB.MODE.READ);
    final Sequence sequence = db.getSequence(0);
    final HMMPFamRunner runner = new HMMPFamRunner(sequence, Organism.GRAM_POSITIVE);
    final StructureAnnotatedSequence signalSeq = runner.runHMMPFam();

    // Writes the result to a file named tmp in the working directory and reads it back; the test
    // only checks that the object round-trips without an exception.
    ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream("tmp"));
    stream.writeObject(signalSeq);
    stream.close();

    ObjectInputStream in = new ObjectInputStream(new FileInputStream("tmp"));
    Object o = in.readObject();
    in.close();
    System.out.println(o);

  }
}
