/*
 * Marker subtype; only a reason resource id reaches the base class.
 */
package it.minnow.foldr.exceptions;

public class FoldrInvalidTokensException extends FoldrBaseException
{
    public FoldrInvalidTokensException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
