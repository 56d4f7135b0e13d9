/*
 * Marker subtype; only a reason resource id reaches the base class.
 */
package it.minnow.foldr.exceptions;

public class FoldrInvalidArgumentsException extends FoldrBaseException
{
    public FoldrInvalidArgumentsException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
