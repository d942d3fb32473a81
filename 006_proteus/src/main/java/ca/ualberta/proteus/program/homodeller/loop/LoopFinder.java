/*
 * Contract for choosing one loop; getBestLoop may throw an exception instead.
 */
package ca.ualberta.proteus.program.homodeller.loop;

import ca.ualberta.proteus.program.homodeller.Loop;

public interface LoopFinder
{
	public Loop getBestLoop() throws Exception;

}
