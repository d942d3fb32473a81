package ca.ualberta.cs.pepmake;

import ca.ualberta.cs.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class Rama {

	private static final Logger logger = Logger.getLogger(Rama.class);
	
	/**
	 * 36 bins of 10 degrees cover the full 360 for each angle.
	 */
	private static final int RAMA_LEN = 36;

	// these arrays are all indexed from the upper left
	// this also means psi is inverted from the "norm"

	static final int[][] ramaTableGeneral = new int[RAMA_LEN][RAMA_LEN];
	/**
	 * Each table is indexed [psiIndex][phiIndex]; row 0 holds psi just below +180.
	 */
	static final int[][] ramaTableGlycine = new int[RAMA_LEN][RAMA_LEN];
	static final int[][] ramaTableProline = new int[RAMA_LEN][RAMA_LEN];
	static final int[][] ramaTablePreProline = new int[RAMA_LEN][RAMA_LEN];

	// In geting closest allowed angle, margin from edge
	static final double ANGLE_SNAP_MARGIN = 1.0;
	
	static {
		
		// An IOException here ends as ExceptionInInitializerError, and the class cannot be used
		// after that.
		try {
			read_rama_table(Config.getString("rama_tables_dir") + File.separator + "rama_general.table",
					ramaTableGeneral);
			read_rama_table(Config.getString("rama_tables_dir") + File.separator + "rama_glycine.table",
					ramaTableGlycine);
			read_rama_table(Config.getString("rama_tables_dir") + File.separator + "rama_proline.table",
					ramaTableProline);
			read_rama_table(Config.getString("rama_tables_dir") + File.separator + "rama_pre_proline.table",
					ramaTablePreProline);
		}
		catch (IOException e) {
			throw new ExceptionInInitializerError(e.getMessage());
		}
		
	}

	/**
	 * Read a ramachandran parameter file and populate the specified 2D array
	 */
	private static void read_rama_table(String filename, int[][] table)
			throws IOException {
		
		BufferedReader in = new BufferedReader(new FileReader(filename));
		String line = null;

		// skip header lines beginning with #
		while ((line = in.readLine()) != null && line.startsWith("#")) {
			;
		}
		// last line read not a comment, so it's data

		int i;
		// The first non-# line is row 0; rows after the 36th are never read.
		for (i = 0; i < RAMA_LEN && line != null; ++i, line = in.readLine()) {

			int j, k;

			// parse through the line 1 char at a time (they're ints between 0 &
			// 4).
			// Skip digits outside that range
			for (j = k = 0; j < RAMA_LEN && j+k < line.length(); j++) {
				
				// Each character must be a digit; anything else makes parseInt throw
				// NumberFormatException.
				int res = Integer.parseInt(line.charAt(j+k)+"");

				// the test "res < 0 || res > 4" skips digits that are not
				// table values
				
				while (res < 0 || res > 4) {
					// k carries across the row, so a skipped digit 5-9 shifts every later column
					// of that row one character right.
					k++;
					res = Integer.parseInt(line.charAt(j+k)+"");
				}
				
				table[i][j] = res;
			}
			// These asserts run only with -ea; otherwise a short row or file leaves zeros in the
			// table.
			assert (j == RAMA_LEN) : "j=" + j
					+ ": Did not read " + RAMA_LEN + " values.";
		}
		assert (i == RAMA_LEN) : "i=" + i
				+ ": Did not read " + RAMA_LEN + " values.";

		in.close();
	}

	
	/**
	 * distance between two angles; only makes sense for convenient angles!
	 * Angles can be positive or negative; they get normalized to [-180,180)
	 */
	static double angleDist(double angle1, double angle2) {
		double temp;

		/* put angles in range [-180-180) */
		while (angle1 < -180.) angle1 += 360.;
		while (angle1 >= 180.) angle1 -= 360.;
		while (angle2 < -180.) angle2 += 360.;
		while (angle2 >= 180.) angle2 -= 360.;

		/* go clockwise */
		/* two cases 1 temp > 180, or temp <= 180 */
		if (angle1 - angle2 >= 0.) {
			// Shortest arc between the two angles, e.g. (170, -170): temp = 190, distance 20.
			if (angle1 - angle2 < 180.) {
				temp = angle2;
			} else {
				temp = angle2 + 360.;
			}
		/* go counter-clockwise */
		} else {
			if (angle1 - angle2 > -180.) {
				temp = angle2;
			} else {
				angle1 += 360.;
				temp = angle2;
			}
		}
		/* now compute distance */
		return Math.abs(angle1 - temp);
	}

	/**
	 * Given a proposed phi/psi/omega value for a residue in a chain,
	 * and a constraint determining how much less/severe the chosen
	 * value is allowed to be, return a replacement that is
	 * satisfactory.
	 */
	static double getClosestAllowedAngle(
			List<ResData> chain,
			int rIndex, 
			int chainLen,
			double angle, 
			AngleType type,
			double corPhi, 
			double corPsi,
			int maxRamaQualityDecrease)
	{
		double newAngle;
		double phi = 999.;
		double psi = 999.;
		double omega = 999.;


		// A negative value would raise minacceptscore above 3 below, so it is rejected up front.
		if (maxRamaQualityDecrease < 0) {
			String msg = "parameter maxRamaQualityDecrease must be >= 0 for getClosestAllowedAngle() in rama.c";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		/* sniff out what correctangle column we are dealing with in the chain */
		if (type != AngleType.Omega) {
			// The walk starts from the residue's current phi/psi, while oldscore is taken from
			// corPhi/corPsi.
			phi = chain.get(rIndex).phi;
			psi = chain.get(rIndex).psi;
			int phiIndex = getPhiIndex(phi);
			int psiIndex = getPsiIndex(psi);
			
			boolean isProline;
			if (rIndex + 1 != chainLen
					&& "PRO".equals(chain.get(rIndex + 1).resName)) {
				isProline = true;
			} else {
				isProline = false;
			}
			
			String resName = chain.get(rIndex).resName;
			int oldscore = lookupRamaScoreAbstract(
					resName,
					corPhi, 
					corPsi, 
					isProline);

			int angleIndex;
			int score;
			if (type == AngleType.Phi) {
				angleIndex = getPhiIndex(angle);
				score = lookupRamaScoreByIndices(
						chain,
						rIndex, 
						chainLen,
						angleIndex,
						psiIndex);
			} else {
				angleIndex = getPsiIndex(angle);
				score = lookupRamaScoreByIndices(
						chain,
						rIndex,
						chainLen,
						phiIndex, 
						angleIndex);
			}
			
			int minacceptscore;
			// Proposed score at least 2 is kept, unless the old score was 3 and no drop is
			// allowed; then it needs 3.
			if (score >= 2) {
				if (oldscore == 3) {
					if (score == 3) {
						return angle;
					} else if (maxRamaQualityDecrease >= 1) {
						return angle;
					} else {
						minacceptscore = 3; /* make sure you stay in general green */
					}
				} else
					return angle;
			} else {
				if (oldscore == 3)
					minacceptscore = 3;
				else if (oldscore == 2)
					minacceptscore = 2;
				else if (oldscore == 1)
					minacceptscore = 2;
				else
					minacceptscore = 2;
 
				// E.g. old score 3 with maxRamaQualityDecrease 1 needs 2; the floor of 1 keeps the
				// target in allowed space.
				minacceptscore -= maxRamaQualityDecrease;
				if (minacceptscore < 1)
					minacceptscore = 1; /* constrain to allowed */
			}

			if (minacceptscore == 1 && score == 1) {
				return angle;
			}
		
			/* make sure you are moving in the right direction */
			int inc;
			// inc steps the index from the proposed angle back toward the current one. Phi bins
			// rise with the angle and psi bins fall, so the signs are opposite.
			if (type == AngleType.Phi) {
				if (angle-phi >= 0)
					if (angle-phi < 180)
						inc = -1;
					else
						inc = +1;
				else if (angle-phi > -180)
					inc = +1;
				else
					inc = -1;
			} else {
				if (angle-psi >= 0) {
					if (angle-psi < 180) 
						inc = +1;
					else 
						inc = -1;
				} else if (angle-psi > -180) 
					inc = -1;
				else
					inc = +1;
			}

			/* step from the proposed index back towards the current one,
			 * going at most half way round */
			int bestIndex = angleIndex;
			int bestScore = score;
			int index = angleIndex;
			int looplen = 0;
			// At most 18 steps; a stop at the current bin takes it only if its old score beats the
			// best seen.
			while (looplen < RAMA_LEN/2) {
				if ((type == AngleType.Phi && index == phiIndex)
						|| (type == AngleType.Psi && index == psiIndex)) {
					if (oldscore > bestScore)
						bestIndex = index;
					break;
				}
				
				int stepScore;
				if (type == AngleType.Phi)
					stepScore = lookupRamaScoreByIndices(
							chain,
							rIndex,
							chainLen,
							index,
							psiIndex);
				else
					stepScore = lookupRamaScoreByIndices(
							chain,
							rIndex,
							chainLen,
							phiIndex,
							index);
				
				// The first bin meeting the target wins even if a later bin would score higher.
				if (stepScore >= minacceptscore) {
					bestIndex = index;
					break;
				}
				if (stepScore > bestScore) { 
					bestScore = stepScore;
					bestIndex = index;
				}
				
				looplen++;
				index = (index + inc + RAMA_LEN) % RAMA_LEN;
			}

			/* have best index, need to translate to angle */
			if (bestIndex == angleIndex) {
				newAngle = angle;
			} else {
				double edge;
				// A phi bin starts at its edge (bin 20 is 20..30); a psi bin ends at it (bin 9 is
				// 80..90).
				if (type == AngleType.Phi)
					edge = bestIndex * 10 - 180.;
				else 
					edge = bestIndex * -10 + 180.;

				/* get a safe step away from the edge */
				if (inc == 1) {
					if (type == AngleType.Phi)
						newAngle = edge + ANGLE_SNAP_MARGIN;
					else
						newAngle = edge - ANGLE_SNAP_MARGIN;
				} else {
					if (type == AngleType.Phi)
						newAngle = edge + 10. - ANGLE_SNAP_MARGIN;
					else
						newAngle = edge - 10. + ANGLE_SNAP_MARGIN;
				}
			}
		} else {
			omega = chain.get(rIndex).omega;

			// One 360 shift only, so omega must already lie within [-540, 540].
			if (omega < -180.0)
				omega += 360.;
			else if (omega > 180.)
				omega -= 360.;

			// A current trans omega keeps proposals at |angle| >= 171; a cis one clamps them to
			// [-9, 9].
			if (omega >= 90. || omega <= -90.) {
				if ((angle < 170.) && (angle >= 0)) {
					newAngle = 170. + ANGLE_SNAP_MARGIN;
				} else if ((angle > -170.) && (angle <= -0)) {
					newAngle = -170. - ANGLE_SNAP_MARGIN;
				} else
					newAngle = angle;
			} else {
				if (angle > 10.) {
					newAngle = 10. - ANGLE_SNAP_MARGIN;
				} else if (angle < -10.) {
					newAngle = -(10. - ANGLE_SNAP_MARGIN);
				} else
					newAngle = angle;
			}
		}
		
		/* never move further from the proposed angle than the current value is */
		if (type == AngleType.Phi) {
			// The current value wins whenever the snapped angle is farther from the proposal than
			// it is.
			if (angleDist(angle, newAngle) > angleDist(angle, phi))
				newAngle = phi;
		} else if (type == AngleType.Psi) {
			if (angleDist(angle, newAngle) > angleDist(angle, psi))
				newAngle = psi;
		} else { 
			if (angleDist(angle, newAngle) > angleDist(angle, omega))
				newAngle = omega;
		}
		
		return newAngle;
	}
	
	/**
	 * Given a residue in a chain, look up its rama score.
	 * Will only work correctly for residues with complete atoms
	 * (i.e., the phi/psi angles are defined)
	 */
	static int lookupRamaScore(
			List<ResData> t1,
			int rind,
			int chainLen) {
		
		return lookupRamaScoreByIndices(
				t1,
				rind, 
				chainLen,
				getPhiIndex(t1.get(rind).phi),
				getPsiIndex(t1.get(rind).psi));
	}
	
	/**
	 * Look up the rama score for a residue name and phi/psi angles.
	 */
	private static int lookupRamaScoreAbstract(String resName,
			double phi, double psi, boolean isPreProline) {
		return lookupRamaScoreAbstractByIndices(resName,
				getPhiIndex(phi),
				getPsiIndex(psi), 
				isPreProline);

	}

	private static int lookupRamaScoreAbstractByIndices(
			String resName,
			int phiIndex,
			int psiIndex, 
			boolean isPreProline) {
		
		int score;
		
		// An index of -1 marks an undefined angle from the -1000000 sentinel.
		if (psiIndex == -1 || phiIndex == -1)
			return 3; /* for the termini, no phi/psi is always allowed */

		/* do the lookup, rem: psi indexes the row, phi the column! */
		if (isPreProline)
			score = ramaTablePreProline[psiIndex][phiIndex];
		else if ("GLY".equals(resName) )
			score = ramaTableGlycine[psiIndex][phiIndex];
		else if ("PRO".equals(resName)) 
			score = ramaTableProline[psiIndex][phiIndex];
		else
			score = ramaTableGeneral[psiIndex][phiIndex];

		return score;
	}

	private static int lookupRamaScoreByIndices(
			List<ResData> t1,
			int rind, 
			int chainLen,
			int phiIndex,
			int psiIndex) {

		boolean isProline;
		
		// The first residue always scores 3, whatever indices are passed.
		if (rind == 0) // first index
			return 3; /* for the termini, no phi/psi is always allowed */
		
		// chainLen must not exceed the list size, or the get on the next residue can run past the
		// end.
		if (rind+1 != chainLen && "PRO".equals(t1.get(rind+1).resName))
			isProline = true;
		else
			isProline = false;

		return lookupRamaScoreAbstractByIndices(t1.get(rind).resName, phiIndex, psiIndex, isProline);
		
	}
	

	/**
	 * Given angles, return proper index definitions into ramachandran
	 * parameter arrays.
	 * 
	 * Phi: -180. to 180.
	 *  index = (angle + 180.) / 10.
	 *  
	 * Index range: 0 to 35
	 */
	static int getPhiIndex(double ff) {
		
		// special case for -1000000 (undefined angle)
		if (ff == -1000000.) 
			return -1; 
		
		// put in range
		if (ff < -180.) ff += 360.;
		else if (ff >= 180.) ff -= 360.;

		// A single 360 shift maps [-540, 540) to 0..35, e.g. -180 gives 0, 179.9 gives 35 and 180
		// wraps to 0.
		return (int) ((ff + 180.0) / 10.0);
	}

	/** 
	 * Given angles, return proper index definitions into ramachandran
     * parameter arrays
     * 
     * Psi: 180.0 to -180.
     *  index = (180 - angle) / 10.
     *  
     * Index range: 0 to 35
     */
	static int getPsiIndex(double ff) {
		
		// special case for -1000000 (undefined angle)
		if (ff == -1000000.) 
			return -1;
		
		// put in range 
		if (ff <= -180.) ff += 360.;
		else if (ff > 180.) ff -= 360.;

		// Psi uses the range (-180, 180]: 180 gives 0, 95 gives 8, -180 wraps to 180 and gives 0.
		return (int) ((180.0 - ff) / 10.0);
	}

	
	/**
	 * Find the closest phi/psi pair that lies in a region with a score
	 * of at least <code>minscore</code>.
	 * 
	 * Returns an array 
	 * {minNewPhi,minNewPsi}
	 */
	static double[] findClosestAllowedPhiPsiPair(
			List<ResData> t1, 
			int rind, 
			int chainLen, 
			int minscore) {
		
		int phiidx, ph, psiidx, ps;
		double newPhi, newPsi, mindiff;
		double minnewphi = 999.;
		double minnewpsi = 999.;
		double del_phi, del_psi, h;

		// Larger than any reachable h, whose maximum is about 255.
		mindiff = 1000000.;
		newPhi = t1.get(rind).phi;
		newPsi = t1.get(rind).psi;
		ph = getPhiIndex(newPhi);
		ps = getPsiIndex(newPsi);
		/*
		 * use borders of +-4 degrees instead of 5 to avoid a first iteration
		 * hitting a quadrant before the boundary
		 */

		if (lookupRamaScoreByIndices(t1,rind,chainLen,ph, ps) >= minscore) {
			/* already at or above minscore */
			return new double[] {newPhi, newPsi};
		}

		
		// Scans all 1296 cells except the current one and keeps the qualifying cell nearest by
		// wrapped distance.
		for (psiidx = 0; psiidx < RAMA_LEN; psiidx++) {
			for (phiidx = 0; phiidx < RAMA_LEN; phiidx++) {
				if ((phiidx == ph) && (psiidx == ps)) continue;
				if (lookupRamaScoreByIndices(t1,rind,chainLen,phiidx, psiidx) >= minscore) {
					
					if (phiidx == ph) {
						newPhi = t1.get(rind).phi;
					} else {
						/* go to center, go +- 4 always safe */
						newPhi = (phiidx * 10 - 180.) + 5.; /* go to center */
						if (t1.get(rind).phi - newPhi >= 0)
							if (t1.get(rind).phi - newPhi < 180.) newPhi += 4;
							else newPhi -= 4;
						else
							if (t1.get(rind).phi - newPhi > -180) newPhi -= 4;
						else newPhi += 4;
					}
					
					if (psiidx == ps)
						newPsi = t1.get(rind).psi;
					else {
						newPsi = (-psiidx * 10.0 + 180.0) - 5.; /* go to center */
						if (t1.get(rind).psi - newPsi >= 0) {
							if (t1.get(rind).psi - newPsi < 180.) 
								newPsi += 4.;
							else
								newPsi -= 4.;
						} else {
							if (t1.get(rind).psi - newPsi > -180) 
								newPsi -= 4;
							else
								newPsi += 4.;
						}
					}
					del_phi = angleDist(t1.get(rind).phi, newPhi);
					del_psi = angleDist(t1.get(rind).psi, newPsi);
					h = Math.sqrt((double) (del_phi * del_phi + del_psi * del_psi));
					if (h < mindiff) {
						mindiff = h;
						minnewpsi = newPsi;
						minnewphi = newPhi;
					}
				}
			}
		}

		// When no cell reaches minscore, both values stay 999.
		return new double[] {minnewphi, minnewpsi};
	}
	
	/** Get a random number between phi1 and phi2. */ 
	static double getRandomAngleInInterval(double phi1, double phi2) {
		// Important: use angleDistMark here, not angleDist
		double phi = phi1 + angleDistMark(phi1, phi2) * Math.random();
		// Only one wrap is done, so the result stays below 180 only when phi1 + span <= 540.
		if (phi > 180.) 
			phi = phi - 360.;
		return phi;
	}
	
	/** 
	 * Return distance between two angles; angles must be in convenient range 
	 * 
	 */
	private static double angleDistMark(double angle1, double angle2) {

		double mindiff;

		/* put angles in range [-180-180) */
		while (angle1 < -180.) 
			angle1 += 360.;
		while (angle1 >= 180.) 
			angle1 -= 360.;
		while (angle2 < -180.) 
			angle2 += 360.;
		while (angle2 >= 180.) 
			angle2 -= 360.;
		/* go clockwise */
		/* two cases 1 temp > 180, or temp <= 180 */
		if (angle1 - angle2 >= 0.) {
			if (!(angle1 - angle2 < 180.)) 
				angle2 += 360.;
		/* go counter-clockwise */
		} else if (!(angle1 - angle2 > -180.)) {
			angle1 += 360.;
		}

		if (angle2<0 && angle1 >= 0) {
			mindiff = Math.abs(360 - angle1 + angle2);
		} else if (angle1 <= 0 && angle2 >= 0) {
			mindiff = Math.abs(angle1 - angle2);
		} else if (angle1 >= 0 && angle2 >= 0) {
			// not concerned with quadrants, so both + or -
			if (angle2 >= angle1)
				mindiff = Math.abs(angle1 - angle2);
			else
				mindiff = Math.abs(360 - angle1 + angle2);
		} else if (angle1 <= 0 && angle2 <= 0) {
			// not concerned with quadrants, so both + or -
			if (angle1 <= angle2)
				mindiff = Math.abs(angle1 - angle2);
			else
				mindiff = Math.abs(360 - angle1 + angle2);
		} else
			mindiff = Math.abs(angle1 - angle2);

		return mindiff;
	}
	
}
