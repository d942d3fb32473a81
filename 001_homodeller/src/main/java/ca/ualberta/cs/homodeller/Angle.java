package ca.ualberta.cs.homodeller;

/**
 * The phi, psi and chi angles of one residue, in degrees.
 */
public class Angle {

	/**
	 * A residue without angles: phi and psi 360, chi 999, which the side-chain lookup reads as
	 * "no constraint".
	 */
	public static final Angle EMPTY = new Angle();

	static {
		EMPTY.setPhi(360);
		EMPTY.setPsi(360);
		EMPTY.setChi(999);
	}

	private double phi;
	private double psi;
	private double chi;

	public double getPhi() {
		return phi;
	}

	public void setPhi(double phi) {
		this.phi = phi;
	}

	public double getPsi() {
		return psi;
	}

	public void setPsi(double psi) {
		this.psi = psi;
	}

	public double getChi() {
		return chi;
	}

	public void setChi(double chi) {
		this.chi = chi;
	}

	public String toString() {
		return "phi = " + phi + ", psi = " + psi + ", chi = " + chi;
	}
}
