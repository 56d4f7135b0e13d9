/*
 * Marker subtype; only a reason resource id reaches the base class.
 */
package it.minnow.foldr.exceptions;

public class FoldrUnknownErrorException extends FoldrBaseException
{
    public FoldrUnknownErrorException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
