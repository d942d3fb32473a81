/*
 * Lays one protein chain over another and measures how far their atoms lie apart. findRMSD first
 * labels each residue from its phi/psi angles to mark a region. It then calls superImpose, which
 * pairs N, CA and C atoms by group and name and passes them to the quaternion-based superpose;
 * that call moves every atom of the first chain in place, and the per-atom differences are then
 * summed into several RMSD groups. A separate three-point superpose builds matching frames by
 * stepwise x and z rotations of 3×1 column arrays and maps one point between the frames. jacobi
 * and eigsrt supply eigenvectors on 1-based arrays, and main reads two PDB files and prints the
 * result for their first chains.
 */
package ca.ualberta.cs.homodeller;

import ca.smontgomerie.util.Math.MathExt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.io.PDBFileParser;

/**
 * Superposes protein structures and computes RMSD values between chains.
 * <p>
 * To compare two pdb files
 *             <code>java -cp ... Superpose file1 file2</code>
 */

public class Superpose {

	/**
	 * When true, the atom-based superpose prints its eigenvalues, eigenvectors and rotation matrix
	 * to standard output.
	 */
	private static boolean DEBUG_SUPERPOSE = false;
	/**
	 * Index of each coordinate component in the 3×1 column arrays; the three-point superpose also
	 * uses these as point indices into the rows of its inputs.
	 */
	static final int X = 0;
	static final int Y = 1;
	static final int Z = 2;
	/**
	 * Receives a debug message when paired groups hold different numbers of atoms.
	 */
	private static Logger logger = Logger.getLogger(Superpose.class);
	
	/**
	 * Gets the vector xyz.
	 *
	 * @param beginCoordinates the begin coordinates
	 * @param endCoordinates the end coordinates
	 * @param vector receives end minus begin
	 */
	static void vector(double[][] beginCoordinates, double[][] endCoordinates, /* return */ double[][] vector) {

		// Writes end minus begin into column 0 of each row, so all three arrays need three
		// one-entry rows; e.g. begin (1,2,3) and end (4,6,3) give (3,4,0).
		for (int i = X; i <= Z; i++) {
			vector[i][0] = endCoordinates[i][0] - beginCoordinates[i][0];
		}
	}
	
	
	/**
	 * Creates the array.
	 * @param temp new temporary array
	 *
	 * @return the double[][]
	 */
	public static double[][] createArray(double temp[]) {
		// Turns a flat xyz triple into the 3×1 column layout the matrix helpers expect; only
		// entries 0 to 2 of temp are read, and each row is a fresh one-element array.
		double[][] result = new double[3][];
		result[0]= new double[] { temp[0] };
		result[1] = new double[] { temp[1] };
		result[2] = new double[] { temp[2] };
		
		return result;
	}
	
	/**
	 * 
	 * @param input the inputed matrix
	 * @return the length of the vector
	 */

	public static double normalize(double[][] input) {	
		
		// Returns the Euclidean length of the column and leaves it unchanged; e.g. (3,4,0) gives
		// 5.
		return Math.sqrt(Math.pow(input[X][0], 2) + Math.pow(input[Y][0], 2) + Math.pow(input[Z][0], 2));
		
	}	
	/**
	 * Same length for a flat array, reading entries 0 to 2.
	 */
	public static double normalize(double[] input) {	
		
		return Math.sqrt(Math.pow(input[X], 2) + Math.pow(input[Y], 2) + Math.pow(input[Z], 2));		
	}	
	
	/**
	 * Translate
	 * 
	 * @param input        matrix to translate
	 * @param translation  amount to translate by
	 * @param translatedMatrix  move translation into this
	 */
	public static void translate(double[][] input, double[][] translation, /*out*/ double[][] translatedMatrix) {
		
		// Adds row by row into a separate output; input and output may be the same array, because
		// each row is read before it is written.
		for (int i=X; i<=Z; i++) {
			translatedMatrix[i][0] = input[i][0]+translation[i][0];
		}
	}
	/**
	 * Translate in place
	 * 
	 * @param translatedMatrix  matrix to translate, receives the result
	 * @param translation  amount to translate by
	 */
	public static void translate(double[] translatedMatrix  /*in & out*/, double[] translation) {
		
		// Adds in place over the first three entries only.
		for (int i=X; i<=Z; i++) {
			translatedMatrix[i] += translation[i];
		}
	}
	
	/**
	 * Reverse translate
	 * 
	 * @param input        	   matrix to translate
	 * @param translationMatrix    amount to translate by
	 * @param translatedMatrix     move translation into this
	 */
	static void ReverseTranslate( double[][] input, double[][] translationMatrix, /*out*/ double[][] translatedMatrix) {
		
		// Performs the same addition as translate; with the positive offset from formReverseTrans
		// it moves a point from the origin-centred frame back to where it was.
		for (int i=X; i<=Z; i++) {
			translatedMatrix[i][0] = input[i][0]+translationMatrix[i][0];
		}
	}
	
	/**
	 * Form translation matrix.
	 *
	 * @param beginCoordinates the begin coordinates
	 * @param endCoordinates the end coordinates
	 */
	static void formTrans(double[][] beginCoordinates, double[][] endCoordinates, /* return */double[][] translationMatrix) {
		// Stores begin minus end; with begin at the origin this is the negated end point, so
		// adding it moves the end point onto the origin.
		for (int i = X; i <= Z; i++) {
			translationMatrix[i][0] = beginCoordinates[i][0] - endCoordinates[i][0];
		}
	}

	/**
	 * Form reverse translation matrix.
	 *
	 * @param beginCoordinates the begin coordinates
	 * @param endCoordinates the end coordinates
	 */
	static void formReverseTrans( double[][] beginCoordinates,
			double[][] endCoordinates, /* return */ double[][] translationMatrix) {
		// Stores begin plus end; with begin at the origin this is the end point itself, which
		// undoes the shift made with formTrans.
		for (int i = X; i <= Z; i++) {
			translationMatrix[i][0] = beginCoordinates[i][0] + endCoordinates[i][0];
		}
	}

	/**
	 * Dotproduct.
	 *
	 * @param coord1 the coord1
	 * @param coord2 the coord2
	 * @return the double
	 */
	static double dotProduct(double[][] coord1, double[][] coord2) {
		return (coord1[X][0] * coord2[X][0] + coord1[Y][0] * coord2[Y][0] + coord1[Z][0] * coord2[Z][0]);
	}

	/**
	 * Costheta.
	 *
	 * @param coord1 the coord1
	 * @param coord2 the coord2
	 * @return the double
	 */
	static double costheta(double[][] coord1, double[][] coord2) {
		// Cosine of the angle between the two vectors; a zero-length vector makes the denominator
		// 0 and the result NaN.
		return (dotProduct(coord1, coord2) / (normalize(coord1) * normalize(coord2)));
	}

	/**
	 * Sintheta.
	 *
	 * @param coord1 the coord1
	 * @param coord2 the coord2
	 * @return the double
	 */
	static double sintheta(double[][] coord1, double[][] coord2) {
		// Derived from the cosine, so it is never negative and is NaN wherever costheta is;
		// rounding that pushes |cos| just above 1 also gives NaN.
		return Math.sqrt(1 - Math.pow(costheta(coord1, coord2), 2));
	}

	/**
	 * Alpha.
	 *
	 * @param coord the coord
	 * @return the double
	 */
	static double alpha(double[][] coord) {
		double result = 0.0;

		// Angle about z whose tangent is y/x; Math.atan keeps it in (−π/2, π/2), so Rot_Z_clock
		// zeroes y but can leave x negative. When x is 0 and y is not, y/0 is ±Infinity and atan
		// gives ±π/2; the both-zero case is fixed at 0 because 0/0 would give NaN.
		if (coord[X][0] == 0 && coord[Y][0] == 0) {
			result = 0;
		} else {
			result = Math.atan(coord[Y][0] / coord[X][0]);
		}

		return result;
	}

	/**
	 * Beta.
	 *
	 * @param coord the coord
	 * @return the double
	 */
	static double beta(double[][] coord) {
		double result = 0;
		// Same rule for the angle about x, with tangent z/y; e.g. (0,3,4) gives atan(4/3).
		if (coord[Y][0] == 0 && coord[Z][0] == 0) {
			result = 0.0;
		} else {
			result = Math.atan(coord[Z][0] / coord[Y][0]);
		}
		return result;
	}

