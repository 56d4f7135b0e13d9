/*
 * Marker subtype passing the AppendPleaseContactYourSystemAdministrator option, which the base
 * class applies when it builds the reason.
 */
package it.minnow.foldr.exceptions;

import it.minnow.foldr.models.LocaliseOptions;

public class FoldrPlatformVersionException extends FoldrBaseException
{
    public FoldrPlatformVersionException(int reasonResourceId)
    {
        super(reasonResourceId, LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
    }
}
