/*
 * A distinct exception type that only forwards a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrPasswordPwndException extends FoldrBaseException
{
    public FoldrPasswordPwndException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
