/*
 * Callback delivering a list of FoldrDevice models on success, or a status code and exception on
 * error.
 */
package it.minnow.foldr.interfaces;

import it.minnow.foldr.models.FoldrDevice;

import java.util.ArrayList;

public interface FoldrDevicesInterface {
    void onSuccess(ArrayList<FoldrDevice> devices);
    void onError(int statusCode, Exception error);
}
