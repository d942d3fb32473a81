package ca.ualberta.proteus.program.transsec;

import java.io.Serializable;

import org.biojava.bio.proteomics.StructureTools;
import org.biojava.bio.symbol.Symbol;

/**
 * The confidence of a predicted residue: the probabilities of coil, helix and strand.
 */
public class PredictionScore implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double coil;
	private final double helix;
	private final double strand;

	/** Probabilities in PSIPRED's order: coil, helix, strand. */
	public PredictionScore(double coil, double helix, double strand) {
		this.coil = coil;
		this.helix = helix;
		this.strand = strand;
	}

	/**
	 * A confidence for a structure symbol: helix-like symbols (h, g, i, t) count as helix, strand-
	 * like ones (e, b) as strand, the others as coil.
	 */
	public PredictionScore(Symbol symbol, double confidence) {
		StructureTools st = new StructureTools();
		boolean helical = symbol == st.getH() || symbol == st.getG() || symbol == st.getI() || symbol == st.getT();
		boolean strandy = symbol == st.getE() || symbol == st.getB();
		this.helix = helical ? confidence : 0;
		this.strand = strandy ? confidence : 0;
		this.coil = helical || strandy ? 0 : confidence;
	}

	public double getCoil() {
		return coil;
	}

	public double getHelix() {
		return helix;
	}

	public double getStrand() {
		return strand;
	}

	/** The highest of the three. */
	public double getMax() {
		return Math.max(coil, Math.max(helix, strand));
	}

	public String toString() {
		return "C " + coil + " H " + helix + " E " + strand;
	}
}
