/*
 * Computes the signed dihedral angle of four atoms in degrees from cross products of their bond
 * vectors.
 */
package ca.ualberta.cs.homodeller;

import org.biojava.bio.structure.Atom;

public class TorsionUtils {

    static final int X = 0;

    static final int Y = 1;

    static final int Z = 2;

    public static double torsion(Atom atom1, Atom atom2, Atom atom3,
            Atom atom4) {
        double dumx1, dumx2, torsi;

        double[] c1 = vecdif(atom1, atom2);
        // dischk rejects a bond whose squared length is below 0.5 or above 9.0; 360.0 then marks
        // failure, a value angle never yields. c3 needs no check since it is c2 reversed.
        if (dischk(c1) > 0)
            return 360.0;
        double[] c2 = vecdif(atom3, atom2);
        if (dischk(c2) > 0)
            return 360.0;
        double[] v1 = cross(c1, c2);

        double[] c3 = vecdif(atom2, atom3);
        double[] c4 = vecdif(atom4, atom3);
        if (dischk(c4) > 0)
            return 360.0;
        double[] v2 = cross(c3, c4);
        dumx1 = angle(v1, v2);
        dumx2 = dot(c3, cross(v1, v2));
        torsi = dumx1;
        // The sign comes from projecting v1×v2 onto c3; a positive projection makes the angle
        // negative, giving results from -180 to 180.
        if (dumx2 > 0)
            torsi = -torsi;
        return torsi;
    }

    static double[] vecdif(Atom atom1, Atom atom2) {
        double a[] = new double[3];
        a[X] = atom1.getX() - atom2.getX();
        a[Y] = atom1.getY() - atom2.getY();
        a[Z] = atom1.getZ() - atom2.getZ();
        return a;
    }

    static int dischk(double v[]) {
        double dis = dot(v, v);
        if (dis < 0.5 || dis > 9.0)
            return 1;
        return 0;
    }

    static double[] cross(double a[], double b[]) {
        double c[] = new double[3];
        c[X] = a[Y] * b[Z] - b[Y] * a[Z];
        c[Y] = a[Z] * b[X] - b[Z] * a[X];
        c[Z] = a[X] * b[Y] - b[X] * a[Y];
        return c;
    }

    static double dot(double a[], double b[]) {
        double dotP = 0.0;

        for (int i = 0; i < 3; i++) {
            dotP += a[i] * b[i];
        }
        return dotP;
    }

    static double angle(double a[], double b[]) {

        double torad = 57.29577951;
        double dumx1, dumx2, chand;

        dumx1 = Math.sqrt(dot(a, a)) * Math.sqrt(dot(b, b));
        // A zero-length vector would divide by zero; with this floor its dot product stays 0, so
        // the angle comes out as 90 degrees.
        if (dumx1 < 1E-7)
            dumx1 = 1E-7;
        dumx2 = dot(a, b) / dumx1;

        // Rounding can push the cosine slightly past ±1, where Math.acos would return NaN.
        if (dumx2 > 1.0)
            dumx2 = 1.0;
        if (dumx2 < -1.0)
            dumx2 = -1.0;
        chand = torad * Math.acos(dumx2);

        return chand;
    }
}
