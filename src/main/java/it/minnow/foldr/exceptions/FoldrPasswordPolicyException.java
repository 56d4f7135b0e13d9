/*
 * Marker subtype of the base exception holding only a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrPasswordPolicyException extends FoldrBaseException
{
    public FoldrPasswordPolicyException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
