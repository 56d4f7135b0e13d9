package it.minnow.foldr.interfaces;

/**
 * Single completion callback that reduces the outcome to one flag: useCredentials is true when
 * the user's credentials are to be asked for.
 */
public interface FoldrGetCredentialsInterface {
    void completion(boolean useCredentials);
}
