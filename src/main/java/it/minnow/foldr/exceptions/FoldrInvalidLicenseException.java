/*
 * A distinct exception type that only forwards a reason resource id.
 */
package it.minnow.foldr.exceptions;

public class FoldrInvalidLicenseException extends FoldrBaseException
{
    public FoldrInvalidLicenseException(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
