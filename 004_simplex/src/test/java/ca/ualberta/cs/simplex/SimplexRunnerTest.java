/*
 * Parses loop.pdb twice: one copy supplies the anchors, with the last group shifted by (1.5, 1.0,
 * -0.5), about 1.87 A, and the other is the starting loop. SimplexRunner fits the loop between the
 * first and the shifted last group. The result must have eight residues, a first group within 0.01
 * A of pre, a last group within 0.2 A of post, and peptide bonds near 1.33 A.
 */
package ca.ualberta.cs.simplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Calc;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.io.PDBFileParser;
import org.junit.Test;

/**
 * Runs the simplex program named in external_programs.properties on an 8-residue loop (residues
 * 5-12 of a built peptide) whose end anchor has been moved by about 1.9 A.
 */
public class SimplexRunnerTest {

	private static Chain loop() throws Exception {
		InputStream in = SimplexRunnerTest.class.getResourceAsStream("/loop.pdb");
		return new PDBFileParser().parsePDBFile(in).getChain(0);
	}

	@Test
	public void loopIsFittedBetweenTheAnchors() throws Exception {
		// A second parse gives the runner its own atoms, so shifting post here does not move the
		// loop it starts from.
		Chain anchors = loop();
		Group pre = anchors.getGroup(0);
		Group post = anchors.getGroup(anchors.getLength() - 1);
		for (Atom a : post.getAtoms()) {
			a.setX(a.getX() + 1.5);
			a.setY(a.getY() + 1.0);
			a.setZ(a.getZ() - 0.5);
		}
		SimplexRunner runner = new SimplexRunner(pre, post, loop());
		runner.run();
		assertTrue(runner.success());

		Chain fitted = runner.getLoop();
		assertEquals(8, fitted.getLength());
		Group last = fitted.getGroup(7);
		for (String name : new String[] { "N", "CA", "C" }) {
			assertEquals(0.0, Calc.getDistance(last.getAtom(name), post.getAtom(name)), 0.2);
			assertEquals(0.0, Calc.getDistance(fitted.getGroup(0).getAtom(name), pre.getAtom(name)), 0.01);
		}
		for (int i = 0; i < 7; i++) {
			assertEquals(1.33, Calc.getDistance(fitted.getGroup(i).getAtom("C"), fitted.getGroup(i + 1).getAtom("N")), 0.05);
		}
	}
}
