/*
 * A distinct exception type carrying just a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrNotFoundException extends FoldrBaseException
{
    public FoldrNotFoundException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
