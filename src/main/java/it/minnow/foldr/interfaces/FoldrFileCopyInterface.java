/*
 * Copy callback whose onError takes only an exception, with no status code, unlike the status-code
 * onError of other callbacks here.
 */
package it.minnow.foldr.interfaces;

public interface FoldrFileCopyInterface {
    void onSuccess();
    void onError(Exception ex);
}
