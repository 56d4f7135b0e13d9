/*
 * Marker subtype; only a reason resource id reaches the base class.
 */
package it.minnow.foldr.exceptions;

public class FoldrPasswordChangeException extends FoldrBaseException
{
    public FoldrPasswordChangeException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