	/**
	 * Form3by1.
	 *
	 * @param coord2D the coord2 dimensional
	 * @param output the coord1 dimensional
	 */
	static void form3by1(double[][] coord2D, /* return */ double[][] output) {
		// Copies the three entries of column 0 into a separate 3×1 output; form1by3 does exactly
		// the same, so in superpose the two names only mark intent.
		for (int i = X; i <= Z; i++) {
			output[i][0] = coord2D[i][0];
		}
	}

	/**
	 * Form1by3.
	 *
	 * @param coord1D the coord1 dimensional
	 * @param output the coord2 dimensional
	 */
	static void form1by3(double[][] coord1D, /* return */ double[][] output) {
		for (int i = X; i <= Z; i++) {
			output[i][0] = coord1D[i][0];
		}
	}

	/**
	 * Multiply.
	 *
	 * @param coord1 the coord1
	 * @param coord2 the coord2
	 * @param output the output
	 * @param coord1r the c1r
	 * @param coord1c the c1c
	 * @param coord2c the c2c
	 */
	static void Multiply( double[][] coord1, double[][] coord2,
			/* return */ double[][] output, int coord1r, int coord1c, int coord2c) {

		// Computes output = coord2 · coord1, the second argument times the first, summing
		// coord2[i][k]·coord1[k][j]. superpose always passes a 3×1 column first, a 3×3 matrix
		// second and the sizes 3,3,1, so each call gives matrix times column. output must not be
		// the same array as either input, because each entry is zeroed before the sums that read
		// those inputs.
		for (int i = 0; i < coord1r; i++) {
			for (int j = 0; j < coord2c; j++) {
				output[i][j] = 0.0;
				for (int k = 0; k < coord1c; k++) {
					output[i][j] += coord2[i][k] * coord1[k][j];

				}
			}
		}
	}

	/**
	 * Rot_ x_clock.
	 *
	 * @param translationMatrix the translation matrix
	 * @param rotationMatrix the rotation matrix
	 */
	static void Rot_X_clock( double[][] translationMatrix, /* return */ double[][] rotationMatrix) {

		// Applied by Multiply as matrix times column, this sends (x,y,z) to (x, cy+sz, −sy+cz),
		// which zeroes z. Example: (0,3,4) has cos 0.6 and sin 0.8 and becomes (0,5,0), while
		// (0,−3,4) becomes (0,−5,0).
		double beta = beta(translationMatrix);
		double[][] matrix = { 
				{ 1, 0, 0 }, 
				{ 0, Math.cos(beta), Math.sin(beta) }, 
				{ 0, -Math.sin(beta), Math.cos(beta) } 
		};

		// The matrix is copied into the caller's array, so rotationMatrix must be at least 3×3.
		for (int i = X; i <= Z; i++) {
			for (int j = X; j <= Z; j++) {
				rotationMatrix[i][j] = matrix[i][j];
			}
		}
	}

	/**
	 * Rot_ x_anticlock.
	 *
	 * @param translationMatrix the translation matrix
	 * @param rotationMatrix the rotation matrix
	 */
	static void Rot_X_anticlock( double[][] translationMatrix, /* return */ double[][] rotationMatrix) {

		// Same angle with the sine signs swapped, which is the transpose and so the inverse of
		// Rot_X_clock's matrix for the same input; superpose uses it to undo that turn.
		double beta = beta(translationMatrix);

		double[][] matrix = { 
				{ 1, 0, 0 }, 
				{ 0, Math.cos(beta), -Math.sin(beta) }, 
				{ 0, Math.sin(beta), Math.cos(beta) } 
		};

		for (int i = X; i <= Z; i++) {
			for (int j = X; j <= Z; j++) {
				rotationMatrix[i][j] = matrix[i][j];
			}
		}
	}

	/**
	 * Rot_ z_clock.
	 *
	 * @param translationMatrix the translation matrix
	 * @param rotationMatrix the rotation matrix
	 */
	static void Rot_Z_clock( double[][] translationMatrix, /* return */ double[][] rotationMatrix) {

		// Rotation about z that zeroes y: (x,y) goes to (cx+sy, −sx+cy). Example: (3,4,0) becomes
		// (5,0,0), but (−3,4,0) becomes (−5,0,0), because atan keeps the cosine positive.
		double alpha = alpha(translationMatrix);

		double[][] matrix = { 
				{ Math.cos(alpha), Math.sin(alpha), 0 }, 
				{ -Math.sin(alpha), Math.cos(alpha), 0 }, 
				{ 0, 0, 1 } 
		};

		for (int i = X; i <= Z; i++) {
			for (int j = X; j <= Z; j++) {
				rotationMatrix[i][j] = matrix[i][j];
			}
		}
	}

	/**
	 * Rot_ z_anticlock.
	 *
	 * @param translationMatrix the translation matrix
	 * @param rotationMatrix the rotation matrix
	 */
	static void Rot_Z_anticlock(double[][] translationMatrix, /* return */ double[][] rotationMatrix) {

		// Transpose, and so inverse, of Rot_Z_clock's matrix for the same input vector.
		double alpha = alpha(translationMatrix);

		double[][] matrix = { 
				{ Math.cos(alpha), -Math.sin(alpha), 0 },
				{ Math.sin(alpha), Math.cos(alpha), 0 },
				{ 0, 0, 1 } 
				};

		for (int i = X; i <= Z; i++) {
			for (int j = X; j <= Z; j++) {
				rotationMatrix[i][j] = matrix[i][j];
			}
		}
	}

