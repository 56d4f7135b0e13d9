/*
 * Marker subtype of the base exception holding only a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrServerErrorException extends FoldrBaseException
{
    public FoldrServerErrorException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
