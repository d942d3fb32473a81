/*
 * Plain record of one hydrogen bond: its partner, distance, energy and an int validity flag.
 */
package ca.ualberta.cs.pepmake;

public class Hbonds
{
    int partner;
    float distance;
    float energy;
    int hbond_is_valid;
}
