/*
 * Marker subtype; only a reason resource id reaches the base class.
 */
package it.minnow.foldr.exceptions;

public class FoldrRefreshTokenExpired extends FoldrBaseException
{
    public FoldrRefreshTokenExpired(int reasonResourceId)
    {
        super(reasonResourceId);
    }
}
