/*
 * Runs the PSIPRED secondary structure pipeline on one query sequence and stores the result as a
 * ScoreAnnotatedSequence that getPrediction returns. run first calls runMakeMat, which builds a
 * profile matrix from the BLAST checkpoint. It then runs psipred, capturing its standard output
 * into a .ss file, and runs psipass to turn that into a .ss2 file. Finally it parses the .ss2 rows
 * into residues, structure letters and three scores per residue. Callers must set querySequence
 * and call setParams before run. The inherited finished flag is false while run is working and
 * true once it exits by any path.
 */
package ca.ualberta.proteus.program.proteus;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.program.transsec.PredictionScore;
import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.util.FileUtils;
import ca.ualberta.proteus.util.ProteusTools;
import ca.ualberta.proteus.util.StreamHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.symbol.IllegalSymbolException;

/**
 * implementation of Program that runs PSIPRED secondary structure prediction
 * uses psipass to apply filters to the psipred output
 */
public class PsipredRunner extends SecondaryStructurePredictorRunner {
    /**
     * Stays null until setParams stores it, and getCheckpointFile refuses to return it while it is
     * null.
     */
    private String checkpointFile = null;
    private String blastInputFileName = null;
    /**
     * Set only after the parsed output matches the query length, so a failed run leaves the
     * previous result or null in place.
     */
    private ScoreAnnotatedSequence sequence;
    /**
     * Must be set before run. Its length is checked against the parsed residues and its name
     * becomes the name of the result.
     */
    public Sequence querySequence;

