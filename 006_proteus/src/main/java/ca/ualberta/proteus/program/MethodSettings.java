package ca.ualberta.proteus.program;

/**
 * Which secondary-structure predictors a run uses: one of PSIPRED, JNET and the internal
 * TRANSSEC predictor, PSIPRED and JNET with their consensus, or all of them.
 */
public enum MethodSettings {
	PSIPRED, JNET, TRANSSEC, PSIPRED_JNET, ALL
}
