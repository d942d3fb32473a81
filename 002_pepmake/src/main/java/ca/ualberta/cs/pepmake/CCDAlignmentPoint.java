/*
 * Holds the working state of one alignment point for the CCD algorithm: its residue index, its
 * kind, its current and target positions, and scratch vector atoms, each created non-null up
 * front.
 */
package ca.ualberta.cs.pepmake;

import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.AtomImpl;

public class CCDAlignmentPoint
{
    static final double CCD_DEFAULT_SUM_OF_SQUARED_DISTANCES_THRESHOLD = 0.000001;
    int resIndex;
    CCDPointType point_type;
    Atom current = new AtomImpl();
    Atom target = new AtomImpl();
    Atom curr_translated = new AtomImpl();
    Atom vec_O = new AtomImpl();
    Atom vec_r = new AtomImpl();
    Atom vec_r_unit = new AtomImpl();
    Atom vec_s = new AtomImpl();
    Atom vec_f = new AtomImpl();
    double mag_r;

}
