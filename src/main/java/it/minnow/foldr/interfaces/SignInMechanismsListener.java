package it.minnow.foldr.interfaces;

import it.minnow.foldr.client.FastClientHandle;
import it.minnow.foldr.models.FoldrSignInMechanisms;

/**
 * isCached flags a cached result; updatedRequestHandle passes the current FastClientHandle, and
 * cancellation has its own callback.
 */
public interface SignInMechanismsListener {
    void updatedRequestHandle(FastClientHandle requestHandle);
    void retrieveSignInMechanismsCompleted(FoldrSignInMechanisms signInMechanisms, boolean isCached);
    void retrieveSignInMechanismsError(int statusCode, Exception error);
    void retrieveSignInMechanismsCancelled();
}
