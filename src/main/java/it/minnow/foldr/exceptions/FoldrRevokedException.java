/*
 * A distinct exception type carrying just a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrRevokedException extends FoldrBaseException
{
    public FoldrRevokedException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
