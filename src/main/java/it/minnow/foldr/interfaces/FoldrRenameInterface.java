/*
 * Extends FoldrFilesInterface, adding a no-argument onSuccess overload beside the inherited
 * list-taking onSuccess and onError.
 */
package it.minnow.foldr.interfaces;

public interface FoldrRenameInterface extends FoldrFilesInterface {
    void onSuccess();
}
