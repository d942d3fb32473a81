/*
 * Checked exception for a phipsi run; the runner throws it with the argument parser's error
 * messages joined together.
 */
package ca.ualberta.cs.phipsi;

/**
 * Exception for PhiPsi runs.
 */
public class PhiPsiException extends Exception {

    private static final long serialVersionUID = -4260412059012940158L;

    public PhiPsiException()
    {
        super();
    }

    public PhiPsiException(String e)
    {
        super(e);
    }

}
