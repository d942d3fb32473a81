package ca.ualberta.cs.homodeller;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.SimpleJSAP;
import com.martiansoftware.jsap.Switch;
import com.martiansoftware.jsap.UnflaggedOption;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomodellerOptions extends SimpleJSAP {

	private static final String VERSION = "0.7";

	final static String ENERGY_MINIMIZATION_FLAG = "ENERGY_MINIMIZATION_FLAG";

	final static String OUTPUT_FILE_FLAG = "OUTPUT";

	final static String QUERY_ID = "QUERY_ID";

	final static String TEMPLATE_ID = "TEMPLATE_ID";

	final static String FILE_FLAG = "FILE";

	final static String ALIGNMENT_FLAG = "ALIGNMENT";

	final static String ALIGNMENT_ID_FLAG = "ALIGNMENT_ID";

	private final static Parameter[] parameters;

	private boolean energyMinimization;

	private File outputFile;

	private String queryId;

	private String templateId;

	private File fasta;

	private File alignment;

	private String alignmentId;

	static {
		List param = new ArrayList();


		/*
		 * Switches
		 */
		param.add(new Switch(ENERGY_MINIMIZATION_FLAG, 'e',
				"energy-minimization",
				"If you want to run energy minimization"));

		/*
		 * Flagged Options
		 */
		param.add(new FlaggedOption(OUTPUT_FILE_FLAG, JSAP.STRING_PARSER,
				JSAP.NO_DEFAULT, NOT_REQUIRED, 'o', "output",
				"The output file for the homology model."));

		param.add(new FlaggedOption(QUERY_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
				NOT_REQUIRED, 'q', "query_id",
				"The PDB ID of the query sequence"));

		param.add(new FlaggedOption(TEMPLATE_ID, JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
				NOT_REQUIRED, 't', "template_id",
				"The PDB ID of the template sequence."));

		param.add(new UnflaggedOption(FILE_FLAG, JSAP.STRING_PARSER, JSAP.NO_DEFAULT,
				NOT_REQUIRED, NOT_GREEDY,
				"The name of the FASTA file containing the query sequence(s)."));

		param.add(new FlaggedOption(ALIGNMENT_FLAG, JSAP.STRING_PARSER,
				JSAP.NO_DEFAULT, NOT_REQUIRED, 'a', "alignment",
				"The name of the alignment file containing the query sequence "
				+					"and the template sequence.  One sequence "
				+					"must correspond to the 'id' parameter, "
				+					"and the other a valid PDB ID. " +
				"The alignment file must be in ClustalW format"));

		param.add(new FlaggedOption(ALIGNMENT_ID_FLAG, JSAP.STRING_PARSER,
				JSAP.NO_DEFAULT, NOT_REQUIRED, '\u0000', "id",
				"Required only if providing an alignment.  " +
				"Must correspond to the ID of the query sequence in "
				+					"the alignment"));

        parameters = new Parameter[param.size()];
        param.toArray(parameters);
	}

	public HomodellerOptions() throws JSAPException {
		super("Homodeller", "**** 3D Homology Modeling ****", parameters);
	}

	public JSAPResult parse(String commandLine) {
		return postProcess(super.parse(commandLine));
	}

	public JSAPResult parse(String[] args) {
		return postProcess(super.parse(args));
	}

	private JSAPResult postProcess(JSAPResult toReturn) {
		return toReturn;
	}
}