	/**
	 * Superposes the three original points onto the three target points and
	 * returns the position the given point takes under the same transformation.
	 */
	public static double[] superpose(double[][] target, double[][] original,
			double translationX, double translationY, double translationZ) {
		
		// Rows 0, 1 and 2 of each input are the three points, and only entries 0 to 2 of each row
		// are read; these asserts check only the row count, and only when assertions are enabled.
		assert(target.length == 3);
		assert(original.length == 3);

		// set N1 to the origin of a 3 dimensional matrix
		double[][] N1 = { {0.0}, {0.0},  {0.0}}; 
		// new array to hold target coordinates
		double a1[][] = new double[3][1];
		double a2[][] = new double[3][1];
		double a3[][] = new double[3][1];
		// target coordinates after translation
		double c1[][] = new double[3][1];
		double c2[][] = new double[3][1];
		double c3[][] = new double[3][1];
		// new array to hold original coordinates
		double b1[][] = new double[3][1];
		double b2[][] = new double[3][1];
		double b3[][] = new double[3][1];
		// original coordinates after translation
		double d1[][] = new double[3][1];
		double d2[][] = new double[3][1];
		double d3[][] = new double[3][1];
		// Every intermediate gets its own buffer, because the helpers write into caller arrays and
		// Multiply cannot write over its own inputs.
		double translatedPoint[][] = new double[3][1];
		double d1Translation[][] = new double[3][1];
		double d1Translation2nd[][] = new double[3][1];
		double reverseTranslation3rd[][] = new double[3][1];
		double d12[][] = new double[3][1];
		double d13[][] = new double[3][1];
		double b12[][] = new double[3][1];
		double b13[][] = new double[3][1];
		double e1[][] = new double[3][1];
		double e2[][] = new double[3][1];
		double f2[][] = new double[3][1];
		double f3[][] = new double[3][1];
		double e1T[][] = new double[3][1];
		double e2T[][] = new double[3][1];
		double f2T[][] = new double[3][1];
		double f3T[][] = new double[3][1];
		double e1TRx1Rz1T[][] = new double[3][1];
		double e2TRx1Rz1T[][] = new double[3][1];
		double f2TRx2Rz2T[][] = new double[3][1];
		double f3TRx2Rz2T[][] = new double[3][1];
		double e1TRx1[][] = new double[3][1];
		double e2TRx1[][] = new double[3][1];
		double f2TRx2[][] = new double[3][1];
		double f3TRx2[][] = new double[3][1];
		double Ft1Rz1Rx1[][] = new double[3][1];
		double Ft2Rx3Rz1Rx1[][] = new double[3][1];
		double e1TRx1Rz1[][] = new double[3][1];
		double e2TRx1Rz1[][] = new double[3][1];
		double f2TRx2Rz2[][] = new double[3][1];
		double f3TRx2Rz2[][] = new double[3][1];
		double Ft1Rz1[][] = new double[3][1];
		double Ft2Rx3Rz1[][] = new double[3][1];
		double e2TRx1Rz1Rx3[][] = new double[3][1];
		double Ft1Rz1Rx1T[][] = new double[3][1];
		double f3TRx2Rz2TRx3T[][] = new double[3][1];
		double e2TRx1Rz1Rx3T[][] = new double[3][1];
		double Ft1T[][] = new double[3][1];
		double f3TRx2Rz2TRx3TT[][] = new double[3][1];
		double Ft2Rx3[][] = new double[3][1];
		double Ft2Rx3Rz1Rx1T[][] = new double[3][1];
		double Ft2T[][] = new double[3][1];
		double b1Translation[][] = new double[3][1];
		double pointVector[][] = new double[3][1];
		double pointVectorT[][] = new double[3][1];
		double pointRx2Rz2T[][] = new double[3][1];
		double pointRx2[][] = new double[3][1];
		double pointFtRx3Rz1Rx1[][] = new double[3][1];
		double pointRx2Rz2[][] = new double[3][1];
		double pointFtRx3Rz1[][] = new double[3][1];
		double pointRx2Rz2Rx3[][] = new double[3][1];
		double pointRx2Rz2Rx3T[][] = new double[3][1];
		double pointFtRx3[][] = new double[3][1];
		double pointFtRx3Rz1Rx1T[][] = new double[3][1];
		double pointFtT[][] = new double[3][1];
		// new array to hold translation matrix in regards to N1
		double translationN1[][] = new double[3][1];
		double translationN1Trans[][] = new double[3][1];
		double reverseTranslation[][] = new double[3][1];
		double Rx1[][] = new double[3][3];
		double Rx2[][] = new double[3][3];
		double Rx1Trans[][] = new double[3][3];
		double corrRz1[][] = new double[3][3];
		double Rz2[][] = new double[3][3];
		double corrRz1Trans[][] = new double[3][3];
		double Rx3[][] = new double[3][3];
		double Rx3T[][] = new double[3][3];
		double corrRx3Trans[][] = new double[3][3];

		// This matrix negates x and y (a half-turn about z), and the YZ matrix below negates y and
		// z (a half-turn about x). Both have determinant +1, so they flip coordinate signs without
		// reflecting the point set.
		double mirrorImageMatrix[][] = { { -1, 0, 0 },
				{ -0, -1, 0 }, { 0, 0, 1 } };
		/* mirror plane in y-z */
		double mirrorImageMatrixYZ[][] = { { 1, 0, 0 }, { 0, -1, 0 },
				{ 0, 0, -1 } };

		double f2TRx2Rz2TT[][] = new double[3][1];
		double mirrorImagePosition[][] = new double[3][1];
		double Ft1[][] = new double[3][1];
		double f3Column[][] = new double[3][1];
		double pointColumn[][] = new double[3][1];
		double mirrorImagePosition3rd[][] = new double[3][1];
		double pointMirror[][] = new double[3][1];
		double Ft2[][] = new double[3][1];
		double pointFt[][] = new double[3][1];
		double mirrorImagePositionYZ[][] = new double[3][1];
		double pointMirrorYZ[][] = new double[3][1];

		// populate target points
		for (int index = X; index <= Z; index++) {
			// target[X] is the first point: a1, a2 and a3 are rows 0, 1 and 2 of target laid out
			// as columns.
			a1[index][0] = target[X][index]; 
			a2[index][0] = target[Y][index];
			a3[index][0] = target[Z][index];
		}

		// populate original points
		for (int index = X; index <= Z; index++) {
			b1[index][0] = original[X][index];
			b2[index][0] = original[Y][index];
			b3[index][0] = original[Z][index];
		}

		// calculate the vectors of the target points to each other 
		vector(a1, a2, d12);
		vector(a1, a3, d13);
		// formTrans gives −a1 and formReverseTrans gives +a1; the latter maps results back into
		// the target frame at the end.
		formTrans(N1, a1, translationN1);
		formReverseTrans(N1, a1, reverseTranslation);
		// translate the target points so that the first one lies at the origin
		translate(a1, translationN1, c1);
		translate(a2, translationN1, c2);
		translate(a3, translationN1, c3);

		// With a1 moved to the origin, e1 and e2 are the offsets of the second and third target
		// points from the first.
		vector(c1, c2, e1);
		vector(c1, c3, e2);
		form3by1(e1, e1T);
		form3by1(e2, e2T);

		// rotation around the x axis
		Rot_X_clock(e1, Rx1);
		// Rx1 zeroes e1's z component and Rx1Trans is its inverse, kept for the way back.
		Rot_X_anticlock(e1, Rx1Trans);
		// Multiply returns Rx1·e1, so e1 now lies in the xy-plane.
		Multiply(e1T, Rx1, e1TRx1, 3, 3, 1);
		// rotate around the z axis
		Rot_Z_clock(e1TRx1, corrRz1);
		Rot_Z_anticlock(e1TRx1, corrRz1Trans);
		// After corrRz1, e1 lies on the x axis, though its x can be negative; the sign tests
		// further down depend on this.
		Multiply(e1TRx1, corrRz1, e1TRx1Rz1, 3, 3, 1);
		form1by3(e1TRx1Rz1, e1TRx1Rz1T);

		// e2 gets the same two turns so that the pair keeps its shape.
		Multiply(e2T, Rx1, e2TRx1, 3, 3, 1);
		Multiply(e2TRx1, corrRz1, e2TRx1Rz1, 3, 3, 1);
		form1by3(e2TRx1Rz1, e2TRx1Rz1T);

		// rotate around the x axis again
		Rot_X_clock(e2TRx1Rz1T, Rx3);
		// Rx3 is built from e2 after the first two turns. Turning about x leaves e1 on the x axis
		// and brings e2 into the xy-plane, and corrRx3Trans undoes the turn.
		Rot_X_anticlock(e2TRx1Rz1T, corrRx3Trans);
		Multiply(e2TRx1Rz1, Rx3, e2TRx1Rz1Rx3, 3, 3, 1);
		form1by3(e2TRx1Rz1Rx3, e2TRx1Rz1Rx3T);

		// repeat of the same procedure on the original set of coordinates
		vector(b1, b2, b12);
		vector(b1, b3, b13);
		// Only the forward offset −b1 is kept for the original points, since results are mapped
		// back with the target's offset a1.
		formTrans(N1, b1, translationN1Trans);
		translate(b1, translationN1Trans, d1);
		translate(b2, translationN1Trans, d2);
		translate(b3, translationN1Trans, d3); 

		// f2 and f3 are the offsets of the second and third original points from the first. They
		// go through Rx2, Rz2 and Rx3T, which are built the same way as Rx1, corrRz1 and Rx3 are
		// for the target.
		vector(d1, d2, f2);
		vector(d1, d3, f3);

		form3by1(f2, f2T);
		form3by1(f3, f3T);

		// rotation
		Rot_X_clock(f2, Rx2);
		Multiply(f2T, Rx2, f2TRx2, 3, 3, 1);
		Rot_Z_clock(f2TRx2, Rz2);
		Multiply(f2TRx2, Rz2, f2TRx2Rz2, 3, 3, 1);
		form1by3(f2TRx2Rz2, f2TRx2Rz2T);
		// A column copy of the turned second point, used as the Multiply input for the half-turns
		// below.
		form3by1(f2TRx2Rz2T, f2TRx2Rz2TT);

		// rotate the third point
		Multiply(f3T, Rx2, f3TRx2, 3, 3, 1);
		Multiply(f3TRx2, Rz2, f3TRx2Rz2, 3, 3, 1);
		form1by3(f3TRx2Rz2, f3TRx2Rz2T);
		Rot_X_clock(f3TRx2Rz2T, Rx3T);
		// Rx3T is applied to the third point only; the second point already lies on the x axis,
		// where a turn about x leaves it in place.
		Multiply(f3TRx2Rz2, Rx3T, f3TRx2Rz2TRx3T, 3, 3, 1);
		form1by3(f3TRx2Rz2TRx3T, f3TRx2Rz2TRx3TT);
		// f3Column holds the third original point in the common frame, and one branch below
		// overwrites it.
		form3by1(f3TRx2Rz2TRx3TT, f3Column);

		// correct for mirror images between the two sets of points
		if (e1TRx1Rz1T[X][0] * f2TRx2Rz2T[X][0] < 0
				&& e2TRx1Rz1Rx3T[X][0] * f3TRx2Rz2TRx3TT[X][0] < 0) {

			// Reached when the turned second points lie on opposite sides along x and the third
			// points do too. A half-turn about z flips the x and y signs of both original points;
			// e.g. target (5,0,0) against original (−5,0,0) gives the product −25, and the
			// original becomes (5,0,0).
			Multiply(f2TRx2Rz2TT, mirrorImageMatrix,
					mirrorImagePosition, 3, 3, 1);
			Multiply(f3Column, mirrorImageMatrix,
					mirrorImagePosition3rd, 3, 3, 1);

			// Re-checks after the half-turn: if the second points now agree in x but the third
			// points still disagree in y, the third point also gets the half-turn about x.
			if (e1TRx1Rz1T[X][0] * mirrorImagePosition[X][0] > 0
					&& e2TRx1Rz1Rx3T[Y][0]
							* mirrorImagePosition3rd[Y][0] < 0) {
				// only the third point is mirrored in the y-z plane
				Multiply(mirrorImagePosition3rd, mirrorImageMatrixYZ,
						mirrorImagePositionYZ, 3, 3, 1);
				form1by3(mirrorImagePosition, Ft1);
				form1by3(mirrorImagePositionYZ, Ft2);

			} else {
				// Otherwise both half-turned points are used as they stand.
				form1by3(mirrorImagePosition, Ft1);
				form1by3(mirrorImagePosition3rd, Ft2);
			}

		} else if (e1TRx1Rz1T[X][0] * f2TRx2Rz2T[X][0] < 0
				&& e2TRx1Rz1Rx3T[Y][0] * f3TRx2Rz2TRx3TT[Y][0] < 0) {
			
			// Second points disagree in x and third points in y, while the third points' x signs
			// are not opposite (the first branch is tested before this one); both points get the
			// half-turn about z.
			Multiply(f2TRx2Rz2TT, mirrorImageMatrix,
					mirrorImagePosition, 3, 3, 1);
			
			Multiply(f3Column, mirrorImageMatrix,
					mirrorImagePosition3rd, 3, 3, 1);
			
			form1by3(mirrorImagePosition, Ft1);
			form1by3(mirrorImagePosition3rd, Ft2);
			
		} else if (e1TRx1Rz1T[X][0] * f2TRx2Rz2T[X][0] > 0
				&& e2TRx1Rz1Rx3T[Y][0] * f3TRx2Rz2TRx3TT[Y][0] < 0) {

			// only third point mirrored in the y-z plane
			Multiply(f3Column, mirrorImageMatrixYZ,
					mirrorImagePosition3rd, 3, 3, 1);
			
			// Second points already agree in x, so only the third point is turned about x, which
			// flips its y and z.
			form1by3(f2TRx2Rz2T, Ft1);
			form1by3(mirrorImagePosition3rd, Ft2);
			
		} else if (e1TRx1Rz1T[X][0] * f2TRx2Rz2T[X][0] > 0
				&& e2TRx1Rz1Rx3T[X][0] * f3TRx2Rz2TRx3TT[X][0] < 0
				&& e2TRx1Rz1Rx3T[Y][0] * f3TRx2Rz2TRx3TT[Y][0] < 0) {

			Multiply(f3Column, mirrorImageMatrixYZ,
					mirrorImagePosition3rd, 3, 3, 1);
			
			form1by3(f2TRx2Rz2T, Ft1);
			form1by3(mirrorImagePosition3rd, Ft2);
			
		} else if (e1TRx1Rz1T[X][0] * f2TRx2Rz2T[X][0] < 0
				&& e2TRx1Rz1Rx3T[Y][0] * f3TRx2Rz2TRx3TT[Y][0] > 0) {
			// Second points disagree in x while third points agree in y: the third point is first
			// turned about x and then both points take the half-turn about z.
			Multiply(f3Column, mirrorImageMatrixYZ,
					mirrorImagePositionYZ, 3, 3, 1);
			// Writing back makes the later z half-turn act on the already turned third point.
			form3by1(mirrorImagePositionYZ, f3Column);

			Multiply(f2TRx2Rz2TT, mirrorImageMatrix,
					mirrorImagePosition, 3, 3, 1);
			
			Multiply(f3Column, mirrorImageMatrix,
					mirrorImagePosition3rd, 3, 3, 1);
			
			form1by3(mirrorImagePosition, Ft1);
			form1by3(mirrorImagePosition3rd, Ft2);
			
		} else {
			// No disagreement was found, which includes products of exactly zero, so the turned
			// points are used unchanged.
			form1by3(f2TRx2Rz2TT, Ft1);
			form1by3(f3Column, Ft2);					
		}

		// d1 is the origin, so this yields the first target point a1.
		ReverseTranslate(d1, reverseTranslation, d1Translation);

		// rotate the second point back into the target frame
		form3by1(Ft1, Ft1T);
		// Undoes the target turns in reverse order, first the inverse z turn and then the inverse
		// x turn, and then adds a1. This places the aligned second original point in the target
		// frame.
		Multiply(Ft1T, corrRz1Trans, Ft1Rz1, 3, 3, 1);
		Multiply(Ft1Rz1, Rx1Trans, Ft1Rz1Rx1, 3, 3, 1);
		form1by3(Ft1Rz1Rx1, Ft1Rz1Rx1T);
		ReverseTranslate(Ft1Rz1Rx1T, reverseTranslation,
				d1Translation2nd);

		// rotate the third point back into the target frame
		form3by1(Ft2, Ft2T);
		// The third point first needs the inverse of Rx3, because the target's third point was
		// turned by Rx3 last.
		Multiply(Ft2T, corrRx3Trans, Ft2Rx3, 3, 3, 1);
		Multiply(Ft2Rx3, corrRz1Trans, Ft2Rx3Rz1, 3, 3, 1);
		Multiply(Ft2Rx3Rz1, Rx1Trans, Ft2Rx3Rz1Rx1, 3, 3, 1);
		form1by3(Ft2Rx3Rz1Rx1, Ft2Rx3Rz1Rx1T);
		ReverseTranslate(Ft2Rx3Rz1Rx1T, reverseTranslation,
				reverseTranslation3rd);

		// move the given point into the frame of the original points
		double translation[][] = { {translationX}, {translationY}, {translationZ} };
		vector(b1, translation, b1Translation);
		// Adding −b1 puts the point in the frame where the first original point sits at the
		// origin; subtracting d1, which is the origin, leaves it unchanged.
		translate(translation, translationN1Trans, translatedPoint);
		vector(d1, translatedPoint, pointVector);
		form3by1(pointVector, pointVectorT);
		// The point gets exactly the turns the original triangle got (Rx2, Rz2, then Rx3T), so it
		// keeps its place relative to those three points.
		Multiply(pointVectorT, Rx2, pointRx2, 3, 3, 1);
		Multiply(pointRx2, Rz2, pointRx2Rz2, 3, 3, 1);
		form1by3(pointRx2Rz2, pointRx2Rz2T);
		Multiply(pointRx2Rz2, Rx3T, pointRx2Rz2Rx3, 3, 3, 1);
		form1by3(pointRx2Rz2Rx3, pointRx2Rz2Rx3T);
		form3by1(pointRx2Rz2Rx3T, pointColumn);

		// apply the same mirror corrections to the point
		if (f2TRx2Rz2T[X][0] * Ft1[X][0] < 0
				&& f3TRx2Rz2TRx3TT[X][0] * Ft2[X][0] < 0
				&& f3TRx2Rz2TRx3TT[Y][0] * Ft2[Y][0] < 0) {

			// Compares the turned original points before correction (f2…, f3…) with Ft1 and Ft2 to
			// learn which half-turns were applied. Flipped x for both points plus flipped y for
			// the third means only the half-turn about z.
			Multiply(pointColumn, mirrorImageMatrix, pointMirror, 3, 3, 1);
			form1by3(pointMirror, pointFt);

		} else if (f2TRx2Rz2T[X][0] * Ft1[X][0] < 0
				&& f3TRx2Rz2TRx3TT[X][0] * Ft2[X][0] < 0
				&& f3TRx2Rz2TRx3TT[Y][0] * Ft2[Y][0] > 0) {

			// x of both points flipped but the third point's y kept matches the z half-turn
			// followed by the x half-turn, whose combined effect negates x and z.
			Multiply(pointColumn, mirrorImageMatrix, pointMirror, 3, 3, 1);
			Multiply(pointMirror, mirrorImageMatrixYZ, pointMirrorYZ, 3, 3, 1);
			form1by3(pointMirrorYZ, pointFt);

		} else if (f2TRx2Rz2T[X][0] * Ft1[X][0] > 0
				&& f3TRx2Rz2TRx3TT[Y][0] * Ft2[Y][0] < 0) {

			// Second point's x kept and third point's y flipped: only the half-turn about x was
			// applied.
			Multiply(pointColumn, mirrorImageMatrixYZ, pointMirrorYZ, 3, 3, 1);
			form1by3(pointMirrorYZ, pointFt);

		} else {
			// No flip detected, including when a compared coordinate is exactly zero, so the point
			// is left as is.
			form1by3(pointColumn, pointFt);
		}

		// rotate the point back into the target frame
		form3by1(pointFt, pointFtT);
		// Same inverse chain as for the third point: inverse Rx3, inverse z turn, inverse Rx1,
		// then adding a1.
		Multiply(pointFtT, corrRx3Trans, pointFtRx3, 3, 3, 1);
		Multiply(pointFtRx3, corrRz1Trans, pointFtRx3Rz1, 3, 3, 1);
		Multiply(pointFtRx3Rz1, Rx1Trans, pointFtRx3Rz1Rx1, 3, 3, 1);
		form1by3(pointFtRx3Rz1Rx1, pointFtRx3Rz1Rx1T);
		double finalCoordinates[][] = new double[3][1];
		ReverseTranslate(pointFtRx3Rz1Rx1T, reverseTranslation, finalCoordinates);

		// Returns a flat xyz array in the target frame.
		return new double[] { finalCoordinates[X][0], finalCoordinates[Y][0], finalCoordinates[Z][0] };

	}

