/*
 * A distinct exception type that only forwards a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrPasswordChangeDisabled extends FoldrBaseException
{
    public FoldrPasswordChangeDisabled(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
