package it.minnow.foldr.interfaces;

/**
 * Single completion callback that reduces the outcome to a success flag.
 */
public interface FoldrGetCredentialsInterface {
    void completion(boolean success);
}
