/*
 * A distinct exception type that only forwards a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrTimeoutException extends FoldrBaseException
{
    public FoldrTimeoutException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
