/*
 * Holds string constants and two enums shared across the application: Steps lists processing
 * stages, and Homolog pairs each homolog database constant with a database name string. All values
 * are fixed once the class loads, and a key equals another string only with the same exact case,
 * so "jnet" and "JNET" differ.
 */
package ca.ualberta.proteus.util;

/**
 * This class keeps track of the constants (variable names) used
 * throughout the application.
 * 
 */
public class Consts {
//Proteus2 and TransSec steps
	public final static String JNET = "jnet";
	public final static String FINAL = "final";
	public final static String PSIPRED = "psipred";
	public final static String PROTEUS = "proteus";
	public final static String TRANSSEC = "transsec";
	
	public final static String FINAL_WITH_HOMOLOGY = "final_w_hom";
	
	public final static String ALIGNMENT = "alignment";
	public final static String REDUCED_SEQUENCES = "reduced_sequences";
	public final static String BLAST_SEQUENCES = "blast_sequences";
	/**
	 * The value is not the constant's name in lower case: HOMOLOG_EVALUES maps to "hom_evalue", so
	 * the string itself must be used, not one derived from the identifier.
	 */
	public final static String HOMOLOG_EVALUES = "hom_evalue";
	
	/**
	 * Unlike the lowercase keys above, these values repeat their constant names in upper case.
	 */
	public final static String TM_HOMOLOG_EVALUES = "TM_HOMOLOG_EVALUES";
	public final static String SP_HOMOLOG_EVALUES = "SP_HOMOLOG_EVALUES";
	
	public final static String ALIGNED_QUERY = "alignedQuery";
	public final static String ALIGNED_HOMOLOG = "alignedHomolog";
	public final static String HOMOLOG_LIST = "homolog_list";
	public final static String ALIGNED_HOMOLOG_LIST = "aligned_homolog_list";
	public final static String LOGGER = "logger";
	public final static String PROTEUS_OBJECT = "proteus_object";
	public final static String PROTEUS_ID = "proteus_id";
	public final static String SETTINGS = "settings";
	
	public final static String HOMODELLER_RESULTS = "homodeller_results";
	public final static String HOMODELLER_RESULT = "homodeller_result";
	public final static String HOMODELLER_TEMPLATE_BAD = "homodeller_template_bad";
	
	public final static String PROTEUS_SETTINGS = "proteus_settings";
	public final static String TIME_ELAPSED = "time_elapsed";
	public final static String IS_TM = "is_TM";
	public final static String ALL_ALIGNED_HOMOLOG_LIST = "all_aligned_homolog_list";
	public final static String IMAGE_NAME = "image_name";
	public final static String SEQUENCE_NAME = "sequence_name";
	public final static String SUBMIT_TIME = "submit_time";
	
	public final static String SEQSEE_DB = "seqsee_db";
	
	public final static String DB_RELOAD_INTERVAL = "DB_RELOAD_INTERVAL";
	
	public final static String HOMODELLER = "HOMODELLER";
	public final static String THRIFTY = "THRIFTY";
	public final static String QUERY = "QUERY";
	public final static String TRANSMEMBRANE = "TRANSMEMBRANE";
	public final static String SIGNAL_PEPTIDE = "SIGNAL_PEPTIDE";
	public final static String MINIMIZED_STRUCTURE = "MINIMIZED_STRUCTURE";
	public final static String TM_HOMOLOGS = "TM_HOMOLOGS";
	public final static String SP_HOMOLOGS = "SP_HOMOLOGS";
	public final static String ALIGNED_TM_HOMOLOG = "ALIGNED_TM_HOMOLOG";
	public final static String ALIGNED_SP_HOMOLOG = "ALIGNED_SP_HOMOLOG";
	public final static String TRANSMEMBRANE_HOMOLOG = "TRANSMEMBRANE_HOMOLOG";
	public final static String TM_IMAGE_NAME = "TM_IMAGE_NAME";
	public final static String HOMODELLER_ERROR = "HOMODELLER_ERROR";
	
	public final static String TM_HOMOLOG = "TM_HOMOLOG";
	public final static String SP_HOMOLOG = "SP_HOMOLOG";
	
	public final static String TMBHUNT_SCORE = "TMBHUNT_SCORE";
	public final static String TMBHUNT_EVALUE = "TMBHUNT_EVALUE";
	public final static String IS_BBTM = "is_BBTM";

	/**
	 * Declaration order fixes each constant's ordinal, so inserting or moving a step changes
	 * ordinal() and compareTo results for the steps after it.
	 */
	public static enum Steps {TM_SEARCH, BLAST, XALIGN, PSIPRED, JNET, 
		PROTEUS, HOMOLOG, HOMODELLER, ENERGY_MINIMIZATION};
	
		//enum for list of homolog databases (DO NOT CHANGE ORDER)
		//note: the getStringValue should be the actual string value of the 
		//variable (ie. if you're changing the enum, change the stringValue)
		public static enum Homolog {
			/**
			 * The database strings contain characters such as '.', '+' and '-' that cannot appear
			 * in Java identifiers, which is why each constant stores its own string rather than
			 * relying on name().
			 */
			Transmembrane("TMPDB"),
			BetaBarrel("BBDB"),
			GramPositiveSignalPeptide("SPDB.gram+"),
			GramNegativeSignalPeptide("SPDB.gram-"),
			EukaryoticSignalPeptide("SPDB.euk");
			/**
			 * Assigned once in the constructor and never changed afterwards.
			 */
			private String stringValue;					//string value of the variable
			private Homolog(String stringValue) {
				this.stringValue = stringValue;
			}
			
			//Returns the string value
			//retvalue: the string value of the enum
			public String getStringValue() {
				// Transmembrane.getStringValue() returns "TMPDB", whereas Transmembrane.name()
				// returns "Transmembrane".
				return this.stringValue;
			}
		};
	
	public final static String APPNAME = "Proteus 2.0";
	
	/**
	 * Written in camel case, unlike the snake-case and upper-case keys above.
	 */
	public final static String DATABASE_FILE = "databaseFile";
	
}
