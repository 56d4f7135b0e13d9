/*
 * A distinct exception type carrying just a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrInvalidCertificateException extends FoldrBaseException
{
    public FoldrInvalidCertificateException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
