/*
 * Contract for any step that returns an energy-minimized copy of a protein structure.
 */
package ca.ualberta.proteus.program.minimization;

import org.biojava.bio.structure.Structure;

public interface EnergyMinimizer {
	public Structure getMinimizedStructure();
}
