/*
 * Kinds of CCD alignment point: the C-anchor, or a hydrogen-bond acceptor or donor.
 */
package ca.ualberta.cs.pepmake;

public enum CCDPointType
{
    C_ANCHOR, HBOND_ACC, HBOND_DON
}
