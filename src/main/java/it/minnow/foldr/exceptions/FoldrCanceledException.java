/*
 * Marker subtype of the base exception holding only a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrCanceledException extends FoldrBaseException
{
    public FoldrCanceledException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
