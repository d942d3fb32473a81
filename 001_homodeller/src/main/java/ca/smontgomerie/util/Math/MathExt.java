package ca.smontgomerie.util.Math;

/**
 * Arithmetic helpers that java.lang.Math lacks.
 */
public class MathExt {

	/**
	 * @return x * x
	 */
	public static double square(double x) {
		return x * x;
	}
}
