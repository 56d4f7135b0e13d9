package it.minnow.foldr.interfaces;

import android.graphics.Bitmap;

/**
 * fromCache tells whether the delivered bitmap came from memory or the device's cache rather
 * than from a download or a decode.
 */
public interface FoldrLoadImageHandler {
    void onSuccess(Bitmap bitmap, boolean fromCache);
    void onError(int statusCode, Exception error);
}
