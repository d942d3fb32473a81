/*
 * Checks the natural ordering of HomodellerOutputResult by building results with chosen
 * similarity, ligand and technique values and sorting them. Each checkResult helper takes its
 * arguments in the expected sorted order, sorts them from two different starting orders, and
 * confirms that each ends at its expected index. The helpers then check that compareTo is
 * antisymmetric and, for three results, transitive. The tests show that a ligand or X-ray
 * technique can outrank higher similarity within some ranges but not others. For example, a result
 * at 0.8 with X-ray sorts before 0.95 with NMR, while 0.55 with X-ray sorts after it.
 */
package ca.ualberta.proteus.program.homodeller.test;

import ca.ualberta.proteus.program.homodeller.HomodellerImpl.HomodellerOutputResult;
import ca.ualberta.proteus.program.homodeller.HomodellerImpl.HomodellerOutputResult.TECHNIQUE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

public class HomodellerResultTest extends TestCase {

	private void checkResult(HomodellerOutputResult first, HomodellerOutputResult second) {
		// The two results must be distinct instances so the position checks can tell them apart.
		assertNotSame(first, second);

		List<HomodellerOutputResult> list = new ArrayList<HomodellerOutputResult>();

		list.add(first);
		list.add(second);
		Collections.sort(list);
		assertEquals(list.get(0), first);
		assertEquals(list.get(1), second);

		// Collections.sort is stable, so already-ordered input would pass even if compareTo
		// returned 0. Starting from the reversed order catches that.
		list.clear();
		list.add(second);
		list.add(first);
		Collections.sort(list);
		assertEquals(list.get(0), first);
		assertEquals(list.get(1), second);
		
		assertTrue(first.compareTo(second) <  0);
		assertTrue(second.compareTo(first)  > 0);
		// compareTo must give opposite signs when its arguments are swapped.
		assertTrue(Math.signum((first.compareTo(second)) ) == 
				- Math.signum((second.compareTo(first))));
	}

	private void checkResult(HomodellerOutputResult first, HomodellerOutputResult second,
			HomodellerOutputResult third) {
		assertNotSame(first, second);
		assertNotSame(first, third);
		assertNotSame(second, third);

		List<HomodellerOutputResult> list = new ArrayList<HomodellerOutputResult>();

		list.add(first);
		list.add(second);
		list.add(third);

		Collections.sort(list);
		assertEquals(list.get(0), first);
		assertEquals(list.get(1), second);
		assertEquals(list.get(2), third);

		// The rotated input (second, third, first) forces the sort to move every element.
		list.clear();
		list.add(second);
		list.add(third);
		list.add(first);

		Collections.sort(list);
		assertEquals(list.get(0), first);
		assertEquals(list.get(1), second);
		assertEquals(list.get(2), third);

		assertTrue(first.compareTo(second) <  0);
		assertTrue(second.compareTo(first)  > 0);
		assertTrue(Math.signum((first.compareTo(second)) ) == 
				- Math.signum((second.compareTo(first))));
		// Transitivity is asserted only when both pairwise comparisons already order the three
		// results as expected.
		if (first.compareTo(second) < 0 && second.compareTo(third) < 0) {
			assertTrue(first.compareTo(third) < 0);
		}

	}

	/**
	 * A result at 0.5 without a ligand is expected to sort before one at 0.95 with a ligand.
	 */
	public void testResultSorting1() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .95;
		r1.hasLigand = true;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .5;
		r2.hasLigand = false;

		checkResult(r2, r1);
	}

	/**
	 * A result at 0.5 without a ligand also sorts before one at 0.8 with a ligand.
	 */
	public void testResultSorting1A() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .8;
		r1.hasLigand = true;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .5;
		r2.hasLigand = false;

		checkResult(r2, r1);
	}

	/**
	 * At 0.4 without a ligand the order flips, and 0.95 with a ligand sorts first.
	 */
	public void testResultSorting1B() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .95;
		r1.hasLigand = true;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .4;
		r2.hasLigand = false;

		checkResult(r1, r2);
	}
	
	/**
	 * With only similarity set, 0.95 sorts before 0.5.
	 */
	public void testResultSorting2() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .5;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .95;

		checkResult(r2, r1);

	}

	/**
	 * A small difference still counts: 0.95 sorts before 0.9.
	 */
	public void testResultSorting2A() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .9;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .95;

		checkResult(r2, r1);

	}
	
	/**
	 * A result at 0.95 with X-ray sorts before one at 0.5 with NMR.
	 */
	public void testResultSorting3() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .5;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .95;
		r2.technique = TECHNIQUE.XRAY;

		checkResult(r2, r1);
	}

	public void testResultSorting4() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .8;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .95;
		r2.technique = TECHNIQUE.XRAY;

		checkResult(r2, r1);
	}

	/**
	 * A result at 0.8 with X-ray sorts before one at 0.95 with NMR.
	 */
	public void testResultSorting5() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .8;
		r1.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .95;
		r2.technique = TECHNIQUE.NMR;

		checkResult(r1, r2);
	}

	/**
	 * At 0.55, X-ray no longer outranks 0.95 with NMR.
	 */
	public void testResultSorting6() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .55;
		r1.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .95;
		r2.technique = TECHNIQUE.NMR;

		checkResult(r2, r1);
	}

	/**
	 * With only similarity set, three results sort in descending similarity.
	 */
	public void testResultSorting7() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .55;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .75;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = .95;

		checkResult(r3, r2, r1);
	}

	/**
	 * The expected order is 0.8 with X-ray, then 0.95 with NMR, then 0.55 with NMR.
	 */
	public void testResultSorting8() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .55;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .8;
		r2.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = .95;
		r3.technique = TECHNIQUE.NMR;

		checkResult(r2, r3, r1);
	}

	/**
	 * A result at 0.6 with X-ray falls between the NMR results at 0.95 and 0.55.
	 */
	public void testResultSorting9() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .55;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .6;
		r2.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = .95;
		r3.technique = TECHNIQUE.NMR;

		checkResult(r3, r2, r1);
	}

	/**
	 * A result at 0.6 with X-ray sorts before 0.75 with NMR but after 0.95 with NMR.
	 */
	public void testResultSorting10() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .75;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .6;
		r2.technique = TECHNIQUE.XRAY;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = .95;
		r3.technique = TECHNIQUE.NMR;

		checkResult(r3, r2, r1);
	}
	/**
	 * With ligands on the X-ray and 0.95 NMR results, 0.75 with NMR and no ligand comes first, and
	 * 0.6 with X-ray comes last.
	 */
	public void testResultSorting11() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .75;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .6;
		r2.technique = TECHNIQUE.XRAY;
		r2.hasLigand = true;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = .95;
		r3.technique = TECHNIQUE.NMR;
		r3.hasLigand = true;

		checkResult(r1, r3, r2);
	}

	/**
	 * Removing the ligand from the 0.95 NMR result moves it back to first place.
	 */
	public void testResultSorting11A() {
		HomodellerOutputResult r1 = new HomodellerOutputResult();
		r1.sequenceSimilarity = .75;
		r1.technique = TECHNIQUE.NMR;

		HomodellerOutputResult r2 = new HomodellerOutputResult();
		r2.sequenceSimilarity = .6;
		r2.technique = TECHNIQUE.XRAY;
		r2.hasLigand = true;

		HomodellerOutputResult r3 = new HomodellerOutputResult();
		r3.sequenceSimilarity = .95;
		r3.technique = TECHNIQUE.NMR;

		checkResult(r3, r1, r2);
	}
}
