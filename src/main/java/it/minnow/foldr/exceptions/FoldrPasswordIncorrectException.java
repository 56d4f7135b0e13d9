/*
 * A distinct exception type carrying just a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrPasswordIncorrectException extends FoldrBaseException
{
    public FoldrPasswordIncorrectException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
