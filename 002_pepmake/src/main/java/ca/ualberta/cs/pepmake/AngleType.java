/*
 * Names the three torsion angles phi, psi and omega.
 */
package ca.ualberta.cs.pepmake;

public enum AngleType
{
    Phi, Psi, Omega
}
