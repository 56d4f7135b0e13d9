/*
 * Success-only callback delivering FoldrSignInMechanisms; it declares no error method.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrSignInMechanisms;

public interface FoldrSignInMechanismsInterface {
    void onSuccess(FoldrSignInMechanisms signInMechanisms);
}
