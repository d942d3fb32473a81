/*
 * Organism classes that select predictSPTM's -c option.
 */
package ca.ualberta.proteus.program.predictSPTM;

public enum Organism {GRAM_POSITIVE, GRAM_NEGATIVE, EUKARYOTIC}