	/**
	 * Fits a rotation to the paired atoms and moves every atom of chain with it. Each atom is
	 * centred on the target centroid, rotated, and then placed around the original centroid.
	 * target[i] pairs with original[i].
	 */
	public static void superpose(Atom[] target, Atom[] original, Chain chain) {
		assert(target.length == original.length) : "Original and target lists must contain the same atoms";
		
		// The arrays below are 1-based, with row 0 and column 0 as unused padding; this is why
		// nsubs is natoms+1 and the 4×4 work matrices are allocated 5×5.
		int natoms = target.length;
		int nsubs = target.length+1; /* Start at 1, not 0 */
		double[] eigenvalues = new double[5];
		
		double[][] eigenvectors = new double[5][5], 
		rotation = new double[4][4],
		x = new double[5][5], 
		v2 = new double[nsubs][4], 
		v1 = new double[nsubs][4],
		targetCoords = new double[nsubs][4];

		double[] targetCenter = new double[4];

		double[][] originalCoords = new double[nsubs][4];

		double[] originalCenter = new double[4],
		xx = new double[4],
		yy = new double[4];
		
		// collect the coordinates and the centroid of the target atoms
		double xt = 0;
		double yt = 0;
		double zt = 0;
		// Atom i goes into row i+1, columns 1 to 3, while the running sums build the centroid.
		for(int i = 0; i < target.length; ++i) {
			Atom t = target[i];
			targetCoords[i+1][1]= t.getX(); //x
			targetCoords[i+1][2]= t.getY(); //y
			targetCoords[i+1][3]= t.getZ(); //z
			xt += t.getX();
			yt += t.getY();
			zt += t.getZ();
		}
		// An empty target array divides by zero here, so the centroid is NaN.
		targetCenter[1] = xt/target.length;
		targetCenter[2] = yt/target.length;
		targetCenter[3] = zt/target.length;
		
		// collect the coordinates and the centroid of the original atoms
		double xo = 0;
		double yo = 0;
		double zo = 0;
		for(int i = 0; i < original.length; ++i) {
			Atom o = original[i];
			originalCoords[i+1][1]= o.getX();
			originalCoords[i+1][2]= o.getY();
			originalCoords[i+1][3]= o.getZ();
			xo += o.getX();
			yo += o.getY();
			zo += o.getZ();
		}
		// Divides by target.length, which the assertion above, when enabled, ties to
		// original.length.
		originalCenter[1] = xo/target.length;
		originalCenter[2] = yo/target.length;
		originalCenter[3] = zo/target.length;
		
		xx[0] = 0.0;
		yy[0] = 0.0;
		for(int i = 1; i <= 3; ++i) {
			xx[i] = 0.0;
			yy[i] = 0.0;
		}

		for(int k = 0; k < 5; ++k) {
			for(int l = 0; l < 5; ++l) {
				x[k][l] = 0.0;
			}
		}

		for(int j = 0; j < 5; ++j) {
			eigenvalues[j] = 0.0;
		}

		v1[0][3] = 0.0;
		v1[0][2] = 0.0;
		v1[0][1] = 0.0;
		v1[0][0] = 0.0;

		v2[0][3] = 0.0;
		v2[0][2] = 0.0;
		v2[0][1] = 0.0;
		v2[0][0] = 0.0;

		// differences and sums of the centred coordinates
		for(int jz = 1; jz <= natoms; ++jz) {
			for(int iz = 1; iz <= 3; ++iz) {
				// v1 is centred target minus centred original and v2 their sum. E.g. target
				// (1,0,0) and original (0,1,0), with both centroids at the origin, give v1 =
				// (1,−1,0) and v2 = (1,1,0).
				v1[jz][iz] = targetCoords[jz][iz]-targetCenter[iz] - (originalCoords[jz][iz]-originalCenter[iz]);
				v2[jz][iz] = targetCoords[jz][iz]-targetCenter[iz] + (originalCoords[jz][iz]-originalCenter[iz]);
				v1[jz][0] = 0.0;
				v2[jz][0] = 0.0;
			}
		}
	
		// build the quaternion matrix
		for(int jz = 1; jz <= natoms; ++jz){
			// Accumulates the upper triangle of the symmetric 4×4 quaternion matrix; the diagonal
			// terms are sums of squares and so never negative.
			x[1][1] = x[1][1]+Math.pow(v1[jz][1],2)+Math.pow(v1[jz][2],2)+Math.pow(v1[jz][3],2);
			x[2][2] = x[2][2]+Math.pow(v2[jz][2],2)+Math.pow(v2[jz][3],2)+Math.pow(v1[jz][1],2);
			x[3][3] = x[3][3]+Math.pow(v2[jz][1],2)+Math.pow(v2[jz][3],2)+Math.pow(v1[jz][2],2);
			x[4][4] = x[4][4]+Math.pow(v2[jz][1],2)+Math.pow(v2[jz][2],2)+Math.pow(v1[jz][3],2);
			x[1][2] = x[1][2]+(v2[jz][2]*v1[jz][3])-(v1[jz][2]*v2[jz][3]);
			x[1][3] = x[1][3]+(v1[jz][1]*v2[jz][3])-(v2[jz][1]*v1[jz][3]);
			x[1][4] = x[1][4]+(v2[jz][1]*v1[jz][2])-(v1[jz][1]*v2[jz][2]);
			x[2][3] = x[2][3]+(v1[jz][1]*v1[jz][2])-(v2[jz][1]*v2[jz][2]);
			x[2][4] = x[2][4]+(v1[jz][1]*v1[jz][3])-(v2[jz][1]*v2[jz][3]);
			x[3][4] = x[3][4]+(v1[jz][2]*v1[jz][3])-(v2[jz][2]*v2[jz][3]);
		}

		// copy the upper triangle into the lower one
		for(int i1z = 1; i1z <= 4; ++i1z){
			for(int j1z = 1; j1z <= 4; ++j1z){
				x[j1z][i1z] = x[i1z][j1z];
			}
		}

		// jacobi overwrites x's upper off-diagonal entries and leaves eigenvalues in slots 1 to 4
		// and eigenvectors as columns. eigsrt then orders them descending, so column 4 belongs to
		// the smallest eigenvalue.
		jacobi(x,4,4,eigenvalues,eigenvectors);
		eigsrt(eigenvalues,eigenvectors,4,4);

		if (DEBUG_SUPERPOSE) {
			System.out.printf("\nThe eigenvalues are as follows:\n");
			System.out.printf("--------------------------------------------------------\n");
			for (int i = 1; i <= 4; ++i) {
				System.out.printf("dm[%d]= %10.3f  ",i,eigenvalues[i]);
			}
			System.out.printf("\n\n");
			
			System.out.printf("The eigenvectors are as follows:\n");
			System.out.printf("---------------------------------------\n");
			for(int i = 1; i <= 4; ++i) {
				System.out.printf("%7.3f,%7.3f,%7.3f,%7.3f\n", eigenvectors[i][1],eigenvectors[i][2],eigenvectors[i][3],eigenvectors[i][4]);
			}
			System.out.printf("\n\n");
		}


		// Column 4 is read as a unit quaternion (rows 1 to 4) and expanded into the 3×3 rotation
		// in rows and columns 1 to 3. The Jacobi eigenvectors have unit length, which keeps this
		// matrix orthonormal.
		rotation[1][1] = Math.pow(eigenvectors[1][4],2)+Math.pow(eigenvectors[2][4],2)-Math.pow(eigenvectors[3][4],2)-Math.pow(eigenvectors[4][4],2);
		rotation[2][1] = 2*(eigenvectors[2][4]*eigenvectors[3][4]+eigenvectors[1][4]*eigenvectors[4][4]);
		rotation[3][1] = 2*(eigenvectors[2][4]*eigenvectors[4][4]-eigenvectors[1][4]*eigenvectors[3][4]);
		rotation[1][2] = 2*(eigenvectors[2][4]*eigenvectors[3][4]-eigenvectors[1][4]*eigenvectors[4][4]);
		rotation[2][2] = Math.pow(eigenvectors[1][4],2)+Math.pow(eigenvectors[3][4],2)-Math.pow(eigenvectors[2][4],2)-Math.pow(eigenvectors[4][4],2);
		rotation[3][2] = 2*(eigenvectors[3][4]*eigenvectors[4][4]+eigenvectors[1][4]*eigenvectors[2][4]);
		rotation[1][3] = 2*(eigenvectors[2][4]*eigenvectors[4][4]+eigenvectors[1][4]*eigenvectors[3][4]);
		rotation[2][3] = 2*(eigenvectors[3][4]*eigenvectors[4][4]-eigenvectors[1][4]*eigenvectors[2][4]);
		rotation[3][3] = Math.pow(eigenvectors[1][4],2)+Math.pow(eigenvectors[4][4],2)-Math.pow(eigenvectors[2][4],2)-Math.pow(eigenvectors[3][4],2);

		
		for(int jz = 1; jz <= natoms; ++jz) {
			for(int iz = 1; iz <= 3; ++iz) {
				v1[jz][iz] = 0.0;
			}
		}

		if (DEBUG_SUPERPOSE) {
			System.out.printf("\nThe rotation matrix: \n");
			System.out.printf("---------------------------------------\n");
			print3Matrix(rotation,4,4);
		}

		// All atoms of all groups are moved, not only the paired backbone atoms. The raw-type
		// casts assume getGroups and getAtoms hold Group and Atom objects.
		for(Group g: (List<Group>) chain.getGroups()) {
			for(Atom atom: (List<Atom>) g.getAtoms()) {
				// b is 1-based like the other arrays; slot 0 stays 0 and rotvec never reads it.
				final double[] b = new double[4];
				
				b[1] =atom.getX()- targetCenter[1];
				b[2] =atom.getY()- targetCenter[2];
				b[3] =atom.getZ()- targetCenter[3];

				rotvec(3,b,rotation);

				for(int i = 1; i <= 3; ++i) {
					b[i] = b[i]+originalCenter[i];
				}

				atom.setX(b[1]);
				atom.setY(b[2]);
				atom.setZ(b[3]);

			}
		}		
	}
	
