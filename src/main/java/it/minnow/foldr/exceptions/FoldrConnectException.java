/*
 * A distinct exception type that only forwards a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrConnectException extends FoldrBaseException
{
    public FoldrConnectException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
