/*
 * A distinct exception type; the base class applies the AppendPleaseContactYourSystemAdministrator
 * option to its reason text.
 */
package it.minnow.foldr.exceptions;

import it.minnow.foldr.models.LocaliseOptions;

public class FoldrPlatformDisabledException extends FoldrBaseException
{
    public FoldrPlatformDisabledException(int reasonResourceId)
    {
        super(reasonResourceId, LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
    }
}
