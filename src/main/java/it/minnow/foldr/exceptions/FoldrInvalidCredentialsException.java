/*
 * Marker subtype of the base exception holding only a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrInvalidCredentialsException extends FoldrBaseException
{
    public FoldrInvalidCredentialsException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
