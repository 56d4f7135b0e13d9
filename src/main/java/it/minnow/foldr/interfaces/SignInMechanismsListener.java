package it.minnow.foldr.interfaces;

import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.models.FoldrSignInMechanisms;

/**
 * allowInsecureCertificate passes on whether the mechanisms were fetched with an invalid
 * certificate allowed; updatedRequestHandle passes the current FastClientHandle, and cancellation
 * has its own callback.
 */
public interface SignInMechanismsListener {
    void updatedRequestHandle(FastClientHandle requestHandle);
    void retrieveSignInMechanismsCompleted(FoldrSignInMechanisms signInMechanisms, boolean allowInsecureCertificate);
    void retrieveSignInMechanismsError(int statusCode, Exception error);
    void retrieveSignInMechanismsCancelled();
}
