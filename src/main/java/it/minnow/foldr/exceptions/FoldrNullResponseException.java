/*
 * Marker subtype of the base exception holding only a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrNullResponseException extends FoldrBaseException
{
    public FoldrNullResponseException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
