/*
 * A distinct exception type carrying just a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrUnknownHostException extends FoldrBaseException
{
    public FoldrUnknownHostException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
