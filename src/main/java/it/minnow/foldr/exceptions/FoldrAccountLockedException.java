/*
 * A distinct exception type that passes the AppendPleaseContactYourSystemAdministrator option,
 * which the base class applies to its reason.
 */
package it.minnow.foldr.exceptions;

import it.minnow.foldr.models.LocaliseOptions;

public class FoldrAccountLockedException extends FoldrBaseException
{
    public FoldrAccountLockedException(int reasonResourceId)
    {
        super(reasonResourceId, LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
    }
}