	/**
	 * Replaces x[1..n] with a·x using 1-based indices; the copy in y lets the product be written
	 * back over its own input. y has four slots, so n can be at most 3.
	 */
	static void rotvec(int n, double[] x, double[][] a) {
		double[] y = new double[4];
		for(int i = 1; i <= n; ++i) {
			y[i] = x[i];
			x[i]=0.0;
		}
		for(int j = 1; j <= n; ++j) {
			for(int k = 1; k <= n; ++k) {
				x[j]=x[j]+y[k]*a[j][k];
			}
		}
	}

	
	/**
	 * Prints rows 1 to ii−1 and columns 1 to jj−1 of a 1-based matrix, breaking the line after
	 * each row, so passing 4,4 prints the 3×3 block; it differs from print3Matrix only in number
	 * format and in being an instance method.
	 */
	void print4Matrix(double[][] m, int ii, int jj) {
		System.out.printf("----------------------------------\n");
		for(int j =1; j < ii; ++j) {
			for(int k = 1; k < jj ; ++k) {
				System.out.printf("%11.6f  ",m[j][k]);
				if ( k == jj-1) System.out.printf("\n");
			}
		}
		System.out.printf("\n");
	}
	
	static void print3Matrix(double[][] m, int ii, int jj) {
		System.out.printf("----------------------------------\n");
		for(int j =1; j < ii; ++j) {
			for(int k = 1; k < jj ; ++k) {
				System.out.printf("%10.6f ",m[j][k]);
				if ( k == jj-1) System.out.printf("\n");
			}
		}
		System.out.printf("\n");
	}
	
