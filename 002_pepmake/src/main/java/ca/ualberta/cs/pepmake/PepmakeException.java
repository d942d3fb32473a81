/*
 * Checked exception; PepmakeRunner's constructor throws it carrying the parser's error messages,
 * one per line.
 */
package ca.ualberta.cs.pepmake;

public class PepmakeException extends Exception
{
    private static final long serialVersionUID = 146443523658291607L;

    public PepmakeException()
    {

    }

    public PepmakeException( String message )
    {
        super( message );
    }

}