    @Override
    public void run() {
    	
    	super.finished = false;
        Config config = Config.getConfig();
        String psipredCmd = config.getStringValue("psipred.command");
        String psipassCmd = config.getStringValue("psipass.command");
        String datadir = config.getStringValue("psipred.datadir");

        try {

            // The path is cut at its last '.', so "dir/blast.chk" gives "dir/blast" and the regex
            // then keeps "blast". A path with no '.' makes substring throw.
            String fname = getCheckpointFile().substring(0, getCheckpointFile().lastIndexOf('.'));
            fname = fname.replaceFirst(".*/(.*$)", "$1");
            String uniqueIdentifier = getUniqueIdentifier();
            // id names the .ss and .ss2 files, while fname names the files that the makemat step
            // reads and writes.
            String id = "blast" + uniqueIdentifier;


            File checkpointFile = new File(getCheckpointFile());

            // psipred below reads fname.mtx, which this makemat step is expected to leave in the
            // working directory.
            if (!runMakeMat(fname, checkpointFile)) {
                return;
            }

            // Runtime.exec(String) splits the command on whitespace, so fname and datadir must not
            // contain spaces. The trailing space adds no empty argument.
            psipredCmd = psipredCmd + " " + fname + ".mtx " + datadir + "/weights.dat " + datadir + "/weights.dat2 " +
                    datadir + "/weights.dat3 " + datadir + "/weights.dat4 ";

            Process psipredProc =
                    Runtime.getRuntime().exec(psipredCmd);
            // psipred writes its predictions to standard output, which the OUTPUT handler thread
            // copies into id.ss.
            OutputStream fileout = new FileOutputStream(id + ".ss");
            StreamHandler errorReader = new StreamHandler(psipredProc.getErrorStream(), "ERROR");
            StreamHandler outputReader = new StreamHandler(psipredProc.getInputStream(), "OUTPUT", fileout);
            errorReader.start();
            outputReader.start();
            int exitVal = psipredProc.waitFor();
            if (exitVal != 0) {
                System.err.println("Psipred failed " + errorReader.getInputString());
                return;
            }


            // waitFor returns when the process exits, but the handler thread may still be copying
            // output. Polling until it finishes makes sure id.ss is complete before psipass reads
            // it.
            while (!outputReader.isFinished()) {
                Thread.sleep(10);
            }

            // psipass takes its weight file, three numeric settings and the two file names; the
            // parsing step below reads id.ss2, which it derives from id.ss.
            psipassCmd = psipassCmd + " " + datadir + "/weights_p2.dat 1.0 1.0 1.3 " + id + ".ss2 " + id + ".ss ";
            Process filterProc =
                    Runtime.getRuntime().exec(psipassCmd);
            errorReader = new StreamHandler(filterProc.getErrorStream(), "ERROR");
            outputReader = new StreamHandler(filterProc.getInputStream(), "OUTPUT");
            errorReader.start();
            outputReader.start();
            exitVal = filterProc.waitFor();

            // A non-zero exit is only reported, and execution continues to the parsing step.
            if (exitVal != 0) {
                System.err.println("Psipass failed " + errorReader.getInputString() + outputReader.getInputString());

            }

            while (!outputReader.isFinished()) {
                Thread.sleep(10);
            }

            // open results file
            BufferedReader reader = new BufferedReader(new FileReader(id + ".ss2"));
            try {


                StringBuffer newStructure = new StringBuffer();
                StringBuffer sequenceStr = new StringBuffer();
                StringBuilder psipredOutputFile = new StringBuilder();
                List<PredictionScore> scoresList = new ArrayList<PredictionScore>();
                // The first two lines of the .ss2 file are a header, not residue rows.
                reader.readLine(); // skip one line
                reader.readLine(); // skip second line
                String line;
                while ((line = reader.readLine()) != null) {
                    // A row such as "1 M C 0.998 0.001 0.002" splits into six fields: field 1 is
                    // the residue, field 2 the structure letter, and fields 3 to 5 the three
                    // scores.
                    String[] strings = line.trim().split("\\s+");
                    if (strings.length < 6) {
                        throw new IllegalStateException("PSIPRED bad output: " + line);
                    }
                    newStructure.append(strings[2]);
                    sequenceStr.append(strings[1]);
                    scoresList.add(
                            new PredictionScore(
                                    Double.parseDouble(strings[3]),
                                    Double.parseDouble(strings[4]),
                                    Double.parseDouble(strings[5])
                            ));
                    psipredOutputFile.append(line).append("\n");
                }
                // The array is sized to the list so that toArray fills it in place rather than
                // allocating another.
                PredictionScore[] scores = new PredictionScore[scoresList.size()];

                // This check runs before sequence is assigned. The exception is unchecked and
                // passes every catch below; the inner finally removes the files and the outer one
                // sets finished.
                if (sequenceStr.length() != querySequence.length()) {
                    System.out.println("PSIPRED output: ");
                    System.out.println(psipredOutputFile.toString());
                    System.out.println(sequenceStr);
                    System.out.println(querySequence.seqString());
                    System.out.flush();
                    throw new IllegalStateException("Result doesn't match sequence!");
                }
                sequence = new ScoreAnnotatedSequence(
                        sequenceStr.toString(),
                        newStructure.toString(),
                        querySequence.getName(),
                        scoresList.toArray(scores)
                );


            } finally {
                // Closing and cleanup run whether parsing succeeds or throws, so the temporary
                // files are removed in both cases.
                reader.close();
                cleanup(fname, id);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalSymbolException e) {
            e.printStackTrace();
        } catch (BioException e) {
            e.printStackTrace();
        } finally {
        	super.finished = true;
        }
    }

    /**
     * Writes fname.pn with the checkpoint name and fname.sn with the sequence file name, then runs
     * makemat -P fname. Returns false on a non-zero exit or an interrupt; the interrupt status is
     * restored.
     */
    public boolean runMakeMat(String fname, File checkpointFile) throws IOException {
        String makemat = Config.getConfig().getStringValue("makemat.command");
        File inputFile = new File(getBlastInputFileName());
        // The .pn and .sn files hold bare file names, so a checkpoint inside a directory makes
        // both inputs get copied into the working directory where makemat looks for them. The
        // checkpointFile parameter is then replaced by the copy.
        if (!(checkpointFile.getParent() == null || checkpointFile.getParent().equals(""))) {

            File oldInputFile = new File(getBlastInputFileName());
            inputFile = new File(oldInputFile.getName());
            FileUtils.copyFile(oldInputFile, inputFile);

            File oldCheckpointFile = new File(getCheckpointFile());
            checkpointFile = new File(oldCheckpointFile.getName());
            FileUtils.copyFile(oldCheckpointFile, checkpointFile);
        }

        // The checkpoint name is written as raw bytes with no trailing newline, and the input name
        // in .sn the same way.
        FileOutputStream fos = new FileOutputStream(fname + ".pn");
        fos.write(checkpointFile.getName().getBytes());
        fos.close();

        fos = new FileOutputStream(fname + ".sn");
        fos.write(inputFile.getName().getBytes());
        fos.close();

        String command = makemat + " -P " + fname;
        Process makematProc = Runtime.getRuntime().exec(command);
        StreamHandler errorReader = new StreamHandler(makematProc.getErrorStream(), "ERROR");
        StreamHandler outputReader = new StreamHandler(makematProc.getInputStream(), "OUTPUT");
        errorReader.start();
        outputReader.start();
        // Starts at 0 so that only an interrupt or a real non-zero exit code counts as failure.
        int exitVal = 0;
        try {
            exitVal = makematProc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return false;
        }
        if (exitVal != 0) {
            System.err.println("Makemat failed " + errorReader.getInputString());
            return false;
        }
        return true;
    }

    /**
     * File.delete returns false for a file that does not exist, so names that were never created
     * are skipped without error.
     */
    private void cleanup(String fname, String id) {
        File f = new File(id + ".ss");
        f.delete();
        f = new File(id + ".ss2");
        f.delete();
        f = new File(fname + ".pn");
        f.delete();
        f = new File(fname + ".sn");
        f.delete();
        f = new File(fname + ".pn");
        f.delete();
        f = new File(fname + ".sn");
        f.delete();
        f = new File(fname + ".mtx");
        f.delete();
        f = new File(fname + ".mn");
        f.delete();
        f = new File(fname + ".aux");
        f.delete();

    }

    @Override
    public ScoreAnnotatedSequence getPrediction() {
        return sequence;
    }

    /**
     * An unset checkpoint makes run fail with this unchecked exception, which the catch blocks in
     * run do not handle. The outer finally in run still sets finished.
     */
    public String getCheckpointFile() {
        if (checkpointFile == null) {
            throw new IllegalStateException("Blast output file is not set - run blast and set this property before running");
        }
        return checkpointFile;
    }

    public String getBlastInputFileName() {
        return blastInputFileName;
    }

    /**
     * Stores the checkpoint and BLAST input names that run and runMakeMat read; pssmFile is not
     * kept.
     */
    public void setParams(String pssmFile, String checkpointFile, String blastInputFileName) {
        this.checkpointFile = checkpointFile;
        this.blastInputFileName = blastInputFileName;
    }

    /**
     * Reads the first FASTA record from file.fa in the working directory and expects blast.chk
     * beside it, then prints the prediction.
     */
    public static void main(String[] args) throws Exception {
        PsipredRunner psipredRunner = new PsipredRunner();
        psipredRunner.querySequence = ProteusTools.parseFasta(new File("file.fa")).get(0);
        psipredRunner.setParams("blast.pos", "blast.chk", "file.fa");
        psipredRunner.run();
        System.out.println(psipredRunner.getPrediction());
    }

}