	/**
	 * Finds the eigenvalues and eigenvectors of the symmetric 1-based n×n matrix a by repeated
	 * plane rotations, changing only a's upper off-diagonal entries. d receives the eigenvalues
	 * and v's columns the eigenvectors. Returns 0 once the off-diagonal sum falls below 10^−30,
	 * and 1 if 50 sweeps pass without that.
	 */
	static int jacobi(double[][] a, int n, int np, double[] d, double[][] v) {

		int j,iq,ip,i;
		double tresh,theta,tau,t,sm,s,h,g,c;
		// b holds each sweep's starting diagonal and z the changes made during the sweep, folded
		// in at the sweep's end to limit rounding; their 500 slots cap n at 499.
		double[] b = new double[500];
		double[] z = new double[500];
		double pow = 0.0;

		pow = 1.0 * Math.pow(10.0,-30);
		double errorRange = pow; // 10^-30

		int nrot = 50;

		// v starts as the identity, so the product of the rotations applied to it gives the
		// eigenvectors.
		for(ip = 1; ip <= n;++ip) {
			for (iq = 1; iq<=n; ++iq) {
				if(ip == iq) {
					v[ip][iq] = 1.0;
				} else {
					v[ip][iq] = 0.0;
				}
			}
		}

		for(ip = 1; ip<=n; ++ip) {
			b[ip] = a[ip][ip];

			d[ip]=b[ip];
			z[ip]=0.0;
		}

		for(i = 1;i<=nrot;++i) {
			sm = 0.0;
			for(ip = 1;ip<=n-1;++ip) {
				for(iq = ip+1;iq <= n; ++iq) {
					sm += Math.abs(a[ip][iq]);
				}
			}
			// Converged when the summed absolute upper off-diagonal values drop below the
			// tolerance; a matrix that is already diagonal returns on the first sweep.
			if(sm < errorRange) return 0;

			// In the first three sweeps only entries above 0.2·sm/n² are rotated, e.g. n=4 and
			// sm=8 give 0.1; later sweeps rotate any entry above zero.
			if(i < 4) {
				tresh = 0.2*sm/(n*n);
			} else {
				tresh = 0.0;
			}

			for(ip = 1;ip<=n-1;++ip) {
				for(iq=ip+1;iq<=n;iq++) {
					g = 100.0*Math.abs(a[ip][iq]);
					// After four sweeps, an entry so small that adding 100 times it to either
					// diagonal value changes neither is zeroed without a rotation.
					if( i > 4 && Math.abs(d[ip])+g == Math.abs( d[ip] ) && Math.abs(d[iq])+g== Math.abs(d[iq])) {
						a[ip][iq] = 0.0;
					} else if(Math.abs(a[ip][iq]) > tresh) {

						h = d[iq]-d[ip];
						// When h dwarfs the entry, t ≈ a/h is used directly to avoid an
						// overflowing theta. Otherwise t is the smaller root of t² + 2θt − 1 = 0,
						// the tangent of the rotation angle, so |t| ≤ 1.
						if(Math.abs(h)+g == Math.abs(h)) {
							t = a[ip][iq]/h;
						} else {
							theta = 0.5*h/a[ip][iq];
							t = 1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta));
							if (theta < 0.0) t = -t;
						}
						// c and s are the cosine and sine of that angle, and tau = s/(1+c) lets
						// the updates below be written as small corrections; e.g. t=1 gives c ≈
						// 0.7071, s ≈ 0.7071 and tau ≈ 0.4142.
						c = 1.0/Math.sqrt(1+t*t);
						s = t*c;
						tau = s/(1.0+c);
						// The two diagonal values shift by ∓t·a[ip][iq], and the rotated entry
						// becomes exactly zero.
						h = t*a[ip][iq];
						z[ip] = z[ip]-h;
						z[iq] = z[iq]+h;
						d[ip] = d[ip]-h;
						d[iq] = d[iq]+h;
						a[ip][iq] = 0.0;

						// The three loops split j by its position relative to ip and iq, so that
						// only upper-triangle entries (row < column) are read and written.
						for(j = 1; j<=ip-1; ++j) {
							g=a[j][ip];
							h=a[j][iq];
							a[j][ip]=g-s*(h+g*tau);
							a[j][iq]=h+s*(g-h*tau);
						}

						for(j = ip+1;j<=iq-1;++j) {
							g=a[ip][j];
							h=a[j][iq];
							a[ip][j]=g-s*(h+g*tau);
							a[j][iq]=h+s*(g-h*tau);
						}

						for(j = iq+1;j<=n;++j) {
							g=a[ip][j];
							h=a[iq][j];
							a[ip][j]=g-s*(h+g*tau);
							a[iq][j]=h+s*(g-h*tau);
						}

						// Applying the same rotation to v's columns ip and iq builds up the
						// eigenvector basis.
						for(j = 1;j<=n;++j) {
							g=v[j][ip];
							h=v[j][iq];
							v[j][ip]=g-s*(h+g*tau);
							v[j][iq]=h+s*(g-h*tau);
						}
					}


				}
			}


