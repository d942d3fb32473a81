/*
 * Runs a protein BLAST search for the sequence posted in a web form and hands the runner to the
 * result view. The text is parsed as one FASTA record and run as a BLASTP query against the
 * database path under the "PDB" configuration key. Each hit is printed with its e-value, then the
 * runner is stored as request attribute "blast" and the "success" forward is returned.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.BlastRunner;
import ca.ualberta.proteus.util.BlastSettings;
import ca.ualberta.proteus.util.ProteusTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.biojava.bio.Annotation;
import org.biojava.bio.BioException;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequence;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;

/**
 * BlastAction runs the BLAST processor on PDB.
 *
 */
public class BlastAction extends Action  {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ClassNotFoundException, BioException {

		BlastForm blastForm = (BlastForm) form;
		String sequence = blastForm.getSequence();
		
		System.out.println("Running BLAST Web Interface...");
		
		// Create formatted sequence
		SymbolTokenization tokenization = ProteinTools.getAlphabet().getTokenization("token");
		
		BlastSettings settings = new BlastSettings();
		settings.setSequence(parseFasta(new StringReader(sequence), tokenization));
		settings.setBlastType(BlastSettings.BLASTTYPE.BLASTP);
		settings.setDatabase(Config.getConfig().getStringValue("PDB"));
		// Hits with an expected value above 0.01 are left out of the result.
		settings.setEvalue(0.01);
		settings.setKeepOutput(true);
		
		BlastRunner runner = new BlastRunner(settings);
		
		// Perform the blast
		runner.run();
		
		// Print out the results.
		List<Sequence> alignment = runner.getUnalignedResult();

	
		for(Sequence seq : alignment){
			Annotation annot = seq.getAnnotation();
			// Each returned sequence carries its hit's e-value as the "e-value" annotation
			// property, read here as a Double.
			Double evalue = (Double) annot.getProperty("e-value");
			System.out.println(seq.getName() + ": " + evalue + " : " + seq.seqString());
		}
		
		request.setAttribute("blast", runner);
		
		return mapping.findForward("success");
	}

	/*
	 * Parse a single fasta sequence from the given reader
	 * and return it as a Sequence.
	 */
	private Sequence parseFasta(Reader reader, SymbolTokenization tokenization) throws IOException, IllegalSymbolException {		
		BufferedReader bufferedReader = new BufferedReader(reader);
		StringBuilder buffer = new StringBuilder();
	
		String line = bufferedReader.readLine();
		// All whitespace is removed from the first line, so a header "> my prot" yields the name
		// "myprot". A null first line becomes "", and the loop below reads on.
		line = ( line == null ) ? "" : line.replaceAll("\\s+", "");
		
		// skip leading blank lines
		while( line.equals("") && (( line = bufferedReader.readLine() ) != null) ){
			
		}
		
		String header = "";
		// With no '>' on the first non-blank line, or no lines at all, there is no header and that
		// line is already sequence data.
		if( line == null || !line.startsWith(">") ){
			buffer.append(line == null ? "" : line);
		}
		else {
			header = line.substring(1);
		}
		
		while( (line = bufferedReader.readLine()) != null ){
			buffer.append(line);
		}
		
		// Later lines are joined unchanged and cleaned together, so ">p\nMKV\nLL" gives header "p"
		// and the text "MKVLL" before cleaning.
		String seqStr = ProteusTools.cleanSequence(buffer.toString());
	
		SimpleSymbolList newList = new SimpleSymbolList(tokenization, seqStr);
		return new SimpleSequence(newList, "", header, null);
	}
	
}
