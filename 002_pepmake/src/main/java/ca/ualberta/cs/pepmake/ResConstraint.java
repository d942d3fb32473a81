package ca.ualberta.cs.pepmake;

/**
 * Sort of a struct; contains the phi, psi, omega predicted value,
 * plus allowed tolerances. 
 */

public class ResConstraint {
	/**
	 * Each angle has a predicted value with min and max bounds; nothing checks min <= max.
	 */
	double phi_preditor;
	double phi_min;
	double phi_max;
	double psi_preditor;
	double psi_min;
	double psi_max;
	double omega_preditor;
	double omega_min;
	double omega_max;
}
