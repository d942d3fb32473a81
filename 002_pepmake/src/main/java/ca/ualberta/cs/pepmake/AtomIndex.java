/*
 * Enumerates atom slots and maps padded four-character atom names onto them.
 */
package ca.ualberta.cs.pepmake;

public enum AtomIndex
{
    Np, CA, C1, O, N, CA2, HN, HNp, HNp2, HNp3, HA, HA2, CB, CG;

    /**
     * Compares the exact padded name, spaces included, so "CA" without padding does not match.
     * Several names share a slot: " HA " and "1HA " both give HA, and CG, CG1, CG2, OG, OG1, OG2
     * and SG all give CG. Unmatched names, and null, return null.
     */
    static AtomIndex getAtomIndexFromAtomName( String atom_name )
    {
        if ( " N  ".equals( atom_name ) ) return Np;
        else if ( " CA ".equals( atom_name ) ) return CA;
        else if ( " C  ".equals( atom_name ) ) return C1;
        else if ( " O  ".equals( atom_name ) ) return O;
        else if ( " H  ".equals( atom_name ) ) return HN;
        else if ( "1H  ".equals( atom_name ) ) return HNp;
        else if ( "2H  ".equals( atom_name ) ) return HNp2;
        else if ( "3H  ".equals( atom_name ) ) return HNp3;
        else if ( " HA ".equals( atom_name ) ) return HA;
        else if ( "1HA ".equals( atom_name ) ) return HA;
        else if ( "2HA ".equals( atom_name ) ) return HA2;
        else if ( " CB ".equals( atom_name ) ) return CB;
        else if ( " CG ".equals( atom_name ) ) return CG;
        else if ( " CG1".equals( atom_name ) ) return CG;
        else if ( " CG2".equals( atom_name ) ) return CG;
        else if ( " OG ".equals( atom_name ) ) return CG;
        else if ( " OG1".equals( atom_name ) ) return CG;
        else if ( " OG2".equals( atom_name ) ) return CG;
        else if ( " SG ".equals( atom_name ) ) return CG;
        else return null;
    }
}
