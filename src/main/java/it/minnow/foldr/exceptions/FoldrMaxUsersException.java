/*
 * Marker subtype; its reason gets the AppendPleaseContactYourSystemAdministrator option applied
 * when it is resolved.
 */
package it.minnow.foldr.exceptions;

import it.minnow.foldr.models.LocaliseOptions;

public class FoldrMaxUsersException extends FoldrBaseException
{
    public FoldrMaxUsersException(int reasonResourceId)
    {
        super(reasonResourceId, LocaliseOptions.Options(LocaliseOptions.AppendPleaseContactYourSystemAdministrator));
    }
}