			// At the end of a sweep the accumulated changes are folded into b, and d is reset from
			// b.
			for(ip = 1;ip <=n;++ip) {
				b[ip]=b[ip]+z[ip];
				d[ip]=b[ip];
				z[ip]=0.0;
			}
		}

		return 1;

	}

	
	/**
	 * Selection sort putting eigenvalues in descending order and swapping v's columns along with
	 * them; ties move the later index forward. Example: slots 1 to 4 holding 1, 3, 2, 0 end as 3,
	 * 2, 1, 0.
	 */
	static void eigsrt(double[] d, double[][] v, int n, int np) {

		int i,j,k;
		double p;

		for(i = 1; i <= n-1; ++i) {
			k=i;
			p=d[i];
			for(j=i+1; j<=n; ++j) {
				if(d[j] >= p) {
					k=j;
					p=d[j];
				}
			}
			if(k != i) {
				d[k]=d[i];
				d[i]=p;
				for(j=1;j<=n;++j) {
					p=v[j][i];
					v[j][i]=v[j][k];
					v[j][k]=p;
				}
			}
		}
	}
	
	/**
	 * Writes the transpose of rows and columns 1 to 4 of a into b, always over those indices. Both
	 * arrays need at least 5×5, and they must be different arrays, or the upper values are copied
	 * back over the lower ones.
	 */
	static void transpose_matrix(double[][] a, double[][] b, int n) {
		
		for(int i = 1; i <= 4;++i) {
			for (int j = 1; j <= 4;++j) {
				b[j][i] = a[i][j];
			}
		}
	}
	
	/** 
	 * returns the RMSD from two chains
	 */
	public static RMSD findRMSD(Chain cA, Chain cB) {
		// Only the lengths are compared; the group loop below then reads cB's groups at cA's
		// indices.
		if(cA.getLength() != cB.getLength()){
			throw new IllegalArgumentException("Chains must be of equal length");
		}
		
		// the SS-only region spans from the first to the last run of three
		// equal secondary structure letters
		String ss = convertToSecondaryStructureString(HomodellerUtils.getAngles(cA));
		// Starts with an empty region (start past the end, end at 0) so that any run found widens
		// it. If no letter forms a run of three, the region stays empty and the SS-only results
		// come out as 0/0.
		int ss_only_start = ss.length();
		int ss_only_end = 0;
		// Checks every capital letter, including the default 'G', for a run of three. The start is
		// the earliest run and the end is three past the latest; e.g. "GQQQSLLLG" gives start 1
		// and end 8, marking positions 1 to 7.
		for (char c = 'A';c<='Z';c++) {
			String mydssp_key = new String(new char[]{c,c,c});
			int local_start = ss.indexOf(mydssp_key);
			if (local_start != -1 && local_start < ss_only_start){
					ss_only_start = local_start;
			}			
			int local_end = ss.lastIndexOf(mydssp_key);
			if (local_end != -1 && local_end + 3 > ss_only_end) {
					ss_only_end = local_end + 3;
			}
		}
		
		System.out.println("Using the following * areas for SS-only calculation:");
		System.out.println(ss);
		for (int i=0; i<ss.length(); i++) {
			if(i>=ss_only_start  && i<ss_only_end){
				System.out.print("*");
			} else {
				System.out.print(" ");
			}	
		}
		System.out.println();
		
		// The fit moves cA's atoms in place, so the distances below are measured after it, and cA
		// stays moved for the caller.
		superImpose(cA, cB); // superimpose the two chains

		List<Group> g1 = cA.getGroups();
		List<Group> g2 = cB.getGroups();

		// Each accumulator keeps separate x, y and z sums of squared differences, merged in
		// calcRMSD.
		double[] rms_all = new double[3];
		double[] rms_CA = new double[3];
		double[] rms_backbone = new double[3];
		double[] rms_sidechain = new double[3];

		double[] rms_backbone_SS_only = new double[3];
		double[] rms_CA_SS_only = new double[3];

		int count_all = 0;
		int count_backbone = 0;
		int count_CA = 0;
		int count_sidechain = 0;

		int count_SS_only_CA = 0;
		int count_SS_only_backbone = 0;
		
		// Groups are paired by index, and the SS-only tests compare this same index with string
		// positions.
		for(int i = 0; i < g1.size(); ++i){
			Group gi1 = g1.get(i);
			Group gi2 = g2.get(i);
			List<Atom> atoms1 = gi1.getAtoms();
			List<Atom> atoms2 = gi2.getAtoms();

			if ( atoms1.size() != atoms2.size()) {
				logger.debug("Group " + (i+1) + " has different numbers of residues");
			}
			// A StructureException from getAtom ends the scan of that group only; atoms already
			// counted stay counted.
			try {
				for(int j = 0; j < atoms1.size(); ++j){
					Atom ai1 = atoms1.get(j);
					Atom ai2 = null;
					if ( j < atoms2.size() ) {
						ai2 = atoms2.get(j);
					}
					// the atoms may be ordered differently; look the atom up by name
					final String atomname1 = ai1.getName();
					// Pairing by position is tried first; on a name mismatch, or with no atom at
					// that position, the same-named atom is looked up in cB's group.
					if ( (ai2 == null || !atomname1.equals(ai2.getName())) &&
							gi2.hasAtom(atomname1)) {
						ai2 = gi2.getAtom(atomname1);
					}
					// An atom with no same-named partner is left out of every sum.
					if (ai2 == null || !atomname1.equals(ai2.getName()) ) continue;

					double dx = ai1.getX()-ai2.getX();
					double dy = ai1.getY()-ai2.getY();
					double dz = ai1.getZ()-ai2.getZ();

					rms_all[0] += MathExt.square(dx); rms_all[1] += MathExt.square(dy); rms_all[2] += MathExt.square(dz);
					// CA atoms enter the CA sums and, since they also pass isBackboneAtoms, the
					// backbone sums too.
					if(atomname1.equals("CA")) {
						assert( atomname1.equals(ai2.getName()) ) : "Atom names are different " + atomname1 + " " + ai2.getName();
						rms_CA[0] += MathExt.square(dx); rms_CA[1] += MathExt.square(dy); rms_CA[2] += MathExt.square(dz);							
						count_CA++;
						if (i >=ss_only_start && i < ss_only_end) {
							rms_CA_SS_only[0] += MathExt.square(dx); rms_CA_SS_only[1] += MathExt.square(dy); rms_CA_SS_only[2] += MathExt.square(dz);
							count_SS_only_CA++;
						}
					}
					if(isBackboneAtoms(ai1)) {
						assert( atomname1.equals(ai2.getName()) ) : "Atom names are different " + atomname1 + " " + ai2.getName();
						rms_backbone[0] += MathExt.square(dx); rms_backbone[1] += MathExt.square(dy); rms_backbone[2] += MathExt.square(dz);
						count_backbone++;
						if (i >=ss_only_start && i < ss_only_end) {
							rms_backbone_SS_only[0] += MathExt.square(dx); rms_backbone_SS_only[1] += MathExt.square(dy); rms_backbone_SS_only[2] += MathExt.square(dz);
							count_SS_only_backbone++;
						}
					} else {
						// Any atom other than N, CA or C counts as side chain here.
						assert( atomname1.equals(ai2.getName()) ) : "Atom names are different " + atomname1 + " " + ai2.getName();
						rms_sidechain[0] += MathExt.square(dx);
						rms_sidechain[1] += MathExt.square(dy);
						rms_sidechain[2] += MathExt.square(dz);
						count_sidechain++;
					}
					count_all++;
				}
			} catch (StructureException e) {
				e.printStackTrace();
			}
		}
		// An empty category gives 0/0, which is NaN, from calcRMSD.
		RMSD r = new RMSD();
		r.all = calcRMSD(rms_all, count_all);
		r.CA = calcRMSD(rms_CA, count_CA);
		r.backbone = calcRMSD(rms_backbone, count_backbone);
		r.sidechain = calcRMSD(rms_sidechain, count_sidechain);
		r.backbone_SS_only = calcRMSD(rms_backbone_SS_only, count_SS_only_backbone);
		r.ca_SS_only = calcRMSD(rms_CA_SS_only, count_SS_only_CA);
		return r;
	}
	
	/**
	 * Emits one letter per map entry, in the map's key iteration order. The inclusive ranges are
	 * tested in turn and the first match wins, with 'G' when none matches. E.g. phi −80, psi −50
	 * lies in both the 'Q' and 'E' ranges and gets 'Q', while phi 60, psi −60 gets 'G'.
	 */
	public static String convertToSecondaryStructureString(Map<Integer, Angle> phipsiangles) {
		StringBuilder b = new StringBuilder();
		for (Integer i : phipsiangles.keySet()) {
			Angle a = phipsiangles.get(i);
			
			char c = 'G';
			double phi = a.getPhi();
			double psi = a.getPsi();
			if (phi >= -80.0 && phi <= -20.0 && psi >= -80.0 && psi <= -20.0) {
				c = 'Q';
			} else if (phi >=  -140.0 && phi <= -80.0 &&psi >= - 90.0 && psi <= -20.0) {
				c = 'E';
			} else if (phi >= -160.0 && phi <= -20.0 && psi >= -20.0 && psi <= 40.0) {
				c = 'S';
			} else if (phi >= -90.0 && phi <= 0.0 && psi >= 40.0 && psi <= 180.0) {
				c = 'L';
			} else if (phi >= -180.0 && phi <= -90.0 && psi >= 40.0 && psi <= 180.0) {
				c= 'I';
			} else if (phi >= 20.0 && phi <= 80.0 && psi >= 20.0 && psi <= 60.0) {
				c = 'P';
			} else if (phi >= -180.0 && phi <= -20.0 && psi >= -180.0 && psi <= -150.0) {
				c = 'F';
			} else if (phi >= 150 && phi <= 180 && psi >= 90 && psi <= 180) {
				c = 'V';
			} 
			b.append(c);
		}
		
		return b.toString();
	}

	/**
	 * True only for the exact atom names "N", "CA" and "C".
	 */
	private static boolean isBackboneAtoms(Atom ai1) {
		return 
			ai1.getName().equals("N") || 
			ai1.getName().equals("CA") || 
			ai1.getName().equals("C");
	}

	/**
	 * sqrt(sum)/sqrt(count) equals sqrt(sum/count); e.g. sums 1, 2 and 1 over 4 atoms give 2/2 =
	 * 1. A count of 0 has a sum of 0 and gives NaN.
	 */
	private static double calcRMSD(double[] rms, int count) {
		return Math.sqrt(rms[0]+rms[1]+rms[2])
				/Math.sqrt(count);
	}

	/** 
	 * Superimposes the first chain onto the second one using the backbone atoms.
	 */
	public static void superImpose(Chain cA, Chain cB) {
		
		// These one-slot arrays fix the element type for toArray; a list with more than one
		// element gets a new array of its own size.
		Atom[] target_array = new Atom[1];
		Atom[] original_array = new Atom[1];
		
		List<Atom> target = new ArrayList<Atom>();
		List<Atom> original = new ArrayList<Atom>();
		
		List<Group> g1 = cA.getGroups();
		List<Group> g2 = cB.getGroups();

		for(int i = 0; i < g1.size(); ++i){
			List<Atom> atoms1 = g1.get(i).getAtoms();
			List<Atom> atoms2 = g2.get(i).getAtoms();
			
			// Pairs atoms by name within each group, over positions up to the shorter atom list, and makes
			// the backbone test on the atom from cA. cB needs at least as many groups as cA.
			for(int j = 0; j < Math.min(atoms1.size(),atoms2.size()); ++j){
				Atom ai1 = atoms1.get(j);
				Atom ai2 = atoms2.get(j);
				
				if( !isBackboneAtoms(ai1) ) continue;
				if( !ai1.getName().equals(ai2.getName()) ) {
					if( !g2.get(i).hasAtom(ai1.getName()) ) continue;
					try {
						ai2 = g2.get(i).getAtom(ai1.getName());
					} catch (StructureException e) {
						continue;
					}
				}
				
				// A pair is added only after both checks pass, so target and original keep the
				// same length and index alignment that superpose needs.
				target.add(ai1);	
				original.add(ai2);
			}
		}
		
		// cA both supplies the target atoms and is the chain that superpose moves.
		superpose(target.toArray(target_array),original.toArray(original_array),cA);
	}
		
	
	
	/**
	 * Holds the six values computed by findRMSD; the fields are public and set directly.
	 */
	public static class RMSD {
		public double all;
		public double CA;
		public double backbone;
		public double sidechain;
		public double backbone_SS_only;
		public double ca_SS_only;

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RMSD rmsd = (RMSD) o;

			// Only all, CA, backbone and sidechain are compared, so results that differ only in
			// the SS-only fields are equal. Double.compare treats NaN as equal to NaN and 0.0 as
			// different from −0.0.
			if (Double.compare(rmsd.CA, CA) != 0) return false;
			if (Double.compare(rmsd.all, all) != 0) return false;
			if (Double.compare(rmsd.backbone, backbone) != 0) return false;
			if (Double.compare(rmsd.sidechain, sidechain) != 0) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result;
			long temp;
			// +0.0 and −0.0 both hash as 0, because −0.0 != +0.0 is false; this stays consistent
			// with equals, which only needs equal objects to share a hash.
			temp = all != +0.0d ? Double.doubleToLongBits(all) : 0L;
			result = (int) (temp ^ (temp >>> 32));
			temp = CA != +0.0d ? Double.doubleToLongBits(CA) : 0L;
			result = 29 * result + (int) (temp ^ (temp >>> 32));
			temp = backbone != +0.0d ? Double.doubleToLongBits(backbone) : 0L;
			result = 29 * result + (int) (temp ^ (temp >>> 32));
			temp = sidechain != +0.0d ? Double.doubleToLongBits(sidechain) : 0L;
			result = 29 * result + (int) (temp ^ (temp >>> 32));
			return result;
		}

		@Override
		public String toString() {
			return "rmsd (all) = " + all + "\n" +
				"rmsd (backbone) = " + backbone + "\n" +
				"rmsd (CA) = " + CA + "\n" +
				"rmsd (sidechain) = " + sidechain + "\n" + 
				"rmsd (CA, SS_only) = " + ca_SS_only + "\n" +
				"rmsd (backbone, SS_only) = " + backbone_SS_only;
		}

	}
	
	
	/**
	 * Expects two PDB paths. Parses both files and compares their first chains, moving the first
	 * file's chain onto the second.
	 */
	public static void main(String[] args) { 
		
		if ( args.length != 2 ) {
			printUsage();
			return;
		}
		
		try {
			FileInputStream f1 = new FileInputStream(args[0]);			
			FileInputStream f2 = new FileInputStream(args[1]);
			
			PDBFileParser p = new PDBFileParser();
			Structure s1 = p.parsePDBFile(f1);
			Structure s2 = p.parsePDBFile(f2);
			RMSD r = findRMSD(s1.getChain(0), s2.getChain(0));
			System.out.println(r);			
						
		} catch (FileNotFoundException e) {
			// A missing file prints the exception and the usage line; other read errors print a
			// stack trace.
			System.out.println(e);
			printUsage();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void printUsage() {
		System.out.println("Usage: Superpose file1 file2");
	}

}
